package kr.belvirex.easyappliance.data.update

/**
 * 업데이트로 제안할 릴리스 정보입니다.
 */
data class UpdateInfo(
    // VersionName 에 대한 하나의 필드입니다.
    val versionName: String,
    // 다운로드 APK URL 을 참조합니다.
    val apkUrl: String,
    // 릴리스 안내입니다.
    val notes: String,
)
