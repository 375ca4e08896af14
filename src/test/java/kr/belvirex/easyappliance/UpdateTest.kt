/*
 * Tests the in-app update flow against the Gitea stub. Of the four releases that publish() adds,
 * only v0.4.0 should be offered: v0.5.0 is a draft, v0.4.1 has no APK and v0.3.8 is older. The UI
 * tests follow the offer to the unknown-sources permission screen and then to an installer intent
 * for the downloaded file. If the server stops, they follow it to an error message instead. The
 * last test calls compareVersions and UpdateRepository directly.
 */
package kr.belvirex.easyappliance

import android.app.Application
import android.content.Intent
import android.provider.Settings
import java.io.File
import kotlinx.coroutines.runBlocking
import kr.belvirex.easyappliance.data.update.UpdateRepository
import kr.belvirex.easyappliance.data.update.compareVersions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTestBase() {
    private val apk = "new app".toByteArray()
    /**
     * Robolectric records the activities started on the application, and each call takes the next
     * one off that record.
     */
    private fun startedIntent(): Intent? = shadowOf(context as Application).nextStartedActivity

    private fun publish() {
        val owner = "example-owner"
        val repo = "washing_machine_app"
        gitea.addRelease(owner, repo, "v0.3.8", "예전 버전", assets = mapOf("app-0.3.8.apk" to apk))
        gitea.addRelease(owner, repo, "v0.4.0", "글자가 더 커졌어요", assets = mapOf("app-0.4.0.apk" to apk))
        gitea.addRelease(owner, repo, "v0.5.0", "초안", draft = true, assets = mapOf("app-0.5.0.apk" to apk))
        gitea.addRelease(owner, repo, "v0.4.1", "설명만", assets = mapOf("notes.txt" to apk))
    }

    @Test fun newestReleaseIsOfferedThenInstalledOncePermitted() {
        publish()
        // Without install permission, the first tap must open this package's settings screen
        // instead of installing.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        launch()
        waitFor("새 버전 0.4.0")
        waitFor("글자가 더 커졌어요")
        click("업데이트")
        waitFor("설치 권한을 허용한 뒤 다시 눌러주세요.")
        val settingsScreen = startedIntent()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settingsScreen.action)
        assertEquals("package:kr.belvirex.easyappliance", settingsScreen.dataString)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        click("업데이트")
        lateinit var installer: Intent
        // The installer starts only after the download, so this waits for it and captures the
        // intent.
        waitUntil("the installer") { startedIntent()?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://kr.belvirex.easyappliance.fileprovider/updates/update.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(context.cacheDir, "updates/update.apk").readBytes())
    }

    @Test fun failedDownloadShowsItsMessageAndLaterCloses() {
        publish()
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        launch()
        waitFor("새 버전 0.4.0")
        // Stopping the server after the offer is shown makes the download itself fail.
        gitea.stop()
        click("업데이트")
        waitFor("다운로드에 실패했습니다. 인터넷 연결을 확인해주세요.")
        click("나중에")
        waitGone("새 버전")
    }

    @Test fun onlyNewerPublishedReleasesWithAnApkAreOffered() = runBlocking {
        assertTrue(compareVersions("0.10.0", "0.9.9") > 0)
        // A leading 'v', a missing trailing zero part and a '-beta' suffix all compare as equal.
        assertEquals(0, compareVersions("v1.2", "1.2.0"))
        assertEquals(0, compareVersions("1.2-beta", "1.2"))

        assertNull(UpdateRepository().findUpdate("0.3.9"))   // the repository has no releases yet
        publish()
        assertEquals("0.4.0", UpdateRepository().findUpdate("0.3.9")?.versionName)
        assertNull(UpdateRepository().findUpdate("0.4.0"))
        gitea.stop()
        assertNull(UpdateRepository().findUpdate("0.3.9"))
    }
}
