/*
 * Runs the app against the cloud stub and toggles cloud.reachable to test the lost-connection
 * warning. The warning appears after a failed poll or refresh, stays through a back press and a
 * failed retry, and goes once a retry reaches the cloud. It can be dismissed down to the '· 오프라인'
 * marker, and it comes back on the next loss. Two of the tests save a token first so that the app
 * talks to the stub.
 */
package kr.belvirex.easyappliance

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test

class ConnectionWarningTest : AppTestBase() {
    @Test fun lostConnectionShowsTheWarningUntilRetrySucceeds() {
        runBlocking { settings.setToken("good-token") }
        val app = launch()
        waitFor("정지")
        cloud.reachable = false
        compose.mainClock.advanceTimeBy(15_000)   // the poll while connected
        waitFor("세탁기 연결이 끊겼어요")
        waitFor("'우리집 세탁기'에 연결할 수 없습니다.")

        // A back press while the warning is up must not finish the activity.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertFalse(it.isFinishing) }
        click("다시 연결")
        waitForQuietCloud()
        waitFor("세탁기 연결이 끊겼어요")

        beforeThePoll {
            cloud.reachable = true
            click("다시 연결")
        }
        waitGone("연결이 끊겼어요")
    }

    @Test fun dismissedWarningStaysHiddenUntilTheNextLoss() {
        runBlocking { settings.setToken("good-token") }
        launch()
        waitFor("정지")
        cloud.reachable = false
        vm().refresh()
        click("설명 닫기")
        waitFor("· 오프라인")
        // A retry that still fails keeps the dismissed warning hidden.
        vm().retryConnection()
        waitForQuietCloud()
        assertFalse(vm().state.value.showConnectionWarning)

        cloud.reachable = true
        vm().retryConnection()
        waitForQuietCloud()
        cloud.reachable = false
        vm().refresh()
        waitForQuietCloud()
        waitFor("세탁기 연결이 끊겼어요")

        cloud.reachable = true
        compose.mainClock.advanceTimeBy(20_000)   // AppRoot retries every 5 s while offline
        waitGone("연결이 끊겼어요")
    }

    @Test fun adminPreviewShowsTheWarningAndRetryClearsIt() {
        launch()
        openAdmin()
        click("연결 경고 미리보기")
        waitFor("세탁기 연결이 끊겼어요")
        beforeThePoll { click("다시 연결") }
        waitGone("연결이 끊겼어요")
    }
}
