/*
 * Drives a screen that finds the car's ADB host on the local network, connects to it, and installs
 * or removes the store there. Each button handler reads host and port from the text fields and
 * runs the blocking discovery or installer call on the IO dispatcher inside lifecycleScope. It
 * reports back through setBusy, which sets the status text and locks the action buttons while work
 * runs. Install needs an authenticated session and runs connect, VIN lookup, VIN binding and
 * transfer in that order, stopping at the first error. Progress lines from the installer and
 * discovery flow into appendLog.
 */
package store.stefano.lynkinstaller

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import store.stefano.lynkinstaller.adb.AdbClient
import store.stefano.lynkinstaller.adb.LynkStoreInstaller
import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.databinding.ActivityInstallBinding
import store.stefano.lynkinstaller.network.CarNetworkDiscovery

class InstallActivity : AppCompatActivity(), LoginDialogFragment.Callback {

    private lateinit var binding: ActivityInstallBinding
    /**
     * Assigned in onCreate before any handler is wired, so every later access finds it
     * initialised.
     */
    private lateinit var installer: LynkStoreInstaller
    private lateinit var discovery: CarNetworkDiscovery
    /**
     * Set only when runInstall is blocked by a missing session; onLoginSuccess consumes and clears
     * it, so a login only restarts an install that was actually requested.
     */
    private var pendingInstallAfterLogin = false
    /**
     * Holds the whole session log and is never cleared; appendLog touches it only on the UI
     * thread.
     */
    private val logLines = StringBuilder()
    private val auth by lazy { AuthManager(this) }

    /**
     * Written after a successful connect, install or uninstall and cleared when a connect fails;
     * this class never reads them back.
     */
    var connectedHost: String? = null
    var connectedPort: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInstallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // appendLog is the installer's log sink, and it may be called from IO threads, which is
        // why appendLog hops to the UI thread.
        installer = LynkStoreInstaller(this, ::appendLog)
        discovery = CarNetworkDiscovery(this)

        // Signing out also closes the activity rather than leaving the screen open without a
        // session.
        binding.logoutButton.setOnClickListener {
            auth.signOut()
            updateAuthUi()
            finish()
        }
        binding.scanButton.setOnClickListener { runDiscover() }
        binding.connectButton.setOnClickListener { runConnect() }
        binding.installButton.setOnClickListener { runInstall() }
        binding.uninstallButton.setOnClickListener { confirmUninstall() }
        updateAuthUi()

