/*
 * Holds the user's preferences as one immutable value; a fresh instance shows all panels, asks for
 * confirmation, and has no name, selected device, token, overrides or macros.
 */
package kr.belvirex.easyappliance.data

public data class AppSettings(
  public val appName: String? = null,
  public val selectedDeviceId: String? = null,
  public val showRemainingTime: Boolean = true,
  public val showReservation: Boolean = true,
  public val showPowerControls: Boolean = true,
  public val confirmBeforeAction: Boolean = true,
  public val smartThingsToken: String? = null,
  public val labelOverrides: Map<String, String> = emptyMap(),
  public val imageOverrides: Map<String, String> = emptyMap(),
  public val deviceMacros: Map<String, DeviceMacro> = emptyMap(),
)
