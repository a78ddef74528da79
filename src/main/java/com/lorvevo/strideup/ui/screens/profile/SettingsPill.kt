/*
 * Holds an icon, an integer label and a click action together.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.ui.graphics.vector.ImageVector

internal data class SettingsPill(val icon: ImageVector, val label: Int, val onClick: () -> Unit)
