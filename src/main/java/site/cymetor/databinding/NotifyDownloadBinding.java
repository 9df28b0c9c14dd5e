/*
 * Binds the notify_download layout, a LinearLayout root with an ImageView and three TextViews, to
 * final fields named after their ids. Both inflate overloads inflate the layout with attachToRoot
 * false and pass the root to bind, which resolves the four children in order and throws on the
 * first one it cannot find, so a returned binding always has every field set.
 */
package site.cymetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import site.cymetor.R;

public final class NotifyDownloadBinding implements ViewBinding {
    public final ImageView notificationIcon;
    public final TextView notificationMessage;
    public final TextView notificationMessageQuality;
    public final TextView notificationTitle;
    private final LinearLayout rootView;

    private NotifyDownloadBinding(LinearLayout rootView, ImageView notificationIcon, TextView notificationMessage, TextView notificationMessageQuality, TextView notificationTitle) {
        this.rootView = rootView;
        this.notificationIcon = notificationIcon;
        this.notificationMessage = notificationMessage;
        this.notificationMessageQuality = notificationMessageQuality;
        this.notificationTitle = notificationTitle;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static NotifyDownloadBinding inflate(LayoutInflater inflater) {
        // Without a parent, no layout params are derived and nothing is attached.
        return inflate(inflater, null, false);
    }

    public static NotifyDownloadBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Keeping attachToRoot false makes inflate return the LinearLayout itself rather than the
        // parent, so bind searches and casts the right view.
        View root = inflater.inflate(R.layout.notify_download, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static NotifyDownloadBinding bind(View rootView) {
        // Lookup order is notification_icon, notification_message, notification_message_quality,
        // notification_title; id is set before each search, so a layout missing only
        // notification_title reaches the throw with id equal to R.id.notification_title.
        int id = R.id.notification_icon;
        ImageView notificationIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.notification_icon);
        if (notificationIcon != null) {
            id = R.id.notification_message;
            TextView notificationMessage = (TextView) ViewBindings.findChildViewById(rootView, R.id.notification_message);
            if (notificationMessage != null) {
                id = R.id.notification_message_quality;
                TextView notificationMessageQuality = (TextView) ViewBindings.findChildViewById(rootView, R.id.notification_message_quality);
                if (notificationMessageQuality != null) {
                    id = R.id.notification_title;
                    TextView notificationTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.notification_title);
                    if (notificationTitle != null) {
                        // The cast requires a LinearLayout root and throws ClassCastException
                        // otherwise.
                        return new NotifyDownloadBinding((LinearLayout) rootView, notificationIcon, notificationMessage, notificationMessageQuality, notificationTitle);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
