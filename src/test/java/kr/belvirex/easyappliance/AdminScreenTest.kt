package kr.belvirex.easyappliance

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import kr.belvirex.easyappliance.data.DeviceMacro
import kr.belvirex.easyappliance.data.MacroStep
import kr.belvirex.easyappliance.vm.imageRefFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.SmartThingsCloudStub

class AdminScreenTest : AppTestBase() {
    private fun type(field: String, text: String) {
        waitFor(field).performScrollTo().performTextReplacement(text)
    }

    @Test fun holdingBothTopCornersOpensAdminAndBackReturnsHome() {
        val app = launch()
        waitFor("꺼짐")
        holdTopCorners(500)
        assertTrue(gone("관리자 화면"))
        openAdmin()
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitGone("관리자 화면")
        waitFor("켜기")
        openAdmin()
        click("홈으로 돌아가기")
        waitGone("관리자 화면")
    }

    @Test fun chosenDeviceShowsOnHomeAndTheListReloads() {
        launch()
        openAdmin()
        click("거실 에어컨")
        click("홈으로 돌아가기")
        waitFor("냉방 중")

        runBlocking { settings.setToken("good-token") }
        openAdmin()
        waitFor("안방 에어컨")
        cloud.devices["st-tv"] = SmartThingsCloudStub.VirtualDevice("거실 TV", mutableMapOf("switch" to mutableMapOf()))
        click("기기 목록 새로고침")
        waitFor("거실 TV")
    }

    @Test fun appNameShowsOnHomeAndInTheTaskDescription() {
        val app = launch()
        openAdmin()
        type("앱 이름 (비우면 기본 이름)", "할머니 리모컨")
        click("이름 저장")
        click("홈으로 돌아가기")
        waitFor("할머니 리모컨")
        app.onActivity {
            val task: ActivityManager.TaskDescription = ReflectionHelpers.getField(it, "mTaskDescription")
            assertEquals("할머니 리모컨", task.label)
        }
        openAdmin()
        type("앱 이름 (비우면 기본 이름)", "  ")
        click("이름 저장")
        click("홈으로 돌아가기")
        waitFor("쉬운 가전 리모컨")
    }

    @Test fun displaySwitchesSaveAndHidePowerControls() {
        launch()
        openAdmin()
        listOf("남은 시간 표시", "예약 표시", "전원 버튼 표시", "동작 전 확인").forEach { click(it) }
        waitUntil("the switches to save") { !vm().state.value.settings.confirmBeforeAction }
        val saved = vm().state.value.settings
        assertFalse(saved.showRemainingTime || saved.showReservation || saved.showPowerControls)
        click("홈으로 돌아가기")
        waitFor("꺼짐")
        assertTrue(gone("켜기"))
    }

    @Test fun aliasShowsOnHomeAndBlankRestoresTheLabel() {
        launch()
        openAdmin()
        type("홈 화면 이름 (비우면 기기 이름)", "빨래 기계")
        click("별칭 저장")
        click("홈으로 돌아가기")
        waitFor("빨래 기계")
        openAdmin()
        type("홈 화면 이름 (비우면 기기 이름)", "")
        click("별칭 저장")
        click("홈으로 돌아가기")
        waitFor("세탁기", substring = false)
    }

    @Test fun builtInImageAndPickedPhotoBecomeTheHomeImage() {
        val app = launch()
        openAdmin()
        click("TV")
        waitUntil("the TV image") { vm().state.value.let { it.imageRefFor(it.selected!!) } == "builtin:tv" }

        val photo = Uri.parse("content://media/external/images/7")
        val bytes = byteArrayOf(1, 2, 3, 4)
        shadowOf(context.contentResolver).registerInputStream(photo, bytes.inputStream())
        click("사진에서 고르기")
        app.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
        waitUntil("the photo") { vm().state.value.let { it.imageRefFor(it.selected!!) }.startsWith("file://") }
        val copy = File(Uri.parse(vm().state.value.let { it.imageRefFor(it.selected!!) }).path!!)
        assertArrayEquals(bytes, copy.readBytes())
        assertTrue(copy.path.startsWith(context.filesDir.path))
    }

    @Test fun macroEditorBuildsTheWasherMacroThatHomeStarts() {
        launch()
        openAdmin()
        compose.onNode(isToggleable() and hasAnySibling(hasText("매크로 사용 (시작 시 자동 설정)"))).performScrollTo().performClick()
        listOf("40도" to "물 온도: 40도", "강" to "탈수: 강", "3회" to "헹굼: 3회").forEach { (preset, step) ->
            click(preset)
            waitFor(step, substring = false)
        }
        waitFor("capability (예: custom.washerSpinLevel)").performScrollTo().performTextInput("samsungce.washerCycle")
        waitFor("command (예: setWasherSpinLevel)").performScrollTo().performTextInput("executeWashCycle")
        click("추가")
        waitFor("samsungce.washerCycle · executeWashCycle")
        compose.onAllNodesWithContentDescription("삭제")[3].performScrollTo().performClick()
        waitGone("samsungce.washerCycle · executeWashCycle")

        val steps = listOf(
            MacroStep("custom.washerWaterTemperature", "setWasherWaterTemperature", listOf("40"), "물 온도: 40도"),
            MacroStep("custom.washerSpinLevel", "setWasherSpinLevel", listOf("high"), "탈수: 강"),
            MacroStep("custom.washerRinseCycles", "setWasherRinseCycles", listOf("3"), "헹굼: 3회"),
        )
        waitUntil("the macro to save") { vm().state.value.settings.deviceMacros["washer-1"] == DeviceMacro(true, steps) }
        click("홈으로 돌아가기")
        waitFor("물 온도: 40도 · 탈수: 강 · 헹굼: 3회")
        click("시작")
        click("예")
        waitFor("운전 중")
    }
}
