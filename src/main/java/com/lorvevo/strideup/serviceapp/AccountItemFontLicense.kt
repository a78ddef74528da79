/*
 * Account list item whose text button sets the shared font license flag to show the license
 * dialog.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Account page item that opens the font license dialog. */
internal class AccountItemFontLicense(
    private val fontLicense: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The lambda is remembered without keys and only writes the flag it captured at
        // construction.
        TextButton(
            onClick = remember { { fontLicense.value = true } },
        ) {
            Text("글꼴 라이선스")
        }
    }

}
