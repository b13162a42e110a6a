/*
 * Inflates the install screen's layout and looks up its LinearLayout root and ten child views by
 * id, exposing them as public fields for the activity. Both inflate overloads inflate without
 * attaching and hand the root to bind. bind checks each id in a fixed order, then either calls the
 * private constructor with every view or throws for the first id it cannot find.
 */
package store.stefano.lynkinstaller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import store.stefano.lynkinstaller.R;

/**
 * Holds the views of R.layout.activity_install. Every field is non-null because bind() only builds an
 * instance once all of them are found.
 */
public final class ActivityInstallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton connectButton;

  @NonNull
  public final TextInputEditText hostInput;

  @NonNull
  public final MaterialButton installButton;

  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final TextView logText;

  @NonNull
  public final MaterialButton logoutButton;

  @NonNull
  public final TextInputEditText portInput;

  @NonNull
  public final MaterialButton scanButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialButton uninstallButton;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private ActivityInstallBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton connectButton, @NonNull TextInputEditText hostInput, @NonNull MaterialButton installButton, @NonNull ScrollView logScroll, @NonNull TextView logText, @NonNull MaterialButton logoutButton, @NonNull TextInputEditText portInput, @NonNull MaterialButton scanButton, @NonNull TextView statusText, @NonNull MaterialButton uninstallButton) {
    this.rootView = rootView;
    this.connectButton = connectButton;
    this.hostInput = hostInput;
    this.installButton = installButton;
    this.logScroll = logScroll;
    this.logText = logText;
    this.logoutButton = logoutButton;
    this.portInput = portInput;
    this.scanButton = scanButton;
    this.statusText = statusText;
    this.uninstallButton = uninstallButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The same view that was passed to bind.
    return rootView;
  }

  @NonNull
  public static ActivityInstallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInstallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached even when attachToParent is true, so the View handed to bind is the
    // layout's own root rather than parent.
    View root = inflater.inflate(R.layout.activity_install, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInstallBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a failed lookup it names the first missing view.
    int id;
    // Each break leaves this labelled block and skips the return, falling through to the throw
    // below; lookups run in field order and stop at the first miss.
    missingId: {
      id = R.id.connect_button;
      // findChildViewById searches the root's descendants for the id and yields null when there is
      // none.
      MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.host_input;
      TextInputEditText hostInput = ViewBindings.findChildViewById(rootView, id);
      if (hostInput == null) {
        break missingId;
      }

      id = R.id.install_button;
      MaterialButton installButton = ViewBindings.findChildViewById(rootView, id);
      if (installButton == null) {
        break missingId;
      }

      id = R.id.log_scroll;
      ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }

      id = R.id.log_text;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.logout_button;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.port_input;
      TextInputEditText portInput = ViewBindings.findChildViewById(rootView, id);
      if (portInput == null) {
        break missingId;
      }

      id = R.id.scan_button;
      MaterialButton scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.uninstall_button;
      MaterialButton uninstallButton = ViewBindings.findChildViewById(rootView, id);
      if (uninstallButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityInstallBinding((LinearLayout) rootView, connectButton, hostInput, installButton, logScroll, logText, logoutButton, portInput, scanButton, statusText, uninstallButton);
    }
    // getResourceName gives the full package:type/name form of the id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
