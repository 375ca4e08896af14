/*
 * Starts the app by enabling edge-to-edge drawing, then sets the Compose content to AppRoot
 * wrapped in EasyApplianceTheme, so every screen below it inherits that theme.
 */
package kr.belvirex.easyappliance

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import kr.belvirex.easyappliance.ui.AppRoot
import kr.belvirex.easyappliance.ui.theme.EasyApplianceTheme

public class MainActivity : ComponentActivity() {
  protected override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    setContent {
      EasyApplianceTheme {
        AppRoot()
      }
    }
  }
}
