/*
 * Shows the crew at one list index as a CrewCard with true as its second argument, and wires the
 * join toggle, lobby and crew callbacks to that crew's id.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorvevo.strideup.data.repo.Crew

class CrewItemContent(
	private val items: List<Crew>,
	private val viewModel: CommunityViewModel,
	private val onOpenLobby: (String) -> Unit,
	private val onOpenCrew: (String) -> Unit,
)
{
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
		index: Int,
	)
	{
		val crew = items[index]
		// These are keyed on crew too, so if a different crew lands at this index the lambdas are
		// rebuilt with its id.
		val onToggle: () -> Unit = remember(viewModel, crew) { { viewModel.toggleJoin(crew.id) } }
		val onLobby: () -> Unit = remember(onOpenLobby, crew) { { onOpenLobby(crew.id) } }
		val onCrew: () -> Unit = remember(onOpenCrew, crew) { { onOpenCrew(crew.id) } }
		CrewCard(crew, true, onToggle, onLobby, onCrew)
	}
}
