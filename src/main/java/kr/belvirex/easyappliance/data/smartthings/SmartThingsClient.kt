package kr.belvirex.easyappliance.data.smartthings

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds [SmartThingsApi] for a personal access token. The base URL is the SmartThings cloud
 * unless the system property [BASE_URL_PROPERTY] points elsewhere.
 */
object SmartThingsClient {
    const val BASE_URL_PROPERTY = "easyappliance.smartthings.url"
    private const val DEFAULT_BASE_URL = "https://api.smartthings.com/v1/"

    // Defaults are sent too: every command carries its component and arguments.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun create(token: String): SmartThingsApi {
        val http = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL)
            .client(http)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(SmartThingsApi::class.java)
    }
}
