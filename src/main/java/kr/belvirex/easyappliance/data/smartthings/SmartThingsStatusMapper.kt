package kr.belvirex.easyappliance.data.smartthings

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kr.belvirex.easyappliance.data.DeviceStatus
import kr.belvirex.easyappliance.data.DeviceType

/**
 * SmartThings 전체 status(JSON) → 우리 [DeviceStatus]. 모델마다 구조가 달라
 * 방어적으로 읽고 실패한 필드는 null.
 */
object SmartThingsStatusMapper {

    fun map(status: JsonObject, type: DeviceType): DeviceStatus {
        // Without components.main there is nothing to read, so the device is reported off.
        val main = status["components"]?.jsonObject?.get("main")?.jsonObject ?: return DeviceStatus(false)
        // Only the exact value "on" counts as powered; a missing or unreadable switch reads as
        // off.
        val powerOn = main.attr("switch", "switch").content() == "on"
        return when (type) {
            DeviceType.WASHER -> mapWasher(main, powerOn)
            DeviceType.AIRCONDITIONER -> mapAircon(main, powerOn)
            else -> DeviceStatus(powerOn = powerOn, operatingState = if (powerOn) "켜짐" else "꺼짐")
        }
    }

    private fun mapWasher(main: JsonObject, powerOn: Boolean): DeviceStatus {
        // 세탁기 동작 상태: washerOperatingState.machineState, 없으면
        // samsungce.washerOperatingState.operatingState로 폴백. 값은 짧은 라벨로.
        val op = (main.attr("washerOperatingState", "machineState").content()
            ?: main.attr("samsungce.washerOperatingState", "operatingState").content())
        // An unknown or missing state falls back to the power label.
        val opLabel = when (op) {
            "run" -> "운전 중"
            "pause" -> "일시정지"
            "stop" -> "정지"
            else -> if (powerOn) "켜짐" else "꺼짐"
        }
        // 종료 예상: 분 단위로 통일.
        val eta = main.numberAttr("samsungce.washerOperatingState", "remainingTime")?.secondsToMinutes()

        // 세탁 옵션 한 줄. null은 건너뛰고 남은 것만 잇고, 비면 null.
        val temp = main.attr("custom.washerWaterTemperature", "washerWaterTemperature").content()
            ?.let(::washerTempLabel)
        val spin = main.attr("custom.washerSpinLevel", "washerSpinLevel").content()
            ?.let(::washerSpinLabel)
        // Non-integer rinse values are dropped.
        val rinse = main.attr("custom.washerRinseCycles", "washerRinseCycles").content()
            ?.toIntOrNull()
        // An empty list joins to "", which ifBlank turns into null.
        val options = listOfNotNull(
            temp?.let { "물 온도 $it" },
            spin?.let { "탈수 $it" },
            rinse?.let { "헹굼 ${it}회" },
        ).joinToString(" · ").ifBlank { null }

        // 현재 세탁 단계: 동작 중에만 노출. 미지원이면 attr()이 null.
        val jobPhase = (main.attr("washerOperatingState", "washerJobState").content()
            ?: main.attr("samsungce.washerOperatingState", "washerJobState").content())
            ?.let(::washerJobPhaseLabel)
        // 예약 종료 배너: samsungce.washerDelayEnd.remainingTime(분). 0/null=예약 없음.
        val reservationMin = main.numberAttr("samsungce.washerDelayEnd", "remainingTime")
            ?.takeIf { it > 0 }
        // Zero or negative minutes were filtered out above, so a banner means a real reservation.
        val reservation = reservationMin?.let { "약 ${it}분 뒤 완료 예약" }

        // Pause counts as running, so options and job phase stay visible while paused.
        val isRunning = op == "run" || op == "pause"
        return DeviceStatus(
            powerOn = powerOn,
            operatingState = opLabel,
            running = isRunning,
            // 운전/일시정지일 때만 옵션/단계 노출
            currentSettings = if (isRunning) options else null,
            jobPhase = if (isRunning) jobPhase else null,
            remainingMinutes = eta,
            reservation = reservation,
        )
    }

