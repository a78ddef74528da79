/*
 * Enumerates exactly two community tabs, BOARD and CREW, as enum constants.
 */
package com.lorvevo.strideup.ui.screens.community

enum class CommunityTab { BOARD, CREW }
