/*
 * Binds the dialog_vin layout to typed fields. inflate builds the hierarchy and passes its root to
 * bind, which finds four required child views by id. bind either returns a binding holding them or
 * throws a NullPointerException naming the first missing id. Lookups run in a fixed order, so when
 * several views are absent only the earliest in that order is reported.
 */
package store.stefano.lynkinstaller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import store.stefano.lynkinstaller.R;

public final class DialogVinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton vinCancelButton;

  @NonNull
  public final MaterialButton vinConfirmButton;

  @NonNull
  public final TextView vinError;

  @NonNull
  public final TextInputEditText vinInput;

  /**
   * Only bind calls this, after every lookup has succeeded, so no field is ever null.
   */
  private DialogVinBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton vinCancelButton, @NonNull MaterialButton vinConfirmButton,
      @NonNull TextView vinError, @NonNull TextInputEditText vinInput) {
    this.rootView = rootView;
    this.vinCancelButton = vinCancelButton;
    this.vinConfirmButton = vinConfirmButton;
    this.vinError = vinError;
    this.vinInput = vinInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here keeps inflate returning the new root instead of the parent. The addView below
    // attaches the root by hand and requires parent to be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.dialog_vin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVinBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in `id`.
    int id;
    missingId: {
      id = R.id.vin_cancel_button;
      MaterialButton vinCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (vinCancelButton == null) {
        break missingId;
      }

      id = R.id.vin_confirm_button;
      MaterialButton vinConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (vinConfirmButton == null) {
        break missingId;
      }

      id = R.id.vin_error;
      TextView vinError = ViewBindings.findChildViewById(rootView, id);
      if (vinError == null) {
        break missingId;
      }

      id = R.id.vin_input;
      TextInputEditText vinInput = ViewBindings.findChildViewById(rootView, id);
      if (vinInput == null) {
        break missingId;
      }

      // rootView must itself be the LinearLayout root of the layout, or the cast throws
      // ClassCastException.
      return new DialogVinBinding((LinearLayout) rootView, vinCancelButton, vinConfirmButton,
          vinError, vinInput);
    }
    // id still holds the lookup that failed. For example, if vin_confirm_button is absent, the
    // message carries that view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
