/*
 * Collects a new crew's name, tagline and area in three saveable text states and shows a live
 * preview card built from them. A submit item at the end of the list gets the same states. The
 * fields write the states through FormField, and the preview and the submit item read them back on
 * each recomposition, so the input is stored nowhere else. FormField is also used by the post
 * composer, which binds it to its own states in the same way.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvevo.strideup.R
import com.lorvevo.strideup.data.repo.CrewRepository
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.HexBadge
import com.lorvevo.strideup.ui.components.SubPageHeader
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow

/** A new crew: name, tagline and area, with a preview of its card; the user becomes its first member. */
@Composable
fun CrewCreateScreen(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    viewModel: CommunityViewModel = viewModel(factory = CommunityViewModel.factory),
) {
    // rememberSaveable keeps each field's text across configuration changes and process
    // recreation; each field starts empty.
    val name = rememberSaveable { mutableStateOf("") }
    val tagline = rememberSaveable { mutableStateOf("") }
    val area = rememberSaveable { mutableStateOf("") }
    // Built again on every recomposition from the same state objects the fields write, so whenever
    // it reads them it sees what is currently typed; it is drawn as the last list item.
    val submit = CrewCreateSubmitItem(viewModel, name, tagline, area, onCreated)
    LazyColumn(
        Modifier.fillMaxSize().background(night),
        contentPadding = PaddingValues(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        item { SubPageHeader(stringResource(R.string.crew_create_title), onBack) }
        item { FormField(R.string.crew_field_name, R.string.crew_field_name_hint, name, "crew-name") }
        item { FormField(R.string.crew_field_tagline, R.string.crew_field_tagline_hint, tagline, "crew-tagline") }
        item { FormField(R.string.crew_field_area, R.string.crew_field_area_hint, area, "crew-area") }
        item {
            GlowCard(contentPadding = PaddingValues(16.dp), spacing = 6.dp) {
                Text(stringResource(R.string.crew_create_preview_hint), color = slate, fontSize = 11.sp)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The badge shows the monogram derived from the current name, and shows "?"
                    // whenever that monogram is the empty string.
                    HexBadge(CrewRepository.monogram(name.value).ifEmpty { "?" }, size = 42.dp)
                    Column {
                        // ifBlank also treats whitespace-only input as missing, so a name of "   "
                        // still shows the placeholder name; all three lines update as the user
                        // types because they read the states directly.
                        Text(name.value.ifBlank { stringResource(R.string.crew_create_preview_name) }, color = snow, fontSize = 15.sp)
                        Text(tagline.value.ifBlank { stringResource(R.string.crew_create_preview_tag) }, color = silver, fontSize = 12.sp)
                        Text(area.value.ifBlank { stringResource(R.string.crew_area_here) }, color = slate, fontSize = 11.sp)
                    }
                }
            }
        }
        item { with(submit) { Content() } }
    }
}

/** A labelled single-line field of the create and write forms. */
@Composable
internal fun FormField(label: Int, hint: Int, state: MutableState<String>, tag: String, modifier: Modifier = Modifier) {
    // The field shows state.value and replaces it with the whole new text on each edit, so the
    // caller's state holds the only copy of the input and every reader sees the edit on the next
    // recomposition.
    OutlinedTextField(
        state.value, { state.value = it }, modifier.fillMaxWidth().testTag(tag),
        label = { Text(stringResource(label)) },
        placeholder = { Text(stringResource(hint), color = slate) },
        singleLine = true,
    )
}
