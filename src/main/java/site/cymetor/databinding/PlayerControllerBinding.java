/*
 * Holds typed references to the views of the player_controller layout so callers skip repeated ID
 * lookups. A caller either calls inflate, which builds the layout and passes the new root to bind,
 * or calls bind on a hierarchy already inflated from that layout. bind resolves every required
 * child by ID before it constructs anything, so a binding exists only when all eighteen looked-up
 * children are present. Otherwise it throws, naming the first missing ID. The root itself is cast
 * to ConstraintLayout and stored twice, once privately and once as clExoController.
 */
package site.cymetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import site.cymetor.R;

public final class PlayerControllerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnExoAspectRatio;

  @NonNull
  public final ImageView btnExoBack;

  @NonNull
  public final ImageView btnExoLock;

  @NonNull
  public final ImageView btnExoPictureInPicture;

  @NonNull
  public final ImageView btnExoUnlock;

  @NonNull
  public final ConstraintLayout clExoController;

  @NonNull
  public final ConstraintLayout exoBottomBar;

  @NonNull
  public final View exoControlsBackground;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final ImageView exoFfwd;

  @NonNull
  public final ImageView exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final ImageView exoRew;

  @NonNull
  public final ImageView exoSettings;

  @NonNull
  public final Group gControlsLock;

  @NonNull
  public final TextView tvExoSubtitle;

  @NonNull
  public final TextView tvExoTitle;

  @NonNull
  public final TextView tvTimeSeparator;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   * Each field is final and set once here.
   */
  private PlayerControllerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnExoAspectRatio, @NonNull ImageView btnExoBack,
      @NonNull ImageView btnExoLock, @NonNull ImageView btnExoPictureInPicture,
      @NonNull ImageView btnExoUnlock, @NonNull ConstraintLayout clExoController,
      @NonNull ConstraintLayout exoBottomBar, @NonNull View exoControlsBackground,
      @NonNull TextView exoDuration, @NonNull ImageView exoFfwd, @NonNull ImageView exoPlayPause,
      @NonNull TextView exoPosition, @NonNull DefaultTimeBar exoProgress, @NonNull ImageView exoRew,
      @NonNull ImageView exoSettings, @NonNull Group gControlsLock, @NonNull TextView tvExoSubtitle,
      @NonNull TextView tvExoTitle, @NonNull TextView tvTimeSeparator) {
    this.rootView = rootView;
    this.btnExoAspectRatio = btnExoAspectRatio;
    this.btnExoBack = btnExoBack;
    this.btnExoLock = btnExoLock;
    this.btnExoPictureInPicture = btnExoPictureInPicture;
    this.btnExoUnlock = btnExoUnlock;
    this.clExoController = clExoController;
    this.exoBottomBar = exoBottomBar;
    this.exoControlsBackground = exoControlsBackground;
    this.exoDuration = exoDuration;
    this.exoFfwd = exoFfwd;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoProgress = exoProgress;
    this.exoRew = exoRew;
    this.exoSettings = exoSettings;
    this.gControlsLock = gControlsLock;
    this.tvExoSubtitle = tvExoSubtitle;
    this.tvExoTitle = tvExoTitle;
    this.tvTimeSeparator = tvTimeSeparator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerControllerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has nothing to generate layout params from, so the root's
    // layout_ attributes are not applied until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the inflated root instead of the parent, which
    // bind needs. The parent, if given, still supplies layout params.
    View root = inflater.inflate(R.layout.player_controller, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerControllerBinding bind(@NonNull View rootView) {
    int id;
    // Labelled block: each lookup first stores its ID in id, so a break leaves id holding the
    // first missing view's ID, checked in the order below.
    missingId: {
      id = R.id.btn_exo_aspect_ratio;
      // findChildViewById returns null when no child has the ID. A view of the wrong class instead
      // throws ClassCastException at this typed assignment.
      ImageView btnExoAspectRatio = ViewBindings.findChildViewById(rootView, id);
      if (btnExoAspectRatio == null) {
        break missingId;
      }

      id = R.id.btn_exo_back;
      ImageView btnExoBack = ViewBindings.findChildViewById(rootView, id);
      if (btnExoBack == null) {
        break missingId;
      }

      id = R.id.btn_exo_lock;
      ImageView btnExoLock = ViewBindings.findChildViewById(rootView, id);
      if (btnExoLock == null) {
        break missingId;
      }

      id = R.id.btn_exo_picture_in_picture;
      ImageView btnExoPictureInPicture = ViewBindings.findChildViewById(rootView, id);
      if (btnExoPictureInPicture == null) {
        break missingId;
      }

      id = R.id.btn_exo_unlock;
      ImageView btnExoUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnExoUnlock == null) {
        break missingId;
      }

      // The root stands in for this view, so there is no lookup or null check. The cast throws
      // ClassCastException if the root is not a ConstraintLayout, but only after the five button
      // lookups above succeed.
      ConstraintLayout clExoController = (ConstraintLayout) rootView;

      id = R.id.exo_bottom_bar;
      ConstraintLayout exoBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (exoBottomBar == null) {
        break missingId;
      }

      id = R.id.exo_controls_background;
      View exoControlsBackground = ViewBindings.findChildViewById(rootView, id);
      if (exoControlsBackground == null) {
        break missingId;
      }

      id = R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = R.id.exo_ffwd;
      ImageView exoFfwd = ViewBindings.findChildViewById(rootView, id);
      if (exoFfwd == null) {
        break missingId;
      }

      id = R.id.exo_play_pause;
      ImageView exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_progress;
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.exo_rew;
      ImageView exoRew = ViewBindings.findChildViewById(rootView, id);
      if (exoRew == null) {
        break missingId;
      }

      id = R.id.exo_settings;
      ImageView exoSettings = ViewBindings.findChildViewById(rootView, id);
      if (exoSettings == null) {
        break missingId;
      }

      id = R.id.g_controls_lock;
      Group gControlsLock = ViewBindings.findChildViewById(rootView, id);
      if (gControlsLock == null) {
        break missingId;
      }

      id = R.id.tv_exo_subtitle;
      TextView tvExoSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvExoSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_exo_title;
      TextView tvExoTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvExoTitle == null) {
        break missingId;
      }

      id = R.id.tv_time_separator;
      TextView tvTimeSeparator = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeSeparator == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as clExoController; both are the same object.
      return new PlayerControllerBinding((ConstraintLayout) rootView, btnExoAspectRatio, btnExoBack,
          btnExoLock, btnExoPictureInPicture, btnExoUnlock, clExoController, exoBottomBar,
          exoControlsBackground, exoDuration, exoFfwd, exoPlayPause, exoPosition, exoProgress,
          exoRew, exoSettings, gControlsLock, tvExoSubtitle, tvExoTitle, tvTimeSeparator);
    }
    // Reached only through a break. getResourceName turns the int ID into its full resource name,
    // so a missing exo_rew is reported by the name of R.id.exo_rew rather than by a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
