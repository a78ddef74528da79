package com.lorvevo.strideup.ui.screens.walk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lorvevo.strideup.domain.RunCourse

// ── 코스 목록 항목 ──────────────────────────────────────────────

@Composable
fun LazyItemScope.CourseCardItem(
    index: Int,
    shared: List<RunCourse>,
    pendingId: MutableState<Long>,
    viewModel: CourseHubViewModel,
    selectedId: State<Long>,
) {
    // The index must lie within shared, or the lookup throws IndexOutOfBoundsException.
    val course = shared[index]
    // Reading selectedId.value here makes this item recompose whenever the selection changes.
    val isSelected = course.id == selectedId.value
    // Tapping only stores the id in pendingId instead of selecting the course, while liking calls
    // the view model directly.
    CourseCard(
        course = course,
        isSelected = isSelected,
        onSelect = { pendingId.value = course.id },
        onLike = { viewModel.toggleLike(course.id) },
        true
    )
}
