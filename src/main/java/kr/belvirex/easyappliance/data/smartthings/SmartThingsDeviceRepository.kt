/*
 * Adapts SmartThings API calls to DeviceRepository. listDevices guesses each device's type, first
 * from its capability ids and then from keywords in its label or name, and stores that type in an
 * in-memory map keyed by device id. getStatus reads that map to choose how the status payload is
 * mapped, so status mapping depends on listDevices having run first. setPower and runMacro each
 * send one batch of commands, and runMacro's batch always ends with switch on.
 */
package kr.belvirex.easyappliance.data.smartthings

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kr.belvirex.easyappliance.data.Device
import kr.belvirex.easyappliance.data.DeviceRepository
import kr.belvirex.easyappliance.data.DeviceStatus
import kr.belvirex.easyappliance.data.DeviceType
import kr.belvirex.easyappliance.data.MacroStep

/**
 * [DeviceRepository]의 SmartThings 구현.
 * - listDevices: 디바이스 목록을 가져와 capability 기반으로 타입 추정 + 라벨링
 * - getStatus:  deviceId → 캐시된 타입으로 SmartThingsStatusMapper 매핑
 * - setPower:   switch.on/off
 * - runMacro:   시퀀스 명령 전송 후 switch.on
 *
 * 디바이스 타입 결정은 목록 응답의 capability 리스트와 라벨 키워드를 함께
 * 사용한다. 매핑 실패 시 기본값 OTHER.
 */
class SmartThingsDeviceRepository(
    private val api: SmartThingsApi,
) : DeviceRepository {

    /**
     * Only listDevices writes this map and only getStatus reads it; each listing overwrites
     * entries, and none are ever removed.
     */
    private val typeCache = mutableMapOf<String, DeviceType>()

    override suspend fun listDevices(): List<Device> =
        api.listDevices().items.map { dto ->
            val caps = dto.components.flatMap { comp -> comp.capabilities.map { it.id } }.toSet()
            // Capability ids from every component are merged into one set, so a match in any
            // component decides the type.
            val type = inferType(caps, dto.label, dto.name)
            typeCache[dto.deviceId] = type
            // Every listed device is reported online, whatever the response says. The label falls
            // back to name and then to a fixed text.
            Device(
                id = dto.deviceId,
                label = dto.label ?: dto.name ?: "기기",
                type = type,
                online = true,
            )
        }

    override suspend fun getStatus(deviceId: String): DeviceStatus {
        val payload = api.deviceStatus(deviceId)
        // A device id not yet seen by listDevices on this instance is mapped as OTHER.
        val type = typeCache[deviceId] ?: DeviceType.OTHER
        return SmartThingsStatusMapper.map(payload, type)
    }

    override suspend fun setPower(deviceId: String, on: Boolean) {
        api.sendCommands(
            deviceId = deviceId,
            body = StCommandsRequest(
                listOf(
                    StCommand(
                        capability = "switch",
                        command = if (on) "on" else "off",
                    ),
                ),
            ),
        )
    }

    override suspend fun runMacro(deviceId: String, steps: List<MacroStep>) {
        // The switch on command is appended after all steps in the same request, so it comes last
        // in the batch.
        val commands = steps.map { step ->
            StCommand(
                capability = step.capability,
                command = step.command,
                arguments = step.args.map { arg -> encodeArg(step.command, arg) },
            )
        } + StCommand(
            capability = "switch",
            command = "on",
        )
        api.sendCommands(deviceId, StCommandsRequest(commands))
    }

    private companion object {
        val NUMERIC_COMMANDS = setOf(
            "setCoolingSetpoint",
            "setHeatingSetpoint",
            "setThermostatSetpoint",
        )
    }

    /**
     * 명령별로 인자 타입을 다르게 직렬화.
     * - 온도/숫자 명령: 숫자로 파싱되면 number로 변환(정수 값이면 Int).
     * - 그 외: string 그대로.
     */
    private fun encodeArg(command: String, raw: String): JsonElement = if (command in NUMERIC_COMMANDS) {
        // Only setpoint commands are converted. For example, "24.0" becomes the integer 24, "24.5"
        // stays the double 24.5, and "abc" is sent as a string.
        raw.toDoubleOrNull()?.let { d -> JsonPrimitive(if (d % 1.0 == 0.0) d.toInt() else d) }
            ?: JsonPrimitive(raw)
    } else {
        JsonPrimitive(raw)
    }

    private fun inferType(caps: Set<String>, label: String?, name: String?): DeviceType {
        // capability 기반 → 라벨 키워드 기반 순으로 결정.
        val haystack = (label.orEmpty() + " " + name.orEmpty())
        // Branches are checked in order, with capabilities before keywords and washer, air
        // conditioner, fridge, then TV. So a label like "washer TV" with no matching capabilities
        // yields WASHER.
        return when {
            caps.any { it.contains("washerOperatingState", ignoreCase = true) } -> DeviceType.WASHER
            caps.any { it.contains("airConditionerMode", ignoreCase = true) } -> DeviceType.AIRCONDITIONER
            caps.any { it.contains("refrigeration", ignoreCase = true) } -> DeviceType.REFRIGERATOR
            // Unlike the checks above, TV capabilities must match exactly and case-sensitively.
            caps.contains("tvChannel") || caps.contains("mediaPlayback") -> DeviceType.TV
            haystack.contains("세탁") || haystack.contains("washer", ignoreCase = true) -> DeviceType.WASHER
            haystack.contains("에어컨") || haystack.contains("aircon", ignoreCase = true) ||
                haystack.contains("air conditioner", ignoreCase = true) -> DeviceType.AIRCONDITIONER
            haystack.contains("냉장") || haystack.contains("fridge", ignoreCase = true) -> DeviceType.REFRIGERATOR
            haystack.contains("tv", ignoreCase = true) -> DeviceType.TV
            else -> DeviceType.OTHER
        }
    }
}
