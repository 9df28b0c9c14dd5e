/*
 * Binds the three required children of the player_settings_view layout, whose root is a
 * LinearLayout, to typed final fields. inflate builds the layout and hands its root to bind. bind
 * looks up each child in turn and throws on the first missing one, naming its resource.
 */
package site.cymetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import site.cymetor.R;

public final class PlayerSettingsViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView serverSubtitle;

  /**
   * Typed as a LinearLayout container, so callers attach click handling through the View API
   * rather than a button class.
   */
  @NonNull
  public final LinearLayout serversButton;

  @NonNull
  public final ImageButton settingsCloseButton;

  private PlayerSettingsViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView serverSubtitle, @NonNull LinearLayout serversButton,
      @NonNull ImageButton settingsCloseButton) {
    this.rootView = rootView;
    this.serverSubtitle = serverSubtitle;
    this.serversButton = serversButton;
    this.settingsCloseButton = settingsCloseButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerSettingsViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerSettingsViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that the root, not the parent, is returned. When attachToParent is
    // true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.player_settings_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerSettingsViewBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so after a break it names the first child that was not
    // found.
    missingId: {
      id = R.id.server_subtitle;
      TextView serverSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (serverSubtitle == null) {
        break missingId;
      }

      id = R.id.servers_button;
      LinearLayout serversButton = ViewBindings.findChildViewById(rootView, id);
      if (serversButton == null) {
        break missingId;
      }

      id = R.id.settings_close_button;
      ImageButton settingsCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsCloseButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is given a root that is not a LinearLayout.
      return new PlayerSettingsViewBinding((LinearLayout) rootView, serverSubtitle, serversButton,
          settingsCloseButton);
    }
    // Converts the int ID to its resource name so the exception message identifies which child was
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
