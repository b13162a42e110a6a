/*
 * Shows a bottom sheet where the user types a VIN, then reports the outcome to a host-supplied
 * Callback. newInstance puts an optional starting VIN in the arguments, and onViewCreated copies
 * it into the field unless it is blank. Confirm trims the text, rejects empty input, and runs
 * VinReader.normalize on it. A null result shows the invalid-VIN error. Otherwise onVinConfirmed
 * receives the normalized value and the sheet closes. The view binding exists only between
 * onCreateView and onDestroyView.
 */
package store.stefano.lynkinstaller

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import store.stefano.lynkinstaller.auth.VinReader
import store.stefano.lynkinstaller.databinding.DialogVinBinding

/**
 * VIN input dialog shown as a bottom sheet. The entered VIN is normalized via
 * [VinReader] and handed to [callback].
 */
class VinDialogFragment : BottomSheetDialogFragment() {

    private var _binding: DialogVinBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so use it only while the view
     * exists.
     */
    private val binding get() = _binding!!

    /**
     * A plain property that the arguments do not save, so the host must set it again after
     * recreation. Every call uses a safe call, so a null callback only skips the notification.
     */
    var callback: Callback? = null

    override fun getTheme(): Int = R.style.ThemeOverlay_LynkInstaller_BottomSheet

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Looks up the sheet container when the dialog is shown. If that view is not found, the
        // safe call leaves the default background.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            sheet?.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(), R.color.lynk_card_background
                )
            )
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = DialogVinBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pre-populate the field if an initial VIN was supplied.
        arguments?.getString(ARG_INITIAL_VIN)
            ?.takeIf { it.isNotBlank() }
            ?.let { binding.vinInput.setText(it) }

        binding.vinCancelButton.setOnClickListener {
            callback?.onVinCancelled()
            dismiss()
        }

        binding.vinConfirmButton.setOnClickListener {
            // Input of three spaces trims to "", which triggers the no-VIN error rather than the
            // normalize step.
            val raw = binding.vinInput.text?.toString()?.trim().orEmpty()
            if (raw.isBlank()) {
                showError(getString(R.string.login_error_no_vin))
                return@setOnClickListener
            }
            val normalized = VinReader.normalize(raw)
            if (normalized == null) {
                showError(getString(R.string.login_error_invalid_vin))
                return@setOnClickListener
            }
            // Hides any error left over from an earlier failed attempt.
            binding.vinError.visibility = View.GONE
            callback?.onVinConfirmed(normalized)
            dismiss()
        }
    }

    private fun showError(message: String) {
        binding.vinError.text = message
        binding.vinError.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    interface Callback {
        fun onVinConfirmed(vin: String)
        fun onVinCancelled()
    }

    companion object {
        const val TAG = "VinDialogFragment"
        private const val ARG_INITIAL_VIN = "initial_vin"

        fun newInstance(initialVin: String? = null): VinDialogFragment {
            return VinDialogFragment().apply {
                // A null initialVin is stored as null, and onViewCreated then skips prefilling the
                // field.
                arguments = Bundle().apply { putString(ARG_INITIAL_VIN, initialVin) }
            }
        }
    }
}
