package kr.belvirex.easyappliance.data

/**
 * Contract for an appliance backend.
 *
 * 가전 백엔드 인터페이스.
 **/
interface DeviceRepository {
    /**
     * All calls suspend, so they must be invoked from a coroutine.
     */
    suspend fun listDevices(): List<Device>
    suspend fun getStatus(deviceId: String): DeviceStatus
    suspend fun setPower(deviceId: String, on: Boolean)
    suspend fun runMacro(deviceId: String, steps: List<MacroStep>)
}
