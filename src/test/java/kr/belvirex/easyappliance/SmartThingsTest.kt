/*
 * Runs the app against the SmartThings cloud stub. Saving a token in the admin screen switches the
 * app from the demo backend to the cloud. Power and start macros arrive at the stub as posted
 * commands, and a failed command or a rejected token each raises its own notice. washerAttribute
 * reads the stub's current value so a test can see what a command changed. Tests edit
 * cloud.devices directly to set what the next status request returns.
 */
package kr.belvirex.easyappliance

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kr.belvirex.easyappliance.data.DeviceMacro
import kr.belvirex.easyappliance.data.MacroStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The app on the SmartThings cloud stand-in. */
class SmartThingsTest : AppTestBase() {
    private fun washerAttribute(capability: String, attribute: String) =
        cloud.devices.getValue("st-washer").main.getValue(capability).getValue(attribute)

    @Test fun tokenSavedInAdminSwitchesToSmartThingsAndPowerReachesTheDevice() {
        launch()
        openAdmin()
        waitFor("토큰 (비우고 저장하면 삭제)").performTextReplacement("good-token")
        click("토큰 저장")
        waitFor("SmartThings 에 연결해 동작 중입니다.")
        click("홈으로 돌아가기")
        waitFor("우리집 세탁기")
        waitFor("정지")

        click("켜기")
        click("예")
        // The enabled power-off button shows that the app has seen the washer on; the stub's
        // switch attribute then confirms that the command arrived.
        waitUntil("끄기 to be enabled") { compose.onAllNodes(hasText("끄기") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(JsonPrimitive("on"), washerAttribute("switch", "switch"))

        // Sets a 90-minute delay end on the stub, so the refresh yields the reservation line.
        cloud.devices.getValue("st-washer").main.getValue("samsungce.washerDelayEnd")["remainingTime"] = JsonPrimitive(90)
        vm().refresh()
        waitFor("예약: 약 90분 뒤 완료 예약")
        vm().setShowReservation(false)
        waitGone("예약:")

        // Clearing the token goes back to the demo backend, whose washer is labelled exactly
        // '세탁기'.
        vm().setToken("")
        waitFor("세탁기", substring = false)
    }

    @Test fun macroStepsReachTheCloudInOrderWithNumbersThenSwitchOn() {
        val steps = listOf(
            MacroStep("airConditionerMode", "setAirConditionerMode", listOf("dry"), "제습"),
            MacroStep("thermostatCoolingSetpoint", "setCoolingSetpoint", listOf("24"), "설정 온도: 24도"),
        )
        runBlocking {
            settings.setDeviceMacro("st-aircon", DeviceMacro(enabled = true, steps = steps))
            settings.setSelectedDevice("st-aircon")
            settings.setToken("good-token")
        }
        launch()
        waitFor("제습 · 설정 온도: 24도")
        click("시작")
        click("예")
        waitFor("제습 중")
        waitFor("현재 28도 · 설정 24도")
        // The stub records commands only once it has applied them, in order: the two macro steps,
        // then the switch.
        assertEquals(listOf("setAirConditionerMode", "setCoolingSetpoint", "on"), cloud.commands.map { it.getValue("command").jsonPrimitive.content })
        val setpoint = cloud.commands[1].getValue("arguments").jsonArray[0].jsonPrimitive
        // The argument '24' must be sent as a JSON number, not a string.
        assertFalse(setpoint.isString)
        assertEquals(24, setpoint.content.toInt())
    }

    @Test fun failedCommandAndRejectedTokenShowTheirNotices() {
        runBlocking { settings.setToken("good-token") }
        launch()
        waitFor("우리집 세탁기")
        // Without the switch capability, the stub answers the power command with 422.
        cloud.devices.getValue("st-washer").main.remove("switch")
        click("켜기")
        click("예")
        waitFor("명령을 보내지 못했어요. 잠시 후 다시 시도해 주세요.")
        // A failed command must not be taken for a lost connection.
        waitGone("연결이 끊겼어요")
        click("닫기")
        waitGone("명령을 보내지 못했어요")

        vm().setToken("revoked-token")
        waitFor("SmartThings 토큰이 올바르지 않습니다.")
        waitForQuietCloud()   // the same device's status is asked for too, and refused
        click("설명 닫기")
        waitFor("닫기", substring = false).performClick()
        assertNull(vm().state.value.notice)   // before a poll's retry is refused and sets it again
    }

    @Test fun validTokenAfterARejectedOneRefetchesTheSameDeviceAndClearsTheTokenNotice() {
        runBlocking { settings.setToken("good-token") }
        launch()
        waitFor("정지")
        beforeThePoll {
            vm().setToken("revoked-token")
            waitUntil("the token notice") { vm().state.value.notice != null }
            cloud.devices.getValue("st-washer").main.getValue("switch")["switch"] = JsonPrimitive("on")
            vm().setToken("good-token")
            waitUntil("the washer's new status") { vm().state.value.status?.powerOn == true }
            assertNull(vm().state.value.notice)
        }
    }

    @Test fun cloudWithNoDevicesShowsTheEmptyState() {
        // The list is emptied before launch, so the first device list the app gets is empty.
        cloud.devices.clear()
        runBlocking { settings.setToken("good-token") }
        launch()
        waitFor("등록된 기기가 없습니다")
    }
}
