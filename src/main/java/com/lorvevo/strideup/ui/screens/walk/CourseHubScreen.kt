/*
 * Lists the courses marked shared in the course table and lets the user like one or, after a
 * confirm dialog, pick the one to run. CourseHubViewModel turns DAO rows into RunCourse values and
 * seeds three rows when the table is empty. Likes are written back through the DAO, and the chosen
 * id goes to user prefs through ServiceLocator. CourseHubScreen collects both flows and renders a
 * card per course. It keeps the course awaiting confirmation in local state until the dialog's
 * confirm button hands it to select.
 */
package com.lorvevo.strideup.ui.screens.walk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorvevo.strideup.R
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.data.local.CourseDao
import com.lorvevo.strideup.data.local.CourseEntity
import com.lorvevo.strideup.domain.GeoPoint
import com.lorvevo.strideup.domain.RunCourse
import com.lorvevo.strideup.ui.components.SubPageHeader
import com.lorvevo.strideup.ui.components.GhostButton
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The shared courses: like one, or pick the one to run. */
class CourseHubViewModel(private val courses: CourseDao) : ViewModel() {
    /**
     * Rows are filtered to shared ones before mapping, so the screen never receives a course that
     * is not shared. The eager start means the screen shows an empty list until the first emission
     * arrives.
     */
    val shared: StateFlow<List<RunCourse>> = courses.observeAll()
        .map { rows -> rows.filter { it.shared }.map { it.toCourse() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * The value is -1 until the stored selection arrives. The eager start keeps it collected for
     * as long as viewModelScope lives.
     */
    val selectedId: StateFlow<Long> =
        ServiceLocator.userPrefs.selectedCourse.stateIn(viewModelScope, SharingStarted.Eagerly, -1L)

    init {
        // Seeding runs only when count() returns zero. A table that already has rows gets no
        // sample courses, even if none of them is shared. Each seed is inserted with its own call.
        viewModelScope.launch { if (courses.count() == 0) seeds().forEach { courses.insert(it) } }
    }

    fun toggleLike(id: Long) {
        viewModelScope.launch {
            // If the row no longer exists, the coroutine ends without any change.
            val row = courses.byId(id) ?: return@launch
            // Flips liked and moves likes one step in the same direction. A liked row with 128
            // likes becomes unliked with 127; an unliked row with 86 becomes liked with 87.
            courses.update(row.copy(liked = !row.liked, likes = row.likes + if (row.liked) -1 else 1))
        }
    }

    fun select(id: Long) {
        // Only writes the id to user prefs. selectedId picks up the change from there, not from
        // this call.
        viewModelScope.launch { ServiceLocator.userPrefs.setSelectedCourse(id) }
    }

    /**
     * The track is split into points on ';' and each point into latitude and longitude on ','. Any
     * part that does not split into exactly two fields is dropped, so an empty track gives an
     * empty point list.
     */
    private fun CourseEntity.toCourse() = RunCourse(
        id, name, area, distanceKm, elevationM,
        track.split(';').mapNotNull { p -> p.split(',').takeIf { it.size == 2 }?.let { GeoPoint(it[0].toDouble(), it[1].toDouble()) } },
        author, mine, shared, likes, liked, runCount,
    )

    private fun seeds(): List<CourseEntity> {
        // Every seed row gets this one timestamp.
        val now = System.currentTimeMillis()
        fun course(name: String, area: String, km: Double, elevation: Int, track: String, author: String, likes: Int, runs: Int) =
            CourseEntity(0, name, area, km, elevation, track, author, false, true, likes, false, runs, now)
        return listOf(
            course("Han River Sunset", "Yeouido", 5.0, 8, "37.5283,126.9326;37.5251,126.9402;37.5217,126.9468", "Mina", 128, 940),
            course("Seoul Forest Loop", "Seongsu", 3.2, 12, "37.5444,127.0374;37.5462,127.0421;37.5431,127.0446", "Jae", 86, 512),
            course("Namsan Climb", "Jung-gu", 6.8, 210, "37.5509,126.9879;37.5531,126.9902;37.5512,126.9935", "Sora", 54, 233),
        )
    }

    companion object {
        /**
         * Builds the view model around the course DAO from ServiceLocator's database. The screen
         * passes this factory to viewModel().
         */
        val Factory = viewModelFactory { initializer { CourseHubViewModel(ServiceLocator.database.courseDao()) } }
    }
}

@Composable
internal fun CourseCard(course: RunCourse, isSelected: Boolean, onSelect: () -> Unit, onLike: () -> Unit, showAuthor: Boolean) {
    // GlowCard's highlight follows the selection.
    GlowCard(highlighted = isSelected) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(course.name, color = snow, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // String.format uses the default locale. Distance 6.8 and elevation 210 read "6.8
                // km · 210 m", or use the locale's decimal separator instead of the point.
                Text("${course.area} · %.1f km · %d m".format(course.distanceKm, course.elevationM), color = silver, fontSize = 12.sp)
                if (showAuthor) Text(stringResource(R.string.course_by, course.author), color = slate, fontSize = 11.sp)
            }
            // The tag carries the course id, so each like button can be found on its own.
            IconButton(onClick = onLike, modifier = Modifier.testTag("course-like-${course.id}")) {
                Icon(if (course.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = null,
                    tint = if (course.liked) volt else silver, modifier = Modifier.size(18.dp))
            }
            Text("${course.likes}", color = silver, fontSize = 12.sp)
        }
        // A selected course shows a label instead of the pick button, so it cannot be picked again
        // from its own card.
        if (isSelected) {
            Text(stringResource(R.string.course_selected), color = volt, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        } else {
            GhostButton(stringResource(R.string.course_pick), onSelect)
        }
    }
}

@Composable
fun CourseHubScreen(onBack: () -> Unit, viewModel: CourseHubViewModel = viewModel(factory = CourseHubViewModel.Factory)) {
    val shared = viewModel.shared.collectAsStateWithLifecycle()
    val selectedId = viewModel.selectedId.collectAsStateWithLifecycle()
    // -1 means no dialog is open. Any id of zero or more opens the confirm dialog below.
    val pendingId = remember { mutableLongStateOf(-1L) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SubPageHeader(stringResource(R.string.courses_title), onBack)
        }
        // Items are keyed by course id, so item state stays with its course when the list's order
        // or contents change.
        items(shared.value.size, key = { shared.value[it].id }) { index ->
            CourseCardItem(index, shared.value, pendingId, viewModel, selectedId)
        }
    }
    // The test is >= 0 rather than != -1, so any negative id also keeps the dialog closed.
    if (pendingId.value >= 0) {
        AlertDialog(
            onDismissRequest = { pendingId.value = -1L },
            confirmButton = {
                VoltButton(stringResource(R.string.common_confirm), {
                    // pendingId is read before it is cleared. With the two lines swapped, select
                    // would receive -1.
                    viewModel.select(pendingId.value)
                    pendingId.value = -1L
                })
            },
            dismissButton = { TextButton(onClick = { pendingId.value = -1L }) { Text(stringResource(R.string.common_cancel)) } },
            title = { Text(stringResource(R.string.course_apply_title)) },
            text = { Text(stringResource(R.string.course_apply_body)) },
        )
    }
}
