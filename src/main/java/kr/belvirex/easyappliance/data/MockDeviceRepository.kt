/*
 * In-memory DeviceRepository with two fixed devices whose status is derived from one shared power
 * map. setPower and runMacro write that map and getStatus reads it, so the status reflects earlier
 * calls.
 */
package kr.belvirex.easyappliance.data

/**
 * 개발 / 미리보기용 가짜 구현.
 */
class MockDeviceRepository : DeviceRepository {

    /**
     * The washer starts off and the air conditioner starts on.
     */
    private val powerState = mutableMapOf(
        "washer-1" to false,
        "aircon-1" to true,
    )

    /**
     * Builds a new list on each call, and its ids match the keys of powerState.
     */
    override suspend fun listDevices(): List<Device> = listOf(
        Device(id = "washer-1", label = "세탁기", type = DeviceType.WASHER),
        Device(id = "aircon-1", label = "거실 에어컨", type = DeviceType.AIRCONDITIONER),
    )

    override suspend fun getStatus(deviceId: String): DeviceStatus {
        // Ids missing from the map read as off, and unknown ids get a status with only powerOn
        // set.
        val on = powerState[deviceId] ?: false
        return when (deviceId) {
            "washer-1" -> DeviceStatus(
                powerOn = on,
                operatingState = if (on) "운전 중" else "꺼짐",
                running = on,
                currentSettings = if (on) "물 온도 40도 · 탈수 강 · 헹굼 3회" else null,
                jobPhase = if (on) "헹굼 중" else null,
                remainingMinutes = if (on) 32 else null,
            )
            "aircon-1" -> DeviceStatus(
                powerOn = on,
                operatingState = if (on) "냉방 중" else "꺼짐",
                running = on,
                currentSettings = if (on) "냉방 · 바람 자동" else null,
                currentTemperature = 27,
                targetTemperature = if (on) 24 else null,
            )
            else -> DeviceStatus(powerOn = on)
        }
    }

    /**
     * Any id is accepted, so setPower("x", true) makes getStatus("x") report powerOn true.
     */
    override suspend fun setPower(deviceId: String, on: Boolean) {
        powerState[deviceId] = on
    }

    override suspend fun runMacro(deviceId: String, steps: List<MacroStep>) {
        // macro 가 즉시 실행됐다고 가정하고 powerState 만 갱신.
        powerState[deviceId] = true
    }
}
