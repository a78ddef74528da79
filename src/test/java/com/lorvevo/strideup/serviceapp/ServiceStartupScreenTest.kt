/*
 * Checks that when reading the stored session fails, start-up shows the failure and where it
 * happened, and that Retry reaches the home screen once the unreadable file is gone.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceStartupScreenTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    // The stored session can't be read: start-up stops at that stage.
    @get:Rule(order = 1)
    val service = ServiceApp { app -> File(app.noBackupFilesDir, "session.bin").writeBytes(byteArrayOf(12, 1, 2, 3)) }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aFailedStartUpSaysWhereAndRetries() {
        // ServiceApp's restart has already waited for start-up to end, here in its Failed state.
        service.settle { rule.onAllNodes(hasText("로그인 정보를 안전하게 읽지 못했어요")).fetchSemanticsNodes().isNotEmpty() }
        // With the file deleted, start-up finds no stored session and can complete when retried.
        File(service.app.noBackupFilesDir, "session.bin").delete()
        rule.onNodeWithText("다시 시도").performClick()
        service.settle { rule.onAllNodes(hasText("오늘도 한 걸음 더")).fetchSemanticsNodes().isNotEmpty() }
    }
}
