/*
 * One serializable command: a capability's command with JSON arguments, aimed at component main
 * unless another is given.
 */
package kr.belvirex.easyappliance.data.smartthings

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class StCommand(
    val component: String = "main",
    val capability: String,
    val command: String,
    val arguments: List<JsonElement> = emptyList(),
)
