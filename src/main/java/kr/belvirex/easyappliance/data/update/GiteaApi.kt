package kr.belvirex.easyappliance.data.update

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Gitea 릴리스 API 입니다.
 */
interface GiteaApi {
    @GET("api/v1/repos/{owner}/{repo}/releases")
    suspend fun releases(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Query("limit") limit: Int,
    ): List<GiteaRelease>
}
