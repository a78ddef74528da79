/*
 * Draws the ranking screen's header as one lazy list item: a back button that runs the supplied
 * callback, followed by the screen title.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.components.DarkIconButton
import com.lorvevo.strideup.ui.theme.snow

internal class RankingHeaderItem(
    private val onBack: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
            // The row spans the full width so the weighted title can take all the space left after
            // the button, and vertical centering lines the icon up with the taller title text.
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onBack is passed straight through, so a tap runs the caller's callback with no
                // handling here; the string resource serves as the button's content description.
                DarkIconButton(Icons.AutoMirrored.Filled.ArrowBack,
                    stringResource(R.string.cd_back), onBack)
                // weight(1f) stretches the title over the remaining width, and the negative letter
                // spacing tightens the heavy 22sp text.
                Text(stringResource(R.string.community_ranking), color = snow, fontSize = 22.sp,
                    fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp,
                    modifier = Modifier.weight(1f))
            }
    }
}
