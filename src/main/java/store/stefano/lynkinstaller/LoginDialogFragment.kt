/*
 * Shows a bottom-sheet login form that signs the user in through AuthManager and reports success
 * to its host. A tap on the login button reads the email and password, hides any earlier error,
 * disables the button and runs signIn on the IO dispatcher, then returns to the main thread. On
 * Success it calls the host's Callback and closes itself; on Error it shows the message inline and
 * as a toast. The view binding exists only between onCreateView and onDestroyView.
 */
package store.stefano.lynkinstaller

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import store.stefano.lynkinstaller.auth.AuthManager
import store.stefano.lynkinstaller.auth.AuthResult
import store.stefano.lynkinstaller.databinding.DialogLoginBinding

/**
 * Login bottom sheet using [AuthManager].
 */
class LoginDialogFragment : BottomSheetDialogFragment() {

    fun interface Callback {
        fun onLoginSuccess()
    }

    /**
     * A plain property that the host sets before showing, so it is not restored if the framework
     * recreates the fragment; while null, success only dismisses.
     */
    var callback: Callback? = null

    private var _binding: DialogLoginBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Created in onViewCreated, so reading it before then throws.
     */
    private lateinit var auth: AuthManager

    override fun getTheme(): Int = R.style.ThemeOverlay_LynkInstaller_BottomSheet

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet container is looked up only when the dialog is shown, and the null-safe call
        // skips the colour if it is not found.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            sheet?.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.lynk_card_background)
            )
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = DialogLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        auth = AuthManager(requireContext())

        binding.loginButton.setOnClickListener {
            // Null text becomes an empty string, so signIn always receives non-null values.
            val email = binding.usernameInput.text?.toString() ?: ""
            val password = binding.passwordInput.text?.toString() ?: ""
            binding.loginError.isGone = true
            // Disabling the button keeps a second tap from starting a parallel sign-in while one
            // is running.
            setLoading(true)
            lifecycleScope.launch {
                // Sign-in runs off the main thread; UI updates continue on the main thread.
                val result = withContext(Dispatchers.IO) { auth.signIn(email, password) }
                // Loading is cleared before branching so both outcomes re-enable the button.
                setLoading(false)
                when (result) {
                    is AuthResult.Success -> {
                        // The host is notified before dismiss.
                        callback?.onLoginSuccess()
                        dismiss()
                    }
                    is AuthResult.Error -> {
                        showError(result.message)
                        Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun showError(message: String?) {
        binding.loginError.text = message
        binding.loginError.isVisible = true
    }

    private fun setLoading(loading: Boolean) {
        binding.loginProgress.isVisible = loading
        binding.loginButton.isEnabled = !loading
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not retained.
        _binding = null
    }

    companion object {
        /**
         * Lets the host find an already attached sheet by tag.
         */
        const val TAG = "LoginDialogFragment"
        fun newInstance() = LoginDialogFragment()
    }
}
