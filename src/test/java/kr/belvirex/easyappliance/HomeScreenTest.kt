/*
 * Tests the home screen on the demo backend. Power goes on and off through the yes/no dialog, and
 * a saved start macro shows its summary and runs from '시작'. With confirmation turned off, power
 * acts at once. The status card hides the remaining time and the power buttons when the display
 * settings say so, and it follows a switch to another demo device.
 */
package kr.belvirex.easyappliance

import kotlinx.coroutines.runBlocking
import kr.belvirex.easyappliance.data.DeviceMacro
import kr.belvirex.easyappliance.data.MacroStep
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home screen jobs on the demo backend (no token saved). */
class HomeScreenTest : AppTestBase() {
    @Test fun powerGoesOnAndOffBehindConfirmation() {
        launch()
        click("켜기")
        waitFor("정말 켤까요?")
        // Answering '아니요' closes the dialog and leaves the device off.
        click("아니요")
        waitGone("정말 켤까요?")
        waitFor("꺼짐")

        click("켜기")
        click("예")
        waitFor("운전 중")
        waitFor("헹굼 중")
        waitFor("남은 시간 약 32분")
        waitFor("현재 작동 설정")
        waitFor("물 온도 40도 · 탈수 강 · 헹굼 3회")

        click("끄기")
        waitFor("정말 끌까요?")
        click("예")
        waitFor("꺼짐")
    }

    @Test fun enabledMacroShowsItsSummaryAndStartsTheDevice() {
        // The macro is saved under the demo washer's id before launch, so the first screen already
        // shows its summary.
        val rinse = MacroStep("custom.washerRinseCycles", "setWasherRinseCycles", listOf("3"), "헹굼: 3회")
        runBlocking { settings.setDeviceMacro("washer-1", DeviceMacro(enabled = true, steps = listOf(rinse))) }
        launch()
        waitFor("시작 설정")
        waitFor("헹굼: 3회")
        click("시작")
        waitFor("정말 시작할까요?")
        click("예")
        waitFor("운전 중")
        click("끄기")
        click("예")
        waitFor("꺼짐")
    }

    @Test fun withoutConfirmationPowerActsAtOnce() {
        launch()
        vm().setConfirmBeforeAction(false)
        waitUntil("the setting") { !vm().state.value.settings.confirmBeforeAction }
        click("켜기")
        // This is checked right after the click, without waiting: with confirmation off, no dialog
        // may open.
        assertTrue(gone("정말 켤까요?"))
        waitFor("운전 중")
    }

    @Test fun statusCardFollowsDisplaySettingsAndDevice() {
        launch()
        waitFor("마지막 확인")
        vm().togglePower(true)
        waitFor("남은 시간 약 32분")
        vm().setShowRemainingTime(false)
        waitGone("남은 시간")
        vm().setShowPowerControls(false)
        waitGone("끄기")
        assertTrue(gone("켜기"))

        vm().selectDevice("aircon-1")
        waitFor("거실 에어컨")
        waitFor("냉방 중")
        waitFor("현재 27도 · 설정 24도")
    }
}
