package kr.belvirex.easyappliance

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

public class MainActivity : ComponentActivity() {
  protected override fun onCreate(savedInstanceState: Bundle?) {
    // Edge-to-edge is set up before super.onCreate, so the window is configured before any content
    // is attached.
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    this.setContent(content = ComposableSingletonsMainActivityKt.lambda2)
  }
}
