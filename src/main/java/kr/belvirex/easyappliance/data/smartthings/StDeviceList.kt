package kr.belvirex.easyappliance.data.smartthings

import kotlinx.serialization.Serializable

/** GET devices 응답: 기기들은 "items" 아래에 온다. */
@Serializable
data class StDeviceList(
    val items: List<StDevice> = emptyList(),
)
