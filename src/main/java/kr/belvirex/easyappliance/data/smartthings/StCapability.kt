package kr.belvirex.easyappliance.data.smartthings

import kotlinx.serialization.Serializable

/** SmartThings capability (id만 사용) */
@Serializable
data class StCapability(val id: String)
