package kr.belvirex.easyappliance.data.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Gitea 릴리스에 첨부된 파일입니다.
 */
@Serializable
data class GiteaAsset(
    // 파일 이름입니다 (예: app-release.apk).
    val name: String,
    // 내려받을 주소입니다.
    @SerialName("browser_download_url") val downloadUrl: String,
)
