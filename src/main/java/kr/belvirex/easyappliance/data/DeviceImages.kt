package kr.belvirex.easyappliance.data

import kr.belvirex.easyappliance.R

public object DeviceImages {
  public const val BUILTIN_PREFIX: String = "builtin:"

  public val builtins: List<DeviceImages.Builtin> = listOf(
      DeviceImages.Builtin("washer", "세탁기", R.drawable.img_washer),
      DeviceImages.Builtin("aircon", "벽걸이 에어컨", R.drawable.img_aircon),
      DeviceImages.Builtin("aircon_stand", "스탠드 에어컨", R.drawable.img_aircon_stand),
      DeviceImages.Builtin("fridge", "냉장고", R.drawable.img_fridge),
      DeviceImages.Builtin("tv", "TV", R.drawable.img_tv),
      DeviceImages.Builtin("device", "기타 기기", R.drawable.img_device)
  )

  // Resolves a "builtin:<key>" reference to its drawable resource; null for other references.
  public fun resForRef(ref: String?): Int? {
      // Null and any reference without the builtin prefix return null here.
      if (ref == null || !ref.startsWith("builtin:")) return null
      val key = ref.removePrefix("builtin:")
      // An unknown key after the prefix also gives null, e.g. "builtin:oven" → null.
      return builtins.firstOrNull { it.key == key }?.res
  }

  /**
   * Builds a reference without checking the key, e.g. "tv" → "builtin:tv".
   */
  public fun refForKey(key: String): String = "builtin:" + key

  /**
   * AIRCONDITIONER defaults to "aircon"; this never returns "aircon_stand".
   */
  public fun defaultRefFor(type: DeviceType): String = when (type) {
      DeviceType.WASHER -> DeviceImages.refForKey("washer")
      DeviceType.AIRCONDITIONER -> DeviceImages.refForKey("aircon")
      DeviceType.REFRIGERATOR -> DeviceImages.refForKey("fridge")
      DeviceType.TV -> DeviceImages.refForKey("tv")
      DeviceType.OTHER -> DeviceImages.refForKey("device")
  }

  public data class Builtin(
    public val key: String,
    public val label: String,
    public val res: Int,
  )
}
