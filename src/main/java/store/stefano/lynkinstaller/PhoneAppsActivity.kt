/*
 * Shows a signed-in user a catalog of phone apps from PhoneCatalogApi and, on request, downloads
 * an APK and hands it to the system package installer. onCreate checks sign-in, connects the
 * adapter so its click callback is installApp, and then loads the catalog. refreshList rebuilds
 * the rows from two pieces of main-thread state: the fetched apps, and the busy map, which
 * installApp fills with progress text and empties in its finally block. A SessionExpiredException
 * on either network path signs the user out and closes the screen.
 */
package store.stefano.lynkinstaller

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.SessionExpiredException
import store.stefano.lynkinstaller.databinding.ActivityPhoneAppsBinding
import store.stefano.lynkinstaller.phone.PhoneApp
import store.stefano.lynkinstaller.phone.PhoneAppAdapter
import store.stefano.lynkinstaller.phone.PhoneAppUiState
import store.stefano.lynkinstaller.phone.PhoneAppVersions
import store.stefano.lynkinstaller.phone.PhoneCatalogApi

class PhoneAppsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPhoneAppsBinding
    private lateinit var api: PhoneCatalogApi
    private lateinit var adapter: PhoneAppAdapter
    private val auth by lazy { AuthManager(this) }
    // Status text for apps with a download or install in progress, keyed by app id
    private val busy = mutableMapOf<Int, String>()
    /**
     * Holds the last fetched catalog. It is empty before the first load and after a failed load,
     * and onResume uses that emptiness to skip a rebuild.
     */
    private var apps: List<PhoneApp> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before inflating leaves binding uninitialized, so nothing below may run for a
        // signed-out user.
        if (!auth.isAuthenticated()) {
            finish()
            return
        }

        binding = ActivityPhoneAppsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        api = PhoneCatalogApi(this)
        adapter = PhoneAppAdapter(api) { app -> installApp(app) }
        binding.appsRecycler.layoutManager = LinearLayoutManager(this)
        binding.appsRecycler.adapter = adapter

        binding.refreshButton.setOnClickListener { loadCatalog() }

        refreshUserName()
        loadCatalog()
    }

    override fun onResume() {
        super.onResume()
        refreshUserName()
        // After coming back from the installer or the settings screen, this recomputes installed
        // versions so a newly installed app shows its new state.
        if (apps.isNotEmpty()) refreshList()
    }

    /**
     * When signed out, the name view is hidden. Otherwise the first name is loaded off the main
     * thread and then shown, or hidden again if it is null or blank.
     */
    private fun refreshUserName() {
        if (!auth.isAuthenticated()) {
            binding.userNameText.visibility = android.view.View.GONE
            return
        }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { auth.ensureFirstNameLoaded() }
            val name = auth.displayFirstName()
            if (name.isNullOrBlank()) {
                binding.userNameText.visibility = android.view.View.GONE
            } else {
                binding.userNameText.text = name
                binding.userNameText.visibility = android.view.View.VISIBLE
            }
        }
    }

    private fun loadCatalog() {
        // The button stays disabled until the finally block, so repeated taps cannot start
        // overlapping loads.
        binding.refreshButton.isEnabled = false
        binding.statusText.text = getString(R.string.phone_apps_loading)
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { api.fetchCatalog() }
                apps = result.apps
                binding.statusText.text = getString(R.string.phone_apps_loaded, apps.size)
                refreshList()
            } catch (e: SessionExpiredException) {
                Toast.makeText(this@PhoneAppsActivity, e.message, Toast.LENGTH_LONG).show()
                auth.signOut()
                finish()
            } catch (e: Exception) {
                binding.statusText.text = getString(
                    R.string.phone_apps_load_failed,
                    e.message ?: e.javaClass.simpleName,
                )
                // Clearing the list on failure removes stale rows and lets the empty text appear.
                apps = emptyList()
                refreshList()
            } finally {
                binding.refreshButton.isEnabled = true
            }
        }
    }

    /**
     * Each row's status and button label are chosen in this order: busy, then update, then
     * installed, then not installed. A busy entry overrides everything and disables the button.
     * For example, an app that is not installed with sizeBytes 5242880 shows "5.0 MB" and the
     * install label.
     */
    private fun refreshList() {
        val states = apps.map { app ->
            val busyStatus = busy[app.id]
            // A blank package name is treated as absent, so installedVersion stays null and the
            // app counts as not installed.
            val pkg = app.packageName?.takeIf { it.isNotBlank() }
            val installedVersion = pkg?.let { PhoneAppVersions.installedVersion(this, it) }
            val installed = installedVersion != null
            val updateAvailable = PhoneAppVersions.isUpdateAvailable(app, installedVersion)
            val status = busyStatus ?: when {
                updateAvailable -> PhoneAppVersions.statusLabel(this, app, installedVersion)
                installed -> getString(R.string.phone_apps_status_installed)
                else -> formatSize(app.sizeBytes)
            }
            val actionLabel = when {
                busyStatus != null -> getString(R.string.phone_apps_working)
                updateAvailable -> getString(R.string.phone_apps_update)
                installed -> getString(R.string.phone_apps_reinstall)
                else -> getString(R.string.phone_apps_install)
            }
            PhoneAppUiState(
                app = app,
                status = status,
                action = actionLabel,
                actionEnabled = busyStatus == null,
            )
        }
        adapter.submitList(states)
        binding.emptyText.visibility = if (states.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun installApp(app: PhoneApp) {
        // A second tap is ignored while this app already has a download or install running.
        if (busy.containsKey(app.id)) return
        // Without permission to install unknown apps, this opens this package's settings page and
        // returns without marking the app busy. The user must tap again after granting permission.
        if (!packageManager.canRequestPackageInstalls()) {
            Toast.makeText(this, R.string.phone_apps_need_install_permission, Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$packageName")
            })
            return
        }

        // Marking the app busy before the coroutine starts disables its button at once.
        busy[app.id] = getString(R.string.phone_apps_downloading)
        refreshList()

        lifecycleScope.launch {
            try {
                val apkDir = File(cacheDir, "phone_apks").apply { mkdirs() }
                val cacheFile = File(apkDir, PhoneAppVersions.cacheFileName(app))
                // A leftover file from an earlier attempt is deleted first. If deletion fails,
                // check throws IllegalStateException, which the generic catch below reports as an
                // install failure.
                if (cacheFile.exists()) check(cacheFile.delete()) { "cannot replace cached apk" }

                withContext(Dispatchers.IO) {
                    api.downloadApk(
                        app,
                        cacheFile,
                        onProgress = { percent ->
                            runOnUiThread {
                                busy[app.id] = getString(
                                    R.string.phone_apps_downloading_percent,
                                    percent,
                                )
                                refreshList()
                            }
                        },
                    )
                }

                busy[app.id] = getString(R.string.phone_apps_installing)
                refreshList()
                // Only the launch of the installer is known here, not whether installation
                // succeeded. The result shows up later through onResume's refresh.
                val opened = launchInstaller(cacheFile)
                if (!opened) {
                    Toast.makeText(
                        this@PhoneAppsActivity,
                        getString(R.string.phone_apps_install_failed, "installer unavailable"),
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    binding.statusText.text = getString(R.string.phone_apps_installer_opened, app.title)
                }
            } catch (e: SessionExpiredException) {
                Toast.makeText(this@PhoneAppsActivity, e.message, Toast.LENGTH_LONG).show()
                auth.signOut()
                finish()
            } catch (e: Exception) {
                Toast.makeText(
                    this@PhoneAppsActivity,
                    getString(R.string.phone_apps_install_failed, e.message ?: e.javaClass.simpleName),
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // The finally block runs on every path, including session expiry, so an app never
                // stays stuck in the busy state.
                busy.remove(app.id)
                refreshList()
            }
        }
    }

    private fun launchInstaller(apkFile: File): Boolean {
        // The authority is built from this app's package name. getUriForFile throws
        // IllegalArgumentException if the cache path is not covered by that provider's configured
        // paths, and installApp's generic catch handles that.
        val apkUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI without direct access to this
            // app's cache directory.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            startActivity(intent)
            true
        } catch (_: android.content.ActivityNotFoundException) {
            false
        }
    }

    /**
     * Converts bytes to mebibytes, showing one decimal place below 10 and none from 10 up. For
     * example, 5242880 gives "5.0 MB" and 15728640 gives "15 MB". A size of zero or less means the
     * size is unknown. Locale.ROOT keeps the decimal separator a period on every device.
     */
    private fun formatSize(sizeBytes: Long): String {
        if (sizeBytes <= 0L) return getString(R.string.phone_apps_size_unknown)
        val mb = sizeBytes / (1024.0 * 1024.0)
        return if (mb < 10) {
            String.format(Locale.ROOT, "%.1f MB", mb)
        } else {
            String.format(Locale.ROOT, "%.0f MB", mb)
        }
    }
}
