// Stand-in for the SmartThings cloud (a server that commands real devices), on 127.0.0.1 through
// okhttp's MockWebServer. It serves the three REST calls the app makes — GET devices,
// GET devices/{id}/status and POST devices/{id}/commands under /v1/ — over virtual devices (a washer
// and an air conditioner by default) whose status the posted commands change, in order. Any bearer
// token but the one it was given is answered 401. Point the app at it with the system property
// easyappliance.smartthings.url set to [url]; [reachable] = false drops every connection.
package stubs

import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class SmartThingsCloudStub(private val token: String) : Dispatcher() {
    /** A device's label and its main component: capability → attribute → value. */
    class VirtualDevice(val label: String, val main: MutableMap<String, MutableMap<String, JsonElement>>)

    val devices = linkedMapOf(
        "st-washer" to VirtualDevice("우리집 세탁기", state(
            "switch" to mapOf("switch" to "off"),
            "washerOperatingState" to mapOf("machineState" to "stop", "washerJobState" to "none"),
            "samsungce.washerOperatingState" to mapOf("remainingTime" to 2700),
            "custom.washerWaterTemperature" to mapOf("washerWaterTemperature" to "40"),
            "custom.washerSpinLevel" to mapOf("washerSpinLevel" to "high"),
            "custom.washerRinseCycles" to mapOf("washerRinseCycles" to "2"),
            "samsungce.washerDelayEnd" to mapOf("remainingTime" to 0),
        )),
        "st-aircon" to VirtualDevice("안방 에어컨", state(
            "switch" to mapOf("switch" to "off"),
            "airConditionerMode" to mapOf("airConditionerMode" to "cool"),
            "airConditionerFanMode" to mapOf("fanMode" to "auto"),
            "temperatureMeasurement" to mapOf("temperature" to 28),
            "thermostatCoolingSetpoint" to mapOf("coolingSetpoint" to 26),
        )),
    )

    /** Every command that was applied, in order, as posted. */
    val commands = mutableListOf<JsonObject>()
    @Volatile var reachable = true

    private val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val url: String = server.url("/v1/").toString()

    /** Requests received so far, dropped ones included. */
    val requestCount: Int get() = server.requestCount

    fun stop() = server.shutdown()

    // While unreachable, new connections are dropped at once and open ones after the request.
    override fun peek(): MockResponse =
        MockResponse().setSocketPolicy(if (reachable) SocketPolicy.KEEP_OPEN else SocketPolicy.DISCONNECT_AT_START)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (!reachable) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        if (request.getHeader("Authorization") != "Bearer $token") return error(401, "Unauthorized")
        val path = request.requestUrl!!.pathSegments
        return synchronized(this) {
            val device = path.getOrNull(2)?.let { devices[it] }
            when {
                request.method == "GET" && path == listOf("v1", "devices") -> json(deviceList())
                device == null -> error(404, "no such device")
                request.method == "GET" && path.getOrNull(3) == "status" -> json(status(device))
                request.method == "POST" && path.getOrNull(3) == "commands" ->
                    apply(device, Json.parseToJsonElement(request.body.readUtf8()).jsonObject)
                else -> error(404, "not found")
            }
        }
    }

    /**
     * The list has no paging links, unlike the real GET devices response.
     */
    private fun deviceList() = buildJsonObject {
        putJsonArray("items") {
            devices.forEach { (id, device) ->
                add(buildJsonObject {
                    put("deviceId", id)
                    put("name", device.label)
                    put("label", device.label)
                    putJsonArray("components") {
                        add(buildJsonObject {
                            put("id", "main")
                            putJsonArray("capabilities") { device.main.keys.forEach { add(buildJsonObject { put("id", it) }) } }
                        })
                    }
                })
            }
        }
    }

    /**
     * Each attribute here carries only its value, while the real status endpoint also gives a
     * timestamp, and a unit for some attributes.
     */
    private fun status(device: VirtualDevice) = buildJsonObject {
        putJsonObject("components") {
            putJsonObject("main") {
                device.main.forEach { (capability, attributes) ->
                    putJsonObject(capability) {
                        attributes.forEach { (name, value) -> putJsonObject(name) { put("value", value) } }
                    }
                }
            }
        }
    }

    /** switch on/off sets switch; set<Attribute>(value) sets that attribute of its capability. */
    private fun apply(device: VirtualDevice, body: JsonObject): MockResponse {
        // The attribute changes here at once, taken from the command's name. The real cloud passes
        // the command to the device, whose status changes only once the device reports back.
        for (element in body["commands"]!!.jsonArray) {
            val command = element.jsonObject
            val capability = command["capability"]!!.jsonPrimitive.content
            val name = command["command"]!!.jsonPrimitive.content
            val args = command["arguments"]?.jsonArray.orEmpty()
            val attributes = device.main[capability] ?: return error(422, "capability $capability not supported")
            when {
                capability == "switch" && (name == "on" || name == "off") -> attributes["switch"] = JsonPrimitive(name)
                name.startsWith("set") && args.size == 1 -> {
                    val attribute = name.removePrefix("set").replaceFirstChar { it.lowercase() }
                    if (attribute !in attributes) return error(422, "command $name not supported")
                    attributes[attribute] = args[0]
                }
                else -> return error(422, "command $name not supported")
            }
            commands += command
        }
        // The results array is always empty here, while the real cloud returns one entry per
        // command with its id and status.
        return json(buildJsonObject { putJsonArray("results") {} })
    }

    private fun json(body: JsonObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) =
        json(buildJsonObject { putJsonObject("error") { put("message", message) } }).setResponseCode(code)

    private companion object {
        fun state(vararg capabilities: Pair<String, Map<String, Any>>): MutableMap<String, MutableMap<String, JsonElement>> =
            capabilities.associate { (capability, attributes) ->
                capability to attributes.mapValuesTo(mutableMapOf<String, JsonElement>()) { (_, v) ->
                    if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString())
                }
            }.toMutableMap()
    }
}
