package kr.belvirex.easyappliance.data

import kotlinx.serialization.Serializable

/**
 * A macro: whether it is [enabled] and the list of [steps] it consists of.
 *
 * 매크로: 활성화 여부([enabled])와 단계 목록([steps]).
 **/
@Serializable
data class DeviceMacro(
    val enabled: Boolean = false,
    val steps: List<MacroStep> = emptyList()
) {
    /** Non-blank step labels joined with " · ". 비어 있지 않은 단계 레이블을 " · "로 연결한 문자열 */
    fun summary(): String = steps.mapNotNull { it.label.takeIf { l -> l.isNotBlank() } }
        .joinToString(" · ")
}
