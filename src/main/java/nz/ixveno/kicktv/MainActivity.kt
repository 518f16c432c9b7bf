/*
 * Android entry activity whose whole screen is the App composable wrapped in AppTheme.
 */
package nz.ixveno.kicktv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                App()
            }
        }
    }
}

@Composable
fun AppTheme(content: @Composable () -> Unit) =
    MaterialTheme(colors = darkColors(primary = lime, background = ink, surface = surface), content = content)

/** The browsing state lives in the Browser view model, which the activity keeps across configuration changes. */
@Composable
fun App() = KickTV(viewModel())
