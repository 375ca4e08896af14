/*
 * Maps device images to bundled drawables through string references of the form "builtin:<key>".
 * refForKey builds such a reference, defaultRefFor picks one for each device type, and resForRef
 * turns a reference back into a drawable id by looking its key up in the builtins list.
 */
package kr.belvirex.easyappliance.data

import kr.belvirex.easyappliance.R

public object DeviceImages {
  public const val BUILTIN_PREFIX: String = "builtin:"

  public val builtins: List<Builtin> = listOf(
      Builtin("washer", "세탁기", R.drawable.img_washer),
      Builtin("aircon", "벽걸이 에어컨", R.drawable.img_aircon),
      Builtin("aircon_stand", "스탠드 에어컨", R.drawable.img_aircon_stand),
      Builtin("fridge", "냉장고", R.drawable.img_fridge),
      Builtin("tv", "TV", R.drawable.img_tv),
      Builtin("device", "기타 기기", R.drawable.img_device)
  )

  // Resolves a "builtin:<key>" reference to its drawable resource; null for other references.
  public fun resForRef(ref: String?): Int? {
      if (ref == null || !ref.startsWith(BUILTIN_PREFIX)) return null
      val key = ref.removePrefix(BUILTIN_PREFIX)
      // An unknown key such as "builtin:oven" also yields null, and if two entries shared a key
      // the first one listed would win.
      return builtins.firstOrNull { it.key == key }?.res
  }

  public fun refForKey(key: String): String = BUILTIN_PREFIX + key

  /**
   * Both "aircon_stand" and any key outside this mapping are never returned here; AIRCONDITIONER
   * always defaults to "aircon".
   */
  public fun defaultRefFor(type: DeviceType): String = when (type) {
      DeviceType.WASHER -> refForKey("washer")
      DeviceType.AIRCONDITIONER -> refForKey("aircon")
      DeviceType.REFRIGERATOR -> refForKey("fridge")
      DeviceType.TV -> refForKey("tv")
      DeviceType.OTHER -> refForKey("device")
  }

  public data class Builtin(
    public val key: String,
    public val label: String,
    public val res: Int,
  )
}
