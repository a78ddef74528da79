/*
 * Shows a full-width submit button as a lazy list item; on click, it passes the current name,
 * tagline and area text to the view model's crew creation call, along with the onCreated callback.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.components.VoltButton

/** Submit button of the crew creation list; enabled once a non-blank name is entered. */
internal class CrewCreateSubmitItem(
    private val viewModel: CommunityViewModel,
    private val name: MutableState<String>,
    private val tagline: MutableState<String>,
    private val area: MutableState<String>,
    private val onCreated: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        val label = stringResource(R.string.crew_create_submit)
        // Reading name.value here makes the button recompose as the name changes, so it stays
        // disabled while the name is empty or only whitespace.
        val enabled = name.value.isNotBlank()
        val modifier = Modifier.fillMaxWidth()
        // Keyed on the state holders rather than their text, so typing does not rebuild the
        // lambda; it reads each value only when clicked.
        val onClick = remember(viewModel, name, tagline, area, onCreated) {
            {
                viewModel.createCrew(
                    name = name.value,
                    tagline = tagline.value,
                    area = area.value,
                    onCreated = onCreated,
                )
            }
        }
        VoltButton(
            text = label,
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
        )
    }
}
