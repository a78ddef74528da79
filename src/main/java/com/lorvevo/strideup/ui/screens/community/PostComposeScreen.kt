/*
 * Composes a post from a row of category chips plus title and body fields, and adds place, start,
 * distance and capacity fields for the flash category only. Every input lives in a saveable state
 * bound through FormField. On submit, the numeric texts are parsed with zero fallbacks and
 * everything goes to the view model's createPost. The screen goes back only when createPost
 * returns true. The submit button needs a non-blank title and, for flash posts, a non-blank place
 * as well.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.PostCategory
import com.lorvevo.strideup.ui.components.PillChip
import com.lorvevo.strideup.ui.components.SubPageHeader
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver

/** Writes a post to [crewId]'s board, or to the community board when [crewId] is empty. */
@Composable
fun PostComposeScreen(
    crewId: String,
    crewName: String,
    onBack: () -> Unit,
    viewModel: CommunityViewModel = viewModel(factory = CommunityViewModel.factory),
) {
    var category by rememberSaveable { mutableStateOf(PostCategory.FREE) }
    val title = rememberSaveable { mutableStateOf("") }
    val body = rememberSaveable { mutableStateOf("") }
    val place = rememberSaveable { mutableStateOf("") }
    // The numeric fields hold text with the defaults 1, 5 and 8; they are parsed only on submit.
    val startsIn = rememberSaveable { mutableStateOf("1") }
    val distance = rememberSaveable { mutableStateOf("5") }
    val capacity = rememberSaveable { mutableStateOf("8") }
    // Recomputed from category on each recomposition; it decides both which fields show and
    // whether a place is required.
    val flash = category == PostCategory.FLASH
    LazyColumn(
        Modifier.fillMaxSize().background(night),
        contentPadding = PaddingValues(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        item { SubPageHeader(crewName.ifEmpty { stringResource(R.string.post_write) }, onBack) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per category entry, selected when it equals the current category;
                // tapping a chip sets it.
                PostCategory.entries.forEach { PillChip(it.label(), it == category, { category = it }) }
            }
        }
        item { FormField(R.string.post_field_title, R.string.post_field_title_hint, title, "post-title") }
        item { FormField(R.string.post_field_body, R.string.post_field_body_hint, body, "post-body") }
        // Hiding these fields keeps their values, and those values are still passed to createPost
        // whatever the category.
        if (flash) {
            item { Text(stringResource(R.string.post_flash_hint), color = silver, fontSize = 12.sp) }
            item { FormField(R.string.post_field_place, R.string.post_field_place_hint, place, "post-place") }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The three numeric fields share the row equally and use their label string as
                    // the hint as well.
                    FormField(R.string.post_field_starts_in, R.string.post_field_starts_in, startsIn, "post-starts", Modifier.weight(1f))
                    FormField(R.string.post_field_distance, R.string.post_field_distance, distance, "post-distance", Modifier.weight(1f))
                    FormField(R.string.post_field_capacity, R.string.post_field_capacity, capacity, "post-capacity", Modifier.weight(1f))
                }
            }
        }
        item {
            VoltButton(
                stringResource(R.string.post_submit),
                {
                    // Unparseable or empty text falls back to zero: "1.5" gives 1.5, "abc" gives
                    // 0.0, and a capacity of "8.5" gives 0 because toIntOrNull rejects decimals.
                    val posted = viewModel.createPost(
                        crewId, category, title.value, body.value, place.value,
                        startsIn.value.toDoubleOrNull() ?: 0.0, distance.value.toDoubleOrNull() ?: 0.0,
                        capacity.value.toIntOrNull() ?: 0,
                    )
                    // Leaves only when createPost reports success; otherwise the screen stays open
                    // with every input kept.
                    if (posted) onBack()
                },
                Modifier.fillMaxWidth(),
                enabled = title.value.isNotBlank() && (!flash || place.value.isNotBlank()),
            )
        }
    }
}
