package com.lorvevo.strideup

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lorvevo.strideup.serviceapp.ActivityServices
import com.lorvevo.strideup.serviceapp.CrewPush
import com.lorvevo.strideup.serviceapp.ServiceAppRoot
import com.lorvevo.strideup.ui.theme.StrideUpTheme

/** The server-backed running app: runs, crews with chat, and the account. A crew notification opens it (singleTop). */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityServices.init(this)
        CrewPush.init(this)
        CrewPush.handleIntent(intent)
        setContent { StrideUpTheme { ServiceAppRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        CrewPush.handleIntent(intent)
    }
}
