// Stand-in for a Gitea release server, on 127.0.0.1 through okhttp's MockWebServer. It serves
// GET api/v1/repos/{owner}/{repo}/releases?limit=N for the releases its caller adds (newest first,
// 404 for any other repository), and each asset's bytes at the asset's browser_download_url, which
// points back at it. Point the app at it with the system property easyappliance.gitea.url set to
// [url].
package stubs

import java.net.InetAddress
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class GiteaStub : Dispatcher() {
    private val releases = mutableMapOf<String, MutableList<JsonObject>>()
    private val files = mutableMapOf<String, ByteArray>()

    private val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val url: String = server.url("/").toString()

    fun stop() = server.shutdown()

    /** Publishes a release of owner/repo with the given assets (file name → bytes). */
    @Synchronized
    fun addRelease(owner: String, repo: String, tag: String, body: String, draft: Boolean = false, assets: Map<String, ByteArray> = emptyMap()) {
        val release = buildJsonObject {
            put("tag_name", tag)
            put("name", tag)
            put("body", body)
            put("draft", draft)
            put("prerelease", false)
            putJsonArray("assets") {
                assets.forEach { (name, bytes) ->
                    val path = "$owner/$repo/releases/download/$tag/$name"
                    files[path] = bytes
                    add(buildJsonObject {
                        put("name", name)
                        put("size", bytes.size)
                        put("browser_download_url", server.url("/$path").toString())
                    })
                }
            }
        }
        releases.getOrPut("$owner/$repo") { mutableListOf() }.add(0, release)
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments
        if (request.method != "GET") return MockResponse().setResponseCode(405)
        if (path.size == 6 && path.take(3) == listOf("api", "v1", "repos") && path[5] == "releases") {
            val list = releases["${path[3]}/${path[4]}"] ?: return MockResponse().setResponseCode(404)
            val limit = url.queryParameter("limit")?.toIntOrNull() ?: list.size
            return MockResponse().setHeader("Content-Type", "application/json")
                .setBody(buildJsonArray { list.take(limit).forEach { add(it) } }.toString())
        }
        val bytes = files[path.joinToString("/")] ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(bytes))
    }
}
