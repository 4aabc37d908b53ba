/*
 * Hosts the onboarding flow as a full-screen Compose screen. onCreate first binds
 * ActivityInvokerHolder to this activity. It then draws edge to edge under transparent system bars
 * and hides those bars in sticky immersive mode. The Compose content is the onboarding
 * NavigationContainer with zero padding. Each time the window regains focus, the same flags are
 * set again so the bars are hidden once more.
 */
package com.evbetia.player.app.onboarding

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.evbetia.player.app.onboarding.navigation.NavigationContainer
import com.evbetia.player.app.onboarding.ui.theme.PlayerjavaTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class OnboardingActivity : Hilt_OnboardingActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // This call must stay in onCreate, ahead of the activity starting, so the holder's
        // launchers can still be registered. It also replaces any holder state left from an
        // earlier instance of this activity.
        ActivityInvokerHolder.initialize(this)
        
        // Passing false lets the content extend under the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        window.statusBarColor = Color.Transparent.toArgb()
        window.navigationBarColor = Color.Transparent.toArgb()
        
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
        
        setContent {
            PlayerjavaTheme {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // No insets are reserved, so the navigation content starts at the very
                    // top-left corner, beneath the transparent bars.
                    val paddingValues = PaddingValues(0.dp)
                    NavigationContainer(paddingValues)
                }
            }
        }
    }
    
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }
}
