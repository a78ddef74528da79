package com.lorvevo.strideup.submission

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lorvevo.strideup.ui.theme.StrideUpTheme

/** Starts the offline crew demo. */
class SubmissionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { StrideUpTheme { SubmissionApp() } }
    }
}
