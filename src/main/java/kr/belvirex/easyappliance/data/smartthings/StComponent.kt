/*
 * A serializable component and its capabilities, with id main and no capabilities by default.
 */
package kr.belvirex.easyappliance.data.smartthings

import kotlinx.serialization.Serializable

@Serializable
data class StComponent(
    val id: String = "main",
    val capabilities: List<StCapability> = emptyList(),
)
