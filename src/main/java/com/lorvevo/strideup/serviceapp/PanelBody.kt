/*
 * Fills a column with a title, a silver-coloured description line and a full-width outlined
 * button. The class is invoked as a composable lambda with the column scope, which it receives but
 * does not use.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.lorvevo.strideup.ui.theme.silver

internal class PanelBody(
    private val onRecords: () -> Unit,
) : @Composable ((ColumnScope) -> Unit) {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The title uses the theme's titleLarge style, so it follows the app typography.
        Text(
            text = "내가 지나온 길",
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = "GPS 경로와 시간을 저장하고, 이전 러닝을 다시 확인해 보세요.",
            color = silver,
        )
        // The full-width button passes clicks straight to onRecords.
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = onRecords,
        ) { Text("지난 러닝 보기") }
    }
}
