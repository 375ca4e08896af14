package kr.belvirex.easyappliance.data.update

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds [GiteaApi] on the release server that the system property [BASE_URL_PROPERTY] names,
 * by default a Gitea server on this machine.
 */
object GiteaClient {
    const val BASE_URL_PROPERTY = "easyappliance.gitea.url"
    private const val DEFAULT_BASE_URL = "http://localhost:3000/"

    private val json = Json { ignoreUnknownKeys = true }

    fun create(): GiteaApi = Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(GiteaApi::class.java)
}
