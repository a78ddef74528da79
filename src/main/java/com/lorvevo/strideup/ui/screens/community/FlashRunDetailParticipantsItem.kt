/*
 * Shows the participants card. Its callback sets the shared showMembers state to true, so any code
 * reading that state reacts.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvevo.strideup.domain.Post

@Composable
internal fun FlashRunDetailParticipantsItem(post: Post, showMembers: MutableState<Boolean>) { FlashParticipantsCard(post, { showMembers.value = true }) }
