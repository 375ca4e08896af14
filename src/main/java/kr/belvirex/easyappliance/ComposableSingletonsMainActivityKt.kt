package kr.belvirex.easyappliance

import androidx.compose.runtime.Composable
import kr.belvirex.easyappliance.ui.AppRoot
import kr.belvirex.easyappliance.ui.theme.EasyApplianceTheme

public object ComposableSingletonsMainActivityKt {
  internal val lambda1: @Composable () -> Unit = {
    AppRoot()
  }

  /**
   * Wraps the app root in the app theme so every screen draws with the same styling.
   */
  internal val lambda2: @Composable () -> Unit = {
    EasyApplianceTheme {
      lambda1()
    }
  }
}
