/*
 * Finds an update offer from the Gitea release list: drafts and releases without an .apk asset are
 * dropped, each remaining one becomes an UpdateInfo, and the highest version above the current one
 * is returned. Versions are ordered by compareVersions over their numeric parts.
 */
package kr.belvirex.easyappliance.data.update

class UpdateRepository(private val api: GiteaApi = GiteaClient.create()) {

    // APK asset 이 있는 초안이 아닌 릴리스 중 현재보다 높은 버전을 선택합니다.
    // 릴리스 목록 조회 중 오류가 나면 null 을 반환합니다.
    suspend fun findUpdate(currentVersion: String): UpdateInfo? =
        runCatching {
            // Any exception from this call ends the search with null instead of propagating.
            api.releases("example-owner", "washing_machine_app", 10)
        }.getOrNull()
            ?.asSequence()
            ?.filter { !it.draft }
            ?.mapNotNull { release ->
                val apk = release.assets.firstOrNull { it.name.endsWith(".apk", ignoreCase = true) }
                    ?: return@mapNotNull null
                UpdateInfo(
                    versionName = release.tagName.removePrefix("v"),
                    apkUrl = apk.downloadUrl,
                    notes = release.body.ifBlank { release.name },
                )
            }
            ?.filter { compareVersions(it.versionName, currentVersion) > 0 }
            ?.maxWithOrNull { a, b -> compareVersions(a.versionName, b.versionName) }
}

/**
 * Non-numeric parts are dropped, so "v1.2-beta" gives [1, 2].
 */
private fun toComparableKey(version: String): List<Int> =
    version.removePrefix("v")
        .split(".", "-")
        .mapNotNull { it.toIntOrNull() }

fun compareVersions(a: String, b: String): Int {
    val ka = toComparableKey(a)
    val kb = toComparableKey(b)
    val size = maxOf(ka.size, kb.size)
    // Missing parts count as 0, so "1.2" equals "1.2.0", and the first differing part decides the
    // sign.
    for (i in 0 until size) {
        val va = ka.getOrElse(i) { 0 }
        val vb = kb.getOrElse(i) { 0 }
        if (va != vb) return va - vb
    }
    return 0
}