    private fun mapAircon(main: JsonObject, powerOn: Boolean): DeviceStatus {
        val currentC = main.numberAttr("temperatureMeasurement", "temperature")
        // 표준 cooling setpoint 우선, 없으면 커스텀 setpoint. 둘 다 없으면 null.
        val setpoint = main.numberAttr("thermostatCoolingSetpoint", "coolingSetpoint")
            ?: main.numberAttr("custom.thermostatSetpointControl", "coolingSetpoint")
        // 모드 + 바람을 한 줄로.
        val mode = main.attr("airConditionerMode", "airConditionerMode").content()?.let(::acModeLabel)
        val fan = main.attr("airConditionerFanMode", "fanMode").content()?.let(::acFanLabel)
        // With neither mode nor fan, the blank join becomes null.
        val detail = listOfNotNull(mode, fan?.let { "바람 $it" })
            .joinToString(" · ").ifBlank { null }
        // 켜짐=모드명 + "중"(모드 없으면 "켜짐"), 꺼짐="꺼짐".
        val stateLabel = when {
            !powerOn -> "꺼짐"
            // Unknown modes pass through raw, giving e.g. "foo 중".
            mode != null -> "${mode} 중"
            else -> "켜짐"
        }
        // Current temperature is reported even when off; the target only when on.
        return DeviceStatus(
            powerOn = powerOn,
            operatingState = stateLabel,
            running = powerOn,
            currentSettings = if (powerOn) detail else null,
            currentTemperature = currentC,
            targetTemperature = if (powerOn) setpoint else null,
        )
    }

    // === 세탁 옵션 라벨 ===
    // SmartThings enum 값을 직접 매핑. 알 수 없는 값은 그대로 통과.
    private fun washerTempLabel(raw: String): String = when (raw.lowercase()) {
        "tapcold", "cold" -> "냉수"
        "hot" -> "온수"
        "none" -> "없음"
        // 숫자면 "N도", 그 밖의 값은 그대로.
        else -> raw.toIntOrNull()?.let { "${it}도" } ?: raw
    }

    private fun washerSpinLabel(raw: String): String = when (raw.lowercase()) {
        "nospin" -> "탈수없음"
        "extralow" -> "매우약"
        "low" -> "약"
        "medium" -> "중"
        "high" -> "강"
        "extrahigh" -> "최강"
        "rinsehold" -> "헹굼정지"
        else -> raw
    }

    // 현재 세탁 단계(washerJobState). "none" 등 그 밖의 값은 null.
    private fun washerJobPhaseLabel(raw: String): String? = when (raw.lowercase()) {
        "wash" -> "세탁 중"
        "soak" -> "불림 중"
        "rinse" -> "헹굼 중"
        "spin" -> "탈수 중"
        "finish" -> "마무리 중"
        "drying" -> "건조 중"
        "cooling" -> "냉각 중"
        "weightsensing" -> "무게 감지 중"
        else -> null
    }

    // 에어컨 모드 라벨
    private fun acModeLabel(raw: String): String = when (raw.lowercase()) {
        "cool" -> "냉방"; "auto" -> "자동"; "dry" -> "제습"
        "wind" -> "송풍"; "aicomfort" -> "AI쾌적"; "heat" -> "난방"; else -> raw
    }
    // 숫자 바람 세기는 "N단", auto는 자동, max는 최대.
    private fun acFanLabel(raw: String): String = when (raw.lowercase()) {
        "auto" -> "자동"; "max" -> "최대"; else -> raw.toIntOrNull()?.let { "${it}단" } ?: raw
    }

    // === 안전 attribute 접근 (구조 차이/누락 시 null) ===
    private fun JsonObject.attr(capability: String, attribute: String): JsonPrimitive? =
        runCatching { this[capability]?.jsonObject?.get(attribute)?.jsonObject?.get("value") as? JsonPrimitive }.getOrNull()
    /**
     * A JSON null primitive yields the text "null", so that text is mapped to null; a literal
     * string "null" is dropped the same way.
     */
    private fun JsonPrimitive?.content(): String? =
        this?.let { runCatching { it.content }.getOrNull() }?.takeIf { it != "null" }
    /**
     * Parsed as a double, then truncated toward zero: "23.7" becomes 23.
     */
    private fun JsonObject.numberAttr(capability: String, attribute: String): Int? =
        attr(capability, attribute).content()?.toDoubleOrNull()?.toInt()
    /**
     * Values above 300 are taken as seconds and rounded up to minutes (3600 → 60, 301 → 6); 300 or
     * less is kept as minutes, so a 200-second value reads as 200 minutes.
     */
    private fun Int.secondsToMinutes(): Int = if (this > 300) (this + 59) / 60 else this  // 초로 보이면 분 변환
}
