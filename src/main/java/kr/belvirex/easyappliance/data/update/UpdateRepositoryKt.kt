@file:JvmName("UpdateRepositoryKt")

package kr.belvirex.easyappliance.data.update

/**
 * Non-numeric parts are dropped, so "1.2-beta" gives [1, 2].
 */
private fun toComparableKey(version: String): List<Int> =
    version.removePrefix("v")
        .split(".", "-")
        .mapNotNull { it.toIntOrNull() }

/**
 * Missing parts count as zero, so "1.2" equals "1.2.0".
 */
fun compareVersions(a: String, b: String): Int {
    val ka = toComparableKey(a)
    val kb = toComparableKey(b)
    val size = maxOf(ka.size, kb.size)
    for (i in 0 until size) {
        val va = ka.getOrElse(i) { 0 }
        val vb = kb.getOrElse(i) { 0 }
        if (va != vb) return va - vb
    }
    return 0
}
