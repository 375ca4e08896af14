package kr.belvirex.easyappliance.data.smartthings

import kotlinx.serialization.Serializable

/** SmartThings 기기 목록의 한 항목 (label/name 은 없을 수 있음) */
@Serializable
data class StDevice(
    val deviceId: String,
    val name: String? = null,
    val label: String? = null,
    val components: List<StComponent> = emptyList(),
)
