package kr.belvirex.easyappliance

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.belvirex.easyappliance.data.SettingsRepository
import kr.belvirex.easyappliance.data.dataStore
import kr.belvirex.easyappliance.data.smartthings.SmartThingsClient
import kr.belvirex.easyappliance.data.update.GiteaClient
import kr.belvirex.easyappliance.vm.AppViewModel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import stubs.AndroidKeyStoreStub
import stubs.GiteaStub
import stubs.SmartThingsCloudStub

/**
 * Starts MainActivity as Android would, on settings cleared before each test, with the release
 * server and the SmartThings cloud pointed at their stand-ins (token "good-token").
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val settings get() = SettingsRepository(context)
    val gitea = GiteaStub()
    val cloud = SmartThingsCloudStub("good-token")
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun cleanStart() {
        // lifecycle caches the first Application in a static that outlives a Robolectric test.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        AndroidKeyStoreStub.install()
        System.setProperty(GiteaClient.BASE_URL_PROPERTY, gitea.url)
        System.setProperty(SmartThingsClient.BASE_URL_PROPERTY, cloud.url)
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    @After fun stop() {
        scenario?.close()
        gitea.stop()
        cloud.stop()
    }

    fun launch(): ActivityScenario<MainActivity> {
        scenario?.close()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    fun vm(): AppViewModel {
        lateinit var vm: AppViewModel
        scenario!!.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    /** Waits (idling the app between looks) until [text] shows, and returns its node. */
    fun waitFor(text: String, substring: Boolean = true): SemanticsNodeInteraction {
        waitUntil("'$text'") { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text, substring)
    }

    fun gone(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    fun waitGone(text: String) = waitUntil("'$text' to go") { gone(text) }

    /** Robolectric's clocks are virtual, so the timeout counts real sleeps. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        var left = 250   // about 5 s
        while (!condition()) {
            check(left-- > 0) { "timed out waiting for $what" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /** Clicks the control labelled exactly [text], scrolling to it where it sits in a scrolling column. */
    fun click(text: String) {
        waitFor(text, substring = false).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Runs [block] with the compose clock paused, so that AppRoot's poll can't act meanwhile. */
    fun beforeThePoll(block: () -> Unit) {
        compose.mainClock.autoAdvance = false
        block()
        compose.mainClock.autoAdvance = true
    }

    /** With the clock paused, waits until the cloud stand-in gets no more requests: none is left in flight. */
    fun waitForQuietCloud() = beforeThePoll {
        var quietLooks = 0
        var seen = -1
        while (quietLooks < 15) {
            compose.waitForIdle()
            Thread.sleep(20)
            if (cloud.requestCount == seen) quietLooks++ else { seen = cloud.requestCount; quietLooks = 0 }
        }
    }

    /** Holds both top corners of the home screen with two fingers for [millis]. */
    fun holdTopCorners(millis: Long) {
        compose.onRoot().performTouchInput {
            down(0, Offset(10f, 10f))
            down(1, Offset(width - 10f, 10f))
            advanceEventTime(millis)
            up(0)
            up(1)
        }
        compose.waitForIdle()
    }

    fun openAdmin() {
        holdTopCorners(1_600)
        waitFor("관리자 화면")
    }
}
