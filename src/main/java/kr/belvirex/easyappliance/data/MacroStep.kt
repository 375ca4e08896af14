package kr.belvirex.easyappliance.data

import kotlinx.serialization.Serializable

/**
 * 제어 macro 한 단계.
 * 예: washer.setMachineState("run") → washer.executeWashCycle("heavy_clean")
 */
@Serializable
data class MacroStep(
    val capability: String,        // "samsungce.washerCycle"
    val command: String,           // "executeWashCycle"
    val args: List<String> = emptyList(), // ["heavy_clean"] — 문자열로만 직렬화.
    val label: String = "",        // UI 표시용 사람이 읽을 라벨 (예: "헹굼 3회")
)
