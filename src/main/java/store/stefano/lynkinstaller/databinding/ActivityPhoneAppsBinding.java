/*
 * Inflates the phone-apps layout and looks up its LinearLayout root plus five child views by id:
 * the apps RecyclerView, an empty-state text, a refresh button, a status text and a user-name
 * text. Both inflate overloads inflate unattached and pass the root to bind. bind builds the
 * instance only once every view is found and throws for the first missing one.
 */
package store.stefano.lynkinstaller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import store.stefano.lynkinstaller.R;

/**
 * Holds the views of R.layout.activity_phone_apps. Every field is non-null because bind() only builds an
 * instance once all of them are found.
 */
public final class ActivityPhoneAppsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView appsRecycler;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final MaterialButton refreshButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView userNameText;

  /**
   * Private, so only bind creates instances, after all five lookups succeed.
   */
  private ActivityPhoneAppsBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView appsRecycler, @NonNull TextView emptyText, @NonNull MaterialButton refreshButton, @NonNull TextView statusText, @NonNull TextView userNameText) {
    this.rootView = rootView;
    this.appsRecycler = appsRecycler;
    this.emptyText = emptyText;
    this.refreshButton = refreshButton;
    this.statusText = statusText;
    this.userNameText = userNameText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneAppsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so bind receives the layout's own root even when attaching is
    // requested.
    View root = inflater.inflate(R.layout.activity_phone_apps, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true, or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneAppsBinding bind(@NonNull View rootView) {
    // Tracks the id under lookup so the error below names the view that was missing.
    int id;
    // Each break skips the return and reaches the throw; lookups run in field order and stop at
    // the first miss.
    missingId: {
      id = R.id.apps_recycler;
      RecyclerView appsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (appsRecycler == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.refresh_button;
      MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.user_name_text;
      TextView userNameText = ViewBindings.findChildViewById(rootView, id);
      if (userNameText == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new ActivityPhoneAppsBinding((LinearLayout) rootView, appsRecycler, emptyText, refreshButton, statusText, userNameText);
    }
    // getResourceName gives the id's full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
