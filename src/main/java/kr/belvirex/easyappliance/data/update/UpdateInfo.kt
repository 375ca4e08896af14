package kr.belvirex.easyappliance.data.update

/**
 * 업데이트로 제안할 릴리스 정보입니다.
 */
data class UpdateInfo(
    // 앞의 v 를 뗀 버전 이름입니다 (예: 0.4.0).
    val versionName: String,
    // 다운로드 APK URL 을 참조합니다.
    val apkUrl: String,
    // 릴리스 안내입니다.
    val notes: String,
)
