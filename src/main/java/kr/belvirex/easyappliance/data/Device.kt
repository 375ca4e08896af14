/*
 * One device's id, label and type; online unless set otherwise.
 */
package kr.belvirex.easyappliance.data

public data class Device(
  public val id: String,
  public val label: String,
  public val type: DeviceType,
  public val online: Boolean = true,
)
