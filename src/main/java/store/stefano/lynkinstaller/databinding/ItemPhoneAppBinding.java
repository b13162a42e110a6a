/*
 * Gives typed access to the six child views of one item_phone_app layout instance. inflate creates
 * the hierarchy and hands its root to bind, which resolves each view by id. The binding keeps
 * those references for as long as the caller holds it. Any failed lookup ends binding with a
 * NullPointerException naming the missing id, so a layout that lacks one of the six views cannot
 * produce a binding.
 */
package store.stefano.lynkinstaller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import store.stefano.lynkinstaller.R;

public final class ItemPhoneAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appCategory;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appIconFallback;

  @NonNull
  public final TextView appStatus;

  @NonNull
  public final TextView appTitle;

  @NonNull
  public final MaterialButton installButton;

  private ItemPhoneAppBinding(@NonNull LinearLayout rootView, @NonNull TextView appCategory,
      @NonNull ImageView appIcon, @NonNull TextView appIconFallback, @NonNull TextView appStatus,
      @NonNull TextView appTitle, @NonNull MaterialButton installButton) {
    this.rootView = rootView;
    this.appCategory = appCategory;
    this.appIcon = appIcon;
    this.appIconFallback = appIconFallback;
    this.appStatus = appStatus;
    this.appTitle = appTitle;
    this.installButton = installButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhoneAppBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the root is created detached and without layout
    // parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhoneAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView below so that inflate returns the item root rather than the
    // parent. A parent passed here still shapes the root's layout parameters.
    View root = inflater.inflate(R.layout.item_phone_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhoneAppBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in `id`.
    int id;
    // Views are looked up in a fixed order, from app_category to install_button. If both app_icon
    // and app_title are absent, the break happens at app_icon and only that id is reported.
    missingId: {
      id = R.id.app_category;
      TextView appCategory = ViewBindings.findChildViewById(rootView, id);
      if (appCategory == null) {
        break missingId;
      }

      id = R.id.app_icon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.app_icon_fallback;
      TextView appIconFallback = ViewBindings.findChildViewById(rootView, id);
      if (appIconFallback == null) {
        break missingId;
      }

      id = R.id.app_status;
      TextView appStatus = ViewBindings.findChildViewById(rootView, id);
      if (appStatus == null) {
        break missingId;
      }

      id = R.id.app_title;
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      id = R.id.install_button;
      MaterialButton installButton = ViewBindings.findChildViewById(rootView, id);
      if (installButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a LinearLayout.
      return new ItemPhoneAppBinding((LinearLayout) rootView, appCategory, appIcon, appIconFallback,
          appStatus, appTitle, installButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
