/*
 * Launches the app on the demo backend, waits for the home screen and prints its semantics tree.
 * It then checks the title, the washer's label and image, and that only the power-on button is
 * enabled while the device is off. printNode walks the tree depth first and prints one line for
 * each node that has a role, text, an image description or the disabled flag.
 */
package kr.belvirex.easyappliance

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import org.junit.Test

/** The README's start command runs this: it starts the app on its demo backend and prints the home screen. */
class MainActivityStartTest : AppTestBase() {
    @Test fun homeScreenShowsTheFirstDemoDevice() {
        launch()
        waitFor("꺼짐")
        println("Home screen:")
        printNode(compose.onRoot().fetchSemanticsNode(), "  ")

        waitFor("쉬운 가전 리모컨")
        waitFor("세탁기", substring = false)
        compose.onNodeWithContentDescription("세탁기").assertExists()
        waitFor("켜기").assertIsEnabled()
        waitFor("끄기").assertIsNotEnabled()
    }

    private fun printNode(node: SemanticsNode, indent: String) {
        val c = node.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Role)?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { "\"$it\"" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.let { "(image: ${it.joinToString()})" },
            c.getOrNull(SemanticsProperties.Disabled)?.let { "(disabled)" },
        )
        if (parts.isNotEmpty()) println(indent + parts.joinToString(" "))
        // Children get the same indent as their parent, so the printout is flat rather than
        // nested.
        node.children.forEach { printNode(it, indent) }
    }
}
