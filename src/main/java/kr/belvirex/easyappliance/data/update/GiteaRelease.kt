package kr.belvirex.easyappliance.data.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Gitea 릴리스 API 응답 모델입니다.
 */
@Serializable
data class GiteaRelease(
    // TagData 에 대한 하나의 필드입니다.
    @SerialName("tag_name") val tagName: String,
    // ReleaseName 에 대한 하나의 필드입니다.
    val name: String = "",
    // ReleaseBody 에 대한 하나의 필드입니다.
    val body: String = "",
    // 초안 릴리스 여부입니다.
    val draft: Boolean = false,
    // 사전 릴리스 여부입니다.
    val prerelease: Boolean = false,
    // ReleaseAssets 에 대한 하나의 필드입니다.
    val assets: List<GiteaAsset> = emptyList(),
)
