package kr.belvirex.easyappliance.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 화면 상단 좌·우 모서리를 동시에 [holdMillis] 이상 누르고 있으면 [onUnlock] 을 호출한다.
 * 모서리 영역의 크기는 화면 너비·높이에 [cornerFraction] 을 곱한 값이다.
 */
fun Modifier.adminUnlockGesture(holdMillis: Long = 1_500L, cornerFraction: Float = 0.3f, onUnlock: () -> Unit): Modifier =
    pointerInput(Unit) {
        // Zone size is read once when this block starts. With width 1000 and the default 0.3, the
        // left zone is x < 300 and the right zone is x > 700.
        val zoneW = size.width * cornerFraction
        val zoneH = size.height * cornerFraction
        while (true) {
            // 두 모서리가 동시에 눌릴 때까지 대기
            awaitPointerEventScope {
                do {
                    val event = awaitPointerEvent()
                } while (!bothTopCornersHeld(event, zoneW, zoneH, this@pointerInput))
            }

            // 시간 안에 손을 떼면 Unit, 끝까지 누르고 있으면 null
            val released = withTimeoutOrNull(holdMillis) {
                awaitPointerEventScope {
                    do {
                        val event = awaitPointerEvent()
                    } while (bothTopCornersHeld(event, zoneW, zoneH, this@pointerInput))
                }
            }
            // Null means the timeout ran out while both corners stayed held.
            if (released == null) {
                onUnlock()

                // 손을 뗄 때까지 기다린 뒤 다시 감지
                awaitPointerEventScope {
                    // Waiting for release first keeps one long hold from firing onUnlock again.
                    do {
                        val event = awaitPointerEvent()
                    } while (bothTopCornersHeld(event, zoneW, zoneH, this@pointerInput))
                }
            }
        }
    }

private fun bothTopCornersHeld(event: PointerEvent, zoneW: Float, zoneH: Float, scope: PointerInputScope): Boolean {
    val pressedPositions = event.changes.filter { it.pressed }.map { it.position }

    val leftHeld = pressedPositions.any { it.x < zoneW && it.y < zoneH }
    // With cornerFraction above 0.5 the zones overlap, so one finger can count as both corners.
    val rightHeld = pressedPositions.any { it.x > scope.size.width - zoneW && it.y < zoneH }
    return leftHeld && rightHeld
}
