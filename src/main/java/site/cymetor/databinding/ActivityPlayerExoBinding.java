/*
 * Binds the activity_player_exo layout, a FrameLayout root holding the btnQuality Button, the
 * playerTitle TextView, a media3 PlayerView and the posterView ImageView, to public fields.
 * inflate creates the view tree and hands its root to bind; bind resolves the four children in
 * fixed order and either returns a fully populated binding or throws, so no field is null on a
 * returned instance.
 */
package site.cymetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import site.cymetor.R;

public final class ActivityPlayerExoBinding implements ViewBinding {
    public final Button btnQuality;
    public final TextView playerTitle;
    public final PlayerView playerView;
    public final ImageView posterView;
    private final FrameLayout rootView;

    private ActivityPlayerExoBinding(FrameLayout rootView, Button btnQuality, TextView playerTitle, PlayerView playerView, ImageView posterView) {
        this.rootView = rootView;
        this.btnQuality = btnQuality;
        this.playerTitle = playerTitle;
        this.playerView = playerView;
        this.posterView = posterView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivityPlayerExoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityPlayerExoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflated root as the return value; when attachToParent is true
        // the root is added to parent afterwards, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_player_exo, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityPlayerExoBinding bind(View rootView) {
        // Lookups run in field order and stop at the first miss; id is updated before each one, so
        // a layout lacking both playerView and posterView reports playerView.
        int id = R.id.btnQuality;
        Button btnQuality = (Button) ViewBindings.findChildViewById(rootView, R.id.btnQuality);
        if (btnQuality != null) {
            id = R.id.playerTitle;
            TextView playerTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.playerTitle);
            if (playerTitle != null) {
                id = R.id.playerView;
                PlayerView playerView = (PlayerView) ViewBindings.findChildViewById(rootView, R.id.playerView);
                if (playerView != null) {
                    id = R.id.posterView;
                    ImageView posterView = (ImageView) ViewBindings.findChildViewById(rootView, R.id.posterView);
                    if (posterView != null) {
                        // rootView must be a FrameLayout or this cast throws.
                        return new ActivityPlayerExoBinding((FrameLayout) rootView, btnQuality, playerTitle, playerView, posterView);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
