/*
 * Tests SmartThingsStatusMapper and SmartThingsDeviceRepository without the app. status() builds a
 * SmartThings status document from flat key/value pairs, and each case compares the mapped
 * DeviceStatus with the expected one. The last test serves devices from the cloud stub. It checks
 * how each device type is chosen and that a wrong token comes out as HTTP 401.
 */
package kr.belvirex.easyappliance.data.smartthings

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonObject
import kr.belvirex.easyappliance.data.DeviceStatus
import kr.belvirex.easyappliance.data.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import stubs.SmartThingsCloudStub

class SmartThingsRulesTest {
    /** A status document from "capability.attribute" to value. */
    private fun status(vararg values: Pair<String, Any>): JsonObject = buildJsonObject {
        putJsonObject("components") {
            putJsonObject("main") {
                // Keys split at their last dot, so 'samsungce.washerOperatingState.remainingTime'
                // gives capability 'samsungce.washerOperatingState' and attribute 'remainingTime'.
                // Pairs that share a capability land in one object.
                values.groupBy { it.first.substringBeforeLast('.') }.forEach { (capability, attributes) ->
                    putJsonObject(capability) {
                        attributes.forEach { (key, value) ->
                            val json: JsonElement = if (value is Number) JsonPrimitive(value) else JsonPrimitive(value.toString())
                            putJsonObject(key.substringAfterLast('.')) { put("value", json) }
                        }
                    }
                }
            }
        }
    }

    @Test fun washerStatusMapsStatePhaseOptionsTimeAndReservation() {
        val paused = status(
            "switch.switch" to "on", "washerOperatingState.machineState" to "pause", "washerOperatingState.washerJobState" to "rinse",
            "samsungce.washerOperatingState.remainingTime" to 3600, "custom.washerWaterTemperature.washerWaterTemperature" to "cold",
            "custom.washerSpinLevel.washerSpinLevel" to "extraHigh", "custom.washerRinseCycles.washerRinseCycles" to "2",
            "samsungce.washerDelayEnd.remainingTime" to 30,
        )
        // In the paused case, 'pause' becomes '일시정지' and job 'rinse' becomes '헹굼 중'. Water 'cold',
        // spin 'extraHigh' and rinse '2' are joined into one options line, and a delay end of 30
        // gives the reservation line.
        assertEquals(
            DeviceStatus(true, "일시정지", true, "물 온도 냉수 · 탈수 최강 · 헹굼 2회", "헹굼 중", 60, "약 30분 뒤 완료 예약"),
            SmartThingsStatusMapper.map(paused, DeviceType.WASHER),
        )
        val stopped = status(
            "switch.switch" to "on", "washerOperatingState.machineState" to "stop", "washerOperatingState.washerJobState" to "wash",
            "samsungce.washerOperatingState.remainingTime" to 200, "custom.washerRinseCycles.washerRinseCycles" to "3",
            "samsungce.washerDelayEnd.remainingTime" to 0,
        )
        // The stopped washer shows no options or phase line even though a rinse count is present,
        // and a delay end of 0 gives no reservation.
        assertEquals(DeviceStatus(true, "정지", false, remainingMinutes = 200), SmartThingsStatusMapper.map(stopped, DeviceType.WASHER))
        // For remainingTime, 3600 and 301 come out as 60 and 6 minutes (divided by 60, rounded
        // up), while 200 above stays 200.
        val fallback = status("samsungce.washerOperatingState.operatingState" to "run", "samsungce.washerOperatingState.remainingTime" to 301)
        // With no switch or washerOperatingState present, the samsungce operatingState 'run' still
        // gives '운전 중', and power reads false.
        assertEquals(DeviceStatus(false, "운전 중", true, remainingMinutes = 6), SmartThingsStatusMapper.map(fallback, DeviceType.WASHER))
    }

    @Test fun airConditionerAndOtherStatus() {
        val cooling = status(
            "switch.switch" to "on", "airConditionerMode.airConditionerMode" to "cool", "airConditionerFanMode.fanMode" to "3",
            "temperatureMeasurement.temperature" to 26.7, "custom.thermostatSetpointControl.coolingSetpoint" to 24,
        )
        // The temperature 26.7 is cut to 26, not rounded. Mode and fan mode form the options line.
        assertEquals(
            DeviceStatus(true, "냉방 중", true, "냉방 · 바람 3단", currentTemperature = 26, targetTemperature = 24),
            SmartThingsStatusMapper.map(cooling, DeviceType.AIRCONDITIONER),
        )
        val off = status("switch.switch" to "off", "temperatureMeasurement.temperature" to 29, "thermostatCoolingSetpoint.coolingSetpoint" to 22)
        // The setpoint of 22 under thermostatCoolingSetpoint is not reported for this unit that is
        // off, while the measured 29 is.
        assertEquals(DeviceStatus(false, "꺼짐", false, currentTemperature = 29), SmartThingsStatusMapper.map(off, DeviceType.AIRCONDITIONER))
        // A TV with only its switch on maps to '켜짐', with the other fields at their defaults; an
        // empty document maps to the default DeviceStatus.
        assertEquals(DeviceStatus(true, "켜짐"), SmartThingsStatusMapper.map(status("switch.switch" to "on"), DeviceType.TV))
        assertEquals(DeviceStatus(), SmartThingsStatusMapper.map(JsonObject(emptyMap()), DeviceType.WASHER))
    }

    @Test fun deviceTypesComeFromCapabilitiesFirstThenLabels() = runBlocking {
        val cloud = SmartThingsCloudStub("token")
        // The system property points SmartThingsClient at the stub; the finally block clears it so
        // that later tests are not redirected.
        System.setProperty(SmartThingsClient.BASE_URL_PROPERTY, cloud.url)
        try {
            cloud.devices.clear()
            // Capability wins over label: 'refrigeration' beats a washer label, and
            // 'washerOperatingState' beats 'Fridge'. For devices that have only switch, the label
            // decides. mediaPlayback gives TV, and '전등' with switch gives OTHER.
            listOf(
                "드럼 세탁기" to "refrigeration", "Fridge" to "washerOperatingState", "거실 에어컨" to "switch",
                "Kitchen fridge" to "switch", "Smart TV" to "switch", "Speaker" to "mediaPlayback", "전등" to "switch",
            ).forEachIndexed { i, (label, capability) ->
                cloud.devices["d$i"] = SmartThingsCloudStub.VirtualDevice(label, mutableMapOf(capability to mutableMapOf()))
            }
            val types = SmartThingsDeviceRepository(SmartThingsClient.create("token")).listDevices().map { it.type }
            assertEquals(
                listOf(
                    DeviceType.REFRIGERATOR, DeviceType.WASHER, DeviceType.AIRCONDITIONER, DeviceType.REFRIGERATOR,
                    DeviceType.TV, DeviceType.TV, DeviceType.OTHER,
                ),
                types,
            )
            // A client made with another token is refused, and the repository lets the
            // HttpException through.
            val rejected = runCatching { SmartThingsDeviceRepository(SmartThingsClient.create("other")).listDevices() }
            assertEquals(401, (rejected.exceptionOrNull() as HttpException).code())
        } finally {
            cloud.stop()
            System.clearProperty(SmartThingsClient.BASE_URL_PROPERTY)
        }
    }
}
