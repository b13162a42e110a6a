package store.stefano.lynkinstaller

import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.phone.InstalledAppVersion
import store.stefano.lynkinstaller.phone.PhoneApp
import store.stefano.lynkinstaller.phone.PhoneAppVersions.cacheFileName
import store.stefano.lynkinstaller.phone.PhoneAppVersions.isUpdateAvailable
import store.stefano.lynkinstaller.phone.PhoneCatalogApi

@RunWith(RobolectricTestRunner::class)
class PhoneAppsActivityTest {
    /**
     * Default one-hour tokens, so no refresh happens during a test unless the backend is
     * restarted.
     */
    @get:Rule val stands = Stands()
    private val app get() = RuntimeEnvironment.getApplication()
    private val catalog get() = File(stands.data, "phoneapps/catalog.json")

    /**
     * beforeStart runs after sign-in and before the activity exists. A restart of the backend
     * there leaves the app holding tokens that the server no longer knows.
     */
    private fun open(beforeStart: () -> Unit = {}): PhoneAppsActivity {
        assertTrue(stands.signIn() is AuthResult.Success)
        beforeStart()
        return Robolectric.buildActivity(PhoneAppsActivity::class.java).setup().get()
    }

    private fun PhoneAppsActivity.status() = findViewById<TextView>(R.id.status_text)!!.text.toString()
    private fun PhoneAppsActivity.emptyShown() = findViewById<View>(R.id.empty_text)!!.visibility == View.VISIBLE
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun View.tap(id: Int) = findViewById<View>(id)!!.performClick()

    /** Waits until the load has ended with [count] rows, lays the list out and returns the row views. */
    private fun PhoneAppsActivity.rows(count: Int): List<View> {
        val list = findViewById<RecyclerView>(R.id.apps_recycler)!!
        // An enabled refresh button is taken to mean that no load is running. Without that check,
        // a stale adapter count could match before the new load has also set the status text.
        waitFor { findViewById<View>(R.id.refresh_button)!!.isEnabled && list.adapter!!.itemCount == count }
        // RecyclerView creates child views only for rows inside its bounds, after a layout pass. A
        // fixed 1080×1920 area is tall enough for these three-row lists, so childCount matches
        // itemCount.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Registers the package with the shadow package manager, so the activity finds this version
     * code and name when it compares against the catalog.
     */
    private fun installed(pkg: String, code: Long, name: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; longVersionCode = code; versionName = name },
    )

    @Test fun firstLoadListsEnabledAppsByIdWithSizeInstalledOrUpdate() {
        installed("com.example.weather", 20, "2.0.0")
        installed("com.example.notes", 5, "1.4.0")
        val a = open()
        val rows = a.rows(3)
        // Order is by catalog id: Weather, Notes (id 3), then Podcasts.
        assertEquals(listOf("Weather", "Notes", "Podcasts"), rows.map { it.text(R.id.app_title) })
        assertEquals(listOf("Weather", "Productivity", "Music & Audio"), rows.map { it.text(R.id.app_category) })
        val mb = File(stands.data, "phoneapps/apk/podcasts.apk").length() / (1024.0 * 1024.0)
        // Weather is installed at 20 and the catalog offers 21, so it shows an update. Notes shows
        // as installed and gets Reinstall. Podcasts is not installed and shows only its size.
        assertEquals(
            listOf(
                a.getString(R.string.phone_apps_status_update, "2.0.0 (20)", "2.1.0 (21)"),
                a.getString(R.string.phone_apps_status_installed),
                String.format(Locale.ROOT, "%.1f MB", mb),
            ),
            rows.map { it.text(R.id.app_status) },
        )
        assertEquals(
            listOf(R.string.phone_apps_update, R.string.phone_apps_reinstall, R.string.phone_apps_install).map(a::getString),
            rows.map { it.text(R.id.install_button) },
        )
        assertEquals(a.getString(R.string.phone_apps_loaded, 3), a.status())
        assertFalse(a.emptyShown())
        // The signed-in first name arrives separately from the list load, so it is awaited.
        waitFor { a.window.decorView.text(R.id.user_name_text) == "Mario" }
    }

    @Test fun serverErrorThenEmptyCatalogOnRefreshShowTheEmptyText() {
        val a = open()
        a.rows(3)
        catalog.delete()
        a.window.decorView.tap(R.id.refresh_button)
        a.rows(0)
        assertEquals(a.getString(R.string.phone_apps_load_failed, "HTTP 404: catalog not found"), a.status())
        assertTrue(a.emptyShown())

        // A valid catalog with no apps must also show the empty text, but with the loaded-0 status
        // instead of an error.
        catalog.writeText("""{"apps":[]}""")
        a.window.decorView.tap(R.id.refresh_button)
        a.rows(0)
        assertEquals(a.getString(R.string.phone_apps_loaded, 0), a.status())
        assertTrue(a.emptyShown())
    }

    @Test fun sessionThatCannotBeRefreshedSignsOutAndClosesTheScreen() {
        // After the restart the backend knows neither the access token nor the refresh token, so
        // the catalog call and any refresh are both refused.
        val a = open { stands.startBackend() }
        waitFor { a.isFinishing }
        assertFalse(AuthManager(app).isAuthenticated())
        assertEquals(app.getString(R.string.error_session_expired), ShadowToast.getTextOfLatestToast())
    }

