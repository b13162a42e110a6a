/*
 * Inflates the mode-selection layout and looks up its LinearLayout root and four child views by
 * id: two mode buttons, a logout button and a user-name text. Both inflate overloads inflate
 * unattached and pass the root to bind. bind either builds the instance with every view or throws
 * for the first missing id.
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

import store.stefano.lynkinstaller.R;

/**
 * Holds the views of R.layout.activity_mode_select. Every field is non-null because bind() only builds an
 * instance once all of them are found.
 */
public final class ActivityModeSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPhoneApps;

  @NonNull
  public final MaterialButton btnVehicleInstaller;

  @NonNull
  public final MaterialButton logoutButton;

  @NonNull
  public final TextView userNameText;

  /**
   * Private, so only bind creates instances, after all four lookups succeed.
   */
  private ActivityModeSelectBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnPhoneApps, @NonNull MaterialButton btnVehicleInstaller, @NonNull MaterialButton logoutButton, @NonNull TextView userNameText) {
    this.rootView = rootView;
    this.btnPhoneApps = btnPhoneApps;
    this.btnVehicleInstaller = btnVehicleInstaller;
    this.logoutButton = logoutButton;
    this.userNameText = userNameText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityModeSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityModeSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so bind receives the layout's own root even when the caller asks
    // for attaching.
    View root = inflater.inflate(R.layout.activity_mode_select, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true, or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityModeSelectBinding bind(@NonNull View rootView) {
    // Tracks the id under lookup so the error below names the view that was missing.
    int id;
    // Each break skips the return and reaches the throw; lookups stop at the first missing view.
    missingId: {
      id = R.id.btn_phone_apps;
      MaterialButton btnPhoneApps = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoneApps == null) {
        break missingId;
      }

      id = R.id.btn_vehicle_installer;
      MaterialButton btnVehicleInstaller = ViewBindings.findChildViewById(rootView, id);
      if (btnVehicleInstaller == null) {
        break missingId;
      }

      id = R.id.logout_button;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.user_name_text;
      TextView userNameText = ViewBindings.findChildViewById(rootView, id);
      if (userNameText == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new ActivityModeSelectBinding((LinearLayout) rootView, btnPhoneApps, btnVehicleInstaller, logoutButton, userNameText);
    }
    // getResourceName gives the id's full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
