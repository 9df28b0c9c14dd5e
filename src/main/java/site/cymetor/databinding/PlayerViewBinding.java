/*
 * Binds the player_view layout, a ConstraintLayout root holding a custom player view and a custom
 * settings view. bind finds both by ID and throws with the resource name of the first one missing.
 * inflate creates the layout and then delegates to bind.
 */
package site.cymetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import site.cymetor.PlayerSettingsMobileView;
import site.cymetor.R;
import site.cymetor.ui.PlayerMobileView;

public final class PlayerViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PlayerMobileView pvPlayer;

  @NonNull
  public final PlayerSettingsMobileView settings;

  private PlayerViewBinding(@NonNull ConstraintLayout rootView, @NonNull PlayerMobileView pvPlayer,
      @NonNull PlayerSettingsMobileView settings) {
    this.rootView = rootView;
    this.pvPlayer = pvPlayer;
    this.settings = settings;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the root is returned. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.player_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerViewBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup so that, after a break, it holds the ID of the view that
    // was not found.
    missingId: {
      id = R.id.pv_player;
      // The declared custom type drives the generic cast, so a different class under this ID
      // throws ClassCastException here rather than returning null.
      PlayerMobileView pvPlayer = ViewBindings.findChildViewById(rootView, id);
      if (pvPlayer == null) {
        break missingId;
      }

      id = R.id.settings;
      PlayerSettingsMobileView settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout; both children have
      // already been found by then.
      return new PlayerViewBinding((ConstraintLayout) rootView, pvPlayer, settings);
    }
    // Turns the int ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
