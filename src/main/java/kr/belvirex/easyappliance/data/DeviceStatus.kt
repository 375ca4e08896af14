package kr.belvirex.easyappliance.data

/** Snapshot of a device's state. 기기 상태값 **/
data class DeviceStatus(
    val powerOn: Boolean = false,
    val operatingState: String? = null,
    val running: Boolean = false,
    /** The current device settings as display text, or null if none. 현재 장치 설정값 (없으면 null) */
    val currentSettings: String? = null,
    val jobPhase: String? = null,
    val remainingMinutes: Int? = null,
    val reservation: String? = null,
    val currentTemperature: Int? = null,
    val targetTemperature: Int? = null
)
