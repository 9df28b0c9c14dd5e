/*
 * Binds the view_player_settings_mobile layout: a ConstraintLayout root with a barrier, back and
 * close icons, a header text and a RecyclerView list. inflate creates the layout and passes its
 * root to bind. bind looks up the five children in a fixed order, barrier first. If any is missing
 * it throws with that child's resource name; otherwise it builds the binding with final fields.
 */
package site.cymetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import site.cymetor.R;

public final class ViewPlayerSettingsMobileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout Barrier is a virtual helper whose position follows the outer edge of the
   * views it references. It is still a View with an ID, so bind requires it like any other child.
   */
  @NonNull
  public final Barrier barrier1;

  @NonNull
  public final ImageView btnSettingsBack;

  @NonNull
  public final ImageView btnSettingsClose;

  /**
   * Only the RecyclerView reference is bound here; its adapter and layout manager are not set by
   * this class.
   */
  @NonNull
  public final RecyclerView rvSettings;

  @NonNull
  public final TextView tvSettingsHeader;

  private ViewPlayerSettingsMobileBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrier1, @NonNull ImageView btnSettingsBack,
      @NonNull ImageView btnSettingsClose, @NonNull RecyclerView rvSettings,
      @NonNull TextView tvSettingsHeader) {
    this.rootView = rootView;
    this.barrier1 = barrier1;
    this.btnSettingsBack = btnSettingsBack;
    this.btnSettingsClose = btnSettingsClose;
    this.rvSettings = rvSettings;
    this.tvSettingsHeader = tvSettingsHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPlayerSettingsMobileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPlayerSettingsMobileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the root is returned for bind. If attachToParent is true, parent must
    // be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.view_player_settings_mobile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPlayerSettingsMobileBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id first. A break therefore leaves id naming the first missing
    // child, barrier1 before the buttons, the list and the header.
    missingId: {
      id = R.id.barrier1;
      // Returns null if no child carries this ID. A child of another class under the ID throws
      // ClassCastException at this assignment instead.
      Barrier barrier1 = ViewBindings.findChildViewById(rootView, id);
      if (barrier1 == null) {
        break missingId;
      }

      id = R.id.btn_settings_back;
      ImageView btnSettingsBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsBack == null) {
        break missingId;
      }

      id = R.id.btn_settings_close;
      ImageView btnSettingsClose = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsClose == null) {
        break missingId;
      }

      id = R.id.rv_settings;
      RecyclerView rvSettings = ViewBindings.findChildViewById(rootView, id);
      if (rvSettings == null) {
        break missingId;
      }

      id = R.id.tv_settings_header;
      TextView tvSettingsHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsHeader == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if bind is handed a view that is not a
      // ConstraintLayout.
      return new ViewPlayerSettingsMobileBinding((ConstraintLayout) rootView, barrier1,
          btnSettingsBack, btnSettingsClose, rvSettings, tvSettingsHeader);
    }
    // Reached only by a break. The int ID becomes a full resource name, so the message states
    // which child was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
