/*
 * Wraps a list of commands so they serialize together under one commands key.
 */
package kr.belvirex.easyappliance.data.smartthings

import kotlinx.serialization.Serializable

@Serializable
data class StCommandsRequest(
    val commands: List<StCommand>,
)