        // Buttons stay disabled while ADB is prepared; on failure they are re-enabled with the
        // error as status, otherwise an automatic scan starts whose failure shows no toast.
        lifecycleScope.launch {
            setBusy(true, getString(R.string.status_idle))
            val error = withContext(Dispatchers.IO) { installer.prepareAdb() }
            if (error != null) {
                setBusy(false, error)
                Toast.makeText(this@InstallActivity, error, Toast.LENGTH_LONG).show()
                return@launch
            }
            runDiscover(auto = true)
        }
    }

    override fun onLoginSuccess() {
        updateAuthUi()
        if (pendingInstallAfterLogin) {
            pendingInstallAfterLogin = false
            runInstall()
        }
    }

    private fun updateAuthUi() {
        binding.logoutButton.visibility =
            if (auth.isAuthenticated()) View.VISIBLE else View.GONE
    }

    private fun runDiscover(auto: Boolean = false) {
        // Blank input becomes 5555; non-numeric input such as "abc" fails toIntOrNull and falls
        // back to AdbClient.DEFAULT_PORT.
        val port = binding.portInput.text?.toString()?.trim()
            ?.ifBlank { "5555" }?.toIntOrNull() ?: AdbClient.DEFAULT_PORT

        lifecycleScope.launch {
            setBusy(true, getString(R.string.status_scanning))
            val result = withContext(Dispatchers.IO) {
                discovery.discover(port, ::appendLog)
            }
            // The found host is written into the host field, so the next connect, install or
            // uninstall uses it; the status reads like "host (label)".
            if (result != null) {
                binding.hostInput.setText(result.host)
                val label = when (result.method) {
                    CarNetworkDiscovery.DiscoveryResult.Method.GATEWAY ->
                        getString(R.string.discovery_method_gateway)
                    CarNetworkDiscovery.DiscoveryResult.Method.NETWORK_NEIGHBORS ->
                        getString(R.string.discovery_method_neighbors)
                    CarNetworkDiscovery.DiscoveryResult.Method.HOTSPOT_CLIENTS ->
                        getString(R.string.discovery_method_hotspot)
                    CarNetworkDiscovery.DiscoveryResult.Method.SUBNET_SCAN ->
                        getString(R.string.discovery_method_subnet)
                }
                setBusy(false, getString(R.string.status_car_found, "${result.host} ($label)"))
            } else {
                setBusy(false, getString(R.string.status_car_not_found))
                if (!auto) {
                    Toast.makeText(this@InstallActivity, R.string.status_car_not_found, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun runConnect() {
        val host = binding.hostInput.text?.toString()?.trim().orEmpty()
        // The port stays a string and is handed to the installer unchecked, unlike in runDiscover.
        val port = binding.portInput.text?.toString()?.trim().orEmpty().ifBlank { "5555" }

        // An empty host triggers a manual scan (with its failure toast); the user must press the
        // button again once the field is filled.
        if (host.isEmpty()) {
            Toast.makeText(this, R.string.error_host_required, Toast.LENGTH_SHORT).show()
            runDiscover()
            return
        }

        lifecycleScope.launch {
            setBusy(true, getString(R.string.status_connecting))
            val error = withContext(Dispatchers.IO) { installer.connect(host, port) }
            if (error != null) {
                connectedHost = null
                connectedPort = null
                setBusy(false, error)
                Toast.makeText(this@InstallActivity, error, Toast.LENGTH_LONG).show()
                return@launch
            }

            connectedHost = host
            connectedPort = port
            setBusy(false, getString(R.string.status_connected, host, port))
        }
    }

    private fun runInstall() {
        // The request is remembered and resumed from onLoginSuccess after the login dialog
        // succeeds.
        if (!auth.isAuthenticated()) {
            pendingInstallAfterLogin = true
            showLoginDialog()
            return
        }

        val host = binding.hostInput.text?.toString()?.trim().orEmpty()
        val port = binding.portInput.text?.toString()?.trim().orEmpty().ifBlank { "5555" }

        if (host.isEmpty()) {
            Toast.makeText(this, R.string.error_host_required, Toast.LENGTH_SHORT).show()
            runDiscover()
            return
        }

        lifecycleScope.launch {
            setBusy(true, getString(R.string.status_connecting))
            val error = withContext(Dispatchers.IO) { installer.connect(host, port) }
            if (error != null) {
                connectedHost = null
                connectedPort = null
                setBusy(false, error)
                Toast.makeText(this@InstallActivity, error, Toast.LENGTH_LONG).show()
                return@launch
            }

            connectedHost = host
            connectedPort = port

            // An install needs a VIN; without one the flow stops after the connection has already
            // been made.
            setBusy(true, getString(R.string.status_reading_vin))
            val vin = resolveVinForInstall(host, port)
            if (vin == null) {
                setBusy(false, getString(R.string.status_vin_required))
                return@launch
            }

            setBusy(true, getString(R.string.status_binding_vin))
            // A binding error ends the flow before any transfer starts.
            val bindResult = withContext(Dispatchers.IO) { auth.bindVin(vin) }
            if (bindResult is AuthResult.Error) {
                setBusy(false, bindResult.message)
                Toast.makeText(this@InstallActivity, bindResult.message, Toast.LENGTH_LONG).show()
                return@launch
            }

            setBusy(true, getString(R.string.status_installing))
            val installError = withContext(Dispatchers.IO) {
                // The transfer uses the session state returned by the auth manager after binding.
                installer.installStore(host, port, auth.sessionForTransfer())
            }
            // A null result from installStore means success, so the error text, if any, doubles as
            // the final status.
            setBusy(false, installError ?: getString(R.string.status_install_success))
            if (installError != null) {
                Toast.makeText(this@InstallActivity, installError, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@InstallActivity, getString(R.string.status_install_done), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Tries the automatic ADB read first; a null or blank result falls through to the manual
     * dialog, whose cancel yields null.
     */
    private suspend fun resolveVinForInstall(host: String, port: String): String? {
        // Prima tentativo automatico via ADB
        val autoVin = withContext(Dispatchers.IO) {
            installer.readVehicleVin(host, port, true)
        }
        if (!autoVin.isNullOrBlank()) return autoVin

        // Fallback: dialog con input manuale
        return promptVinManually()
    }

    /**
     * Suspends until the dialog reports a VIN or a cancel; the isActive checks stop a second
     * callback from resuming the continuation twice.
     */
    private suspend fun promptVinManually(): String? = suspendCancellableCoroutine { cont ->
        // Dismiss any previous instance
        val existing = supportFragmentManager.findFragmentByTag(VinDialogFragment.TAG)
        // An older dialog's callback would resume an earlier continuation, so only the new one is
        // left showing.
        if (existing is VinDialogFragment) {
            existing.dismissAllowingStateLoss()
        }

        val dialog = VinDialogFragment.newInstance()
        dialog.callback = object : VinDialogFragment.Callback {
            override fun onVinConfirmed(vin: String) {
                if (cont.isActive) cont.resume(vin)
            }
            override fun onVinCancelled() {
                if (cont.isActive) cont.resume(null)
            }
        }
        dialog.show(supportFragmentManager, VinDialogFragment.TAG)

        // If the coroutine is cancelled, for example when lifecycleScope ends, the dialog is
        // dismissed so it does not outlive the wait.
        cont.invokeOnCancellation {
            val fragment = supportFragmentManager.findFragmentByTag(VinDialogFragment.TAG)
            if (fragment is VinDialogFragment) {
                fragment.dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Uninstall runs only after the positive button; the negative button just closes the dialog.
     */
    private fun confirmUninstall() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dialog_uninstall_title)
            .setMessage(R.string.dialog_uninstall_message)
            .setNegativeButton(R.string.dialog_uninstall_cancel, null)
            .setPositiveButton(R.string.dialog_uninstall_confirm) { _, _ -> runUninstall() }
            .show()
    }

    private fun runUninstall() {
        val host = binding.hostInput.text?.toString()?.trim().orEmpty()
        val port = binding.portInput.text?.toString()?.trim().orEmpty().ifBlank { "5555" }

        if (host.isEmpty()) {
            Toast.makeText(this, R.string.error_host_required, Toast.LENGTH_SHORT).show()
            runDiscover()
            return
        }

        // Unlike install, uninstall needs no session and no separate connect step.
        lifecycleScope.launch {
            setBusy(true, getString(R.string.status_uninstalling))
            val error = withContext(Dispatchers.IO) {
                // The connected fields are set only on success and left untouched on failure.
                val err = installer.uninstallStore(host, port)
                if (err == null) {
                    connectedHost = host
                    connectedPort = port
                }
                err
            }
            setBusy(false, error ?: getString(R.string.status_uninstall_success))
            if (error != null) {
                Toast.makeText(this@InstallActivity, error, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@InstallActivity, getString(R.string.status_uninstall_done), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showLoginDialog() {
        // A login dialog already showing is reused; pendingInstallAfterLogin stays set, so its
        // success still starts the install.
        if (supportFragmentManager.findFragmentByTag(LoginDialogFragment.TAG) is LoginDialogFragment) {
            return
        }
        val dialog = LoginDialogFragment.newInstance()
        dialog.callback = this
        dialog.show(supportFragmentManager, LoginDialogFragment.TAG)
    }

    /**
     * Safe to call from any thread because all work is posted to the UI thread; a newline goes
     * only between entries, never before the first.
     */
    fun appendLog(line: String) {
        runOnUiThread {
            if (logLines.isNotEmpty()) logLines.append('\n')
            logLines.append(line)
            binding.logText.text = logLines.toString()
            // Scrolling is posted so it runs after the text view has been laid out with the new
            // text.
            binding.logScroll.post { binding.logScroll.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /**
     * All four action buttons are toggled together and the status is always replaced; the logout
     * button is left enabled throughout.
     */
    private fun setBusy(busy: Boolean, status: String) {
        binding.statusText.text = status
        binding.scanButton.isEnabled = !busy
        binding.connectButton.isEnabled = !busy
        binding.installButton.isEnabled = !busy
        binding.uninstallButton.isEnabled = !busy
    }
}
