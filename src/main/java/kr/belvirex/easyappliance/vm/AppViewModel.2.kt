package kr.belvirex.easyappliance.vm

import kr.belvirex.easyappliance.data.Device
import kr.belvirex.easyappliance.data.DeviceImages
import kr.belvirex.easyappliance.data.DeviceMacro

const val DEFAULT_APP_NAME = "쉬운 가전 리모컨"

private const val TOKEN_INVALID_MSG = "SmartThings 토큰이 올바르지 않습니다. 관리자 화면에서 토큰을 다시 확인해 주세요."

/**
 * Blank or missing overrides fall back to the device's own label, which may itself be null.
 */
fun HomeUiState.displayLabelFor(device: Device): String? =
    settings.labelOverrides[device.id]?.takeIf { it.isNotBlank() } ?: device.label

/**
 * Unlike labels, a blank image override is still used.
 */
fun HomeUiState.imageRefFor(device: Device): String =
    settings.imageOverrides[device.id] ?: DeviceImages.defaultRefFor(device.type)

fun HomeUiState.macroFor(device: Device): DeviceMacro? = settings.deviceMacros[device.id]

fun HomeUiState.appDisplayName(): String = settings.appName ?: DEFAULT_APP_NAME
