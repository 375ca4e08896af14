package kr.belvirex.easyappliance.data.smartthings

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** SmartThings REST API (v1) 중 [SmartThingsDeviceRepository]가 쓰는 호출. */
interface SmartThingsApi {
    @GET("devices")
    suspend fun listDevices(): StDeviceList

    /** The whole status document, read by [SmartThingsStatusMapper]. */
    @GET("devices/{deviceId}/status")
    suspend fun deviceStatus(@Path("deviceId") deviceId: String): JsonObject

    @POST("devices/{deviceId}/commands")
    suspend fun sendCommands(@Path("deviceId") deviceId: String, @Body body: StCommandsRequest)
}
