/*
 * Gates two destinations behind sign-in and shows the signed-in user's first name. On resume and
 * after logout it opens a non-cancelable LoginDialogFragment if the user is not authenticated, or
 * dismisses a leftover one if they are. Both navigation buttons re-check authentication before
 * starting their activity. The activity receives success through LoginDialogFragment.Callback,
 * then loads the first name off the main thread and updates the label.
 */
package store.stefano.lynkinstaller

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.databinding.ActivityModeSelectBinding

class ModeSelectActivity : AppCompatActivity(), LoginDialogFragment.Callback {

    private lateinit var binding: ActivityModeSelectBinding
    /**
     * Created on first use, which happens after onCreate.
     */
    private val auth: AuthManager by lazy { AuthManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityModeSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Sign out first so the label clears and the login sheet opens against the new state.
        binding.logoutButton.setOnClickListener {
            auth.signOut()
            updateUserNameUi()
            showLoginIfNeeded()
        }

        binding.btnVehicleInstaller.setOnClickListener {
            // An unauthenticated tap opens login instead of navigating.
            if (!auth.isAuthenticated()) {
                showLoginIfNeeded()
                return@setOnClickListener
            }
            startActivity(Intent(this, InstallActivity::class.java))
        }

        binding.btnPhoneApps.setOnClickListener {
            if (!auth.isAuthenticated()) {
                showLoginIfNeeded()
                return@setOnClickListener
            }
            startActivity(Intent(this, PhoneAppsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting runs the checks on a later main-thread message, after onResume returns.
        binding.root.post {
            showLoginIfNeeded()
            refreshUserName()
        }
    }

    override fun onLoginSuccess() {
        refreshUserName()
        // refreshUserName loads asynchronously, so the name may still be empty here; the toast
        // then falls back to the generic success text.
        val name = auth.displayFirstName()
        val message = if (!name.isNullOrBlank()) {
            getString(R.string.mode_signed_in_as, name)
        } else {
            getString(R.string.mode_login_success)
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun refreshUserName() {
        // When signed out, the label is hidden at once without starting a load.
        if (!auth.isAuthenticated()) {
            updateUserNameUi()
            return
        }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { auth.ensureFirstNameLoaded() }
            updateUserNameUi()
        }
    }

    private fun updateUserNameUi() {
        val name = auth.displayFirstName()
        // Signed out or no usable name: hide the label and clear stale text.
        if (!auth.isAuthenticated() || name.isNullOrBlank()) {
            binding.userNameText.isGone = true
            binding.userNameText.text = ""
            return
        }
        binding.userNameText.text = name
        binding.userNameText.isVisible = true
    }

    private fun showLoginIfNeeded() {
        if (isFinishing || isDestroyed) return
        try {
            // This may run after state is saved, so the leftover sheet is dismissed allowing state
            // loss.
            if (auth.isAuthenticated()) {
                (supportFragmentManager.findFragmentByTag(LoginDialogFragment.TAG) as? LoginDialogFragment)
                    ?.dismissAllowingStateLoss()
                return
            }
            updateUserNameUi()
            // Avoids stacking a second sheet when one is already attached.
            if (supportFragmentManager.findFragmentByTag(LoginDialogFragment.TAG) is LoginDialogFragment) {
                return
            }
            LoginDialogFragment.newInstance().apply {
                callback = this@ModeSelectActivity
                // Back or an outside touch cannot close the sheet without signing in.
                isCancelable = false
            }.show(supportFragmentManager, LoginDialogFragment.TAG)
        } catch (e: Exception) {
            // Any failure shows the exception message, or the class name when the message is null.
            Toast.makeText(this, e.message ?: e.javaClass.simpleName, Toast.LENGTH_LONG).show()
        }
    }
}
