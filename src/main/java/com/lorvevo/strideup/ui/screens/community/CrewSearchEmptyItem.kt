/*
 * Draws a lazy-list item: a GlowCard with 24dp padding and one line of silver body text chosen
 * from the current search query.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.theme.silver

internal class CrewSearchEmptyItem(
	private val query: MutableState<String>,
)
{
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
	)
	{
		GlowCard(contentPadding = PaddingValues(24.dp)) {
			// Without a search query there is simply nothing to list; with one, report that it matched nothing
			val str: String
			// isBlank counts whitespace-only input as empty, so a query of "  " still shows the
			// common none string.
			if (query.value.isBlank())
			{
				str = stringResource(R.string.common_none)
			}
			else
			{
				// The raw query text fills the format argument of the no-results string.
				str = stringResource(R.string.community_no_results, query.value)
			}
			Text(str, color = silver, style = MaterialTheme.typography.bodyMedium)
		}
	}
}