    @Test fun installWithoutPermissionOpensUnknownSourcesSettings() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val a = open()
        // Row 1 is Notes. Without install permission the tap opens this app's unknown-sources
        // settings page instead of downloading.
        a.rows(3)[1].tap(R.id.install_button)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:store.stefano.lynkinstaller", intent.dataString)
    }

    @Test fun installWithPermissionDownloadsTheApkAndOpensTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val a = open()
        a.rows(3)[1].tap(R.id.install_button)
        // The status names the app once the download is done and the installer intent has gone
        // out.
        waitFor { a.status() == a.getString(R.string.phone_apps_installer_opened, "Notes") }

        // Parses the same catalog file locally to get the Notes entry, so the cache file name is
        // built the same way the activity builds it.
        val notes = PhoneCatalogApi.parseCatalog(catalog.readText()).apps.first { it.id == 3 }
        val cached = File(app.cacheDir, "phone_apks/" + cacheFileName(notes))
        assertArrayEquals(File(stands.data, "phoneapps/apk/notes.apk").readBytes(), cached.readBytes())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer gets a FileProvider content URI under phone_apks, not a file path. The
        // read-grant flag checked below lets the installer open it.
        assertEquals("content://store.stefano.lynkinstaller.fileprovider/phone_apks/${cached.name}", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun rowsShowTheServerIconOrElseTheFirstLetter() {
        val rows = open().rows(3)
        // Icons load in the background, so the wait covers rows 0 and 1, whose catalog entries
        // have server icons.
        waitFor { rows[0].shown(R.id.app_icon) && rows[1].shown(R.id.app_icon) }
        assertFalse(rows[0].shown(R.id.app_icon_fallback))
        assertFalse(rows[2].shown(R.id.app_icon))
        assertTrue(rows[2].shown(R.id.app_icon_fallback))
        // Podcasts has no icon, so its fallback shows the first letter of the title.
        assertEquals("P", rows[2].text(R.id.app_icon_fallback))
    }

    @Test fun updateMeansAHigherCatalogCodeOrWithoutCodesAHigherWholeNumberName() {
        // Only the catalog versionCode and versionName vary between cases; the other PhoneApp
        // fields are fixed.
        fun up(code: Long, name: String, installed: InstalledAppVersion?) =
            isUpdateAvailable(PhoneApp(1, "A", "", 0, "", "", versionCode = code, versionName = name), installed)
        // Both codes are present: 6 > 5 means an update, and equal codes mean none.
        assertTrue(up(6, "", InstalledAppVersion(5, null)))
        assertFalse(up(5, "", InstalledAppVersion(5, null)))
        // When both codes are present, the names are ignored, so "9" over "1" does not count.
        assertFalse(up(4, "9", InstalledAppVersion(5, "1")))
        // An app that is not installed never counts as an update.
        assertFalse(up(6, "", null))
        // Catalog code 0 (or no installed code) compares the names as whole numbers.
        assertTrue(up(0, "10", InstalledAppVersion(50, "9")))
        // The installed code is missing, so the names decide: 2 < 3 gives no update, even though
        // the catalog code is 7.
        assertFalse(up(7, "2", InstalledAppVersion(null, "3")))
        // Names are not split at dots, so dotted names never count as newer.
        assertFalse(up(0, "1.3", InstalledAppVersion(5, "1.2")))
        // An empty catalog name or a missing installed name gives no update when the names are
        // compared.
        assertFalse(up(0, "", InstalledAppVersion(5, "1")))
        assertFalse(up(0, "2", InstalledAppVersion(5, null)))
    }

    @Test fun parseCatalogKeepsEnabledObjectsSortedByIdWithDefaults() {
        // The bare 5 and "x" are not objects and are dropped, and id 2 is dropped because it is
        // disabled. Id 9 gives its code as the string "12" under version_code. Id 7 uses the
        // camel-case key and a blank package name.
        val result = PhoneCatalogApi.parseCatalog(
            """{"apps":[{"id":9,"version_code":"12"}, 5, "x", {"id":2,"enabled":false},
               {"id":7,"title":"Seven","package_name":" ","versionCode":4}]}""",
        )
        assertEquals(1, result.version)
        // Id 7 sorts ahead of id 9 even though the input lists 9 first. The catalog version
        // defaults to 1.
        assertEquals(listOf(7, 9), result.apps.map { it.id })
        val (seven, nine) = result.apps
        assertEquals(listOf("Seven", null, 4L), listOf(seven.title, seven.packageName, seven.versionCode))
        // Missing fields take defaults built from the id, as in "App 9", "9.png" and "9.apk". The
        // string "12" becomes 12L, and the blank package name of id 7 becomes null.
        assertEquals(listOf("App 9", "9.png", "9.apk", 12L), listOf(nine.title, nine.iconFile, nine.apkFile, nine.versionCode))
        assertTrue(PhoneCatalogApi.parseCatalog("{}").apps.isEmpty())
    }
}
