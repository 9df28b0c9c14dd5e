/*
 * Wraps the activity_player layout, whose ConstraintLayout root holds a single WebView, and keeps
 * that WebView as a field. inflate builds the layout and delegates to bind, and bind is also the
 * entry point when the root view already exists.
 */
package site.cymetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import site.cymetor.R;

public final class ActivityPlayerBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final WebView webview;

    private ActivityPlayerBinding(ConstraintLayout rootView, WebView webview) {
        this.rootView = rootView;
        this.webview = webview;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityPlayerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityPlayerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityPlayerBinding bind(View rootView) {
        // The lookup searches below the root; a null result means the layout has no view with this
        // id, and the exception text then carries the resource name, such as
        // site.cymetor:id/webview.
        WebView webview = (WebView) ViewBindings.findChildViewById(rootView, R.id.webview);
        if (webview == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.webview)));
        }
        return new ActivityPlayerBinding((ConstraintLayout) rootView, webview);
    }
}
