package kr.belvirex.easyappliance.data.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Gitea 릴리스 API 응답 모델입니다.
 */
@Serializable
data class GiteaRelease(
    // 태그 이름입니다 (예: v0.4.0).
    @SerialName("tag_name") val tagName: String,
    // 릴리스 이름입니다.
    val name: String = "",
    // 릴리스 안내 본문입니다.
    val body: String = "",
    // 초안 릴리스 여부입니다.
    val draft: Boolean = false,
    // 사전 릴리스 여부입니다.
    val prerelease: Boolean = false,
    // 첨부 파일 목록입니다.
    val assets: List<GiteaAsset> = emptyList(),
)
