/*
 * Gives typed access to the two WebViews, loading and webview, inside the activity_getsrc layout.
 * Both inflate overloads end in bind, which looks each child up once and stores it, so callers
 * read fields instead of searching the view tree.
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

public final class ActivityGetsrcBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final WebView loading;
    public final WebView webview;

    private ActivityGetsrcBinding(ConstraintLayout rootView, WebView loading, WebView webview) {
        this.rootView = rootView;
        this.loading = loading;
        this.webview = webview;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityGetsrcBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityGetsrcBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the layout root, not the parent, which
        // the lookups and ConstraintLayout cast in bind rely on; attaching is done by hand below.
        View root = inflater.inflate(R.layout.activity_getsrc, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityGetsrcBinding bind(View rootView) {
        // id always names the lookup in progress, so if loading is found but webview is not, the
        // exception names webview.
        int id = R.id.loading;
        WebView loading = (WebView) ViewBindings.findChildViewById(rootView, R.id.loading);
        if (loading != null) {
            id = R.id.webview;
            WebView webview = (WebView) ViewBindings.findChildViewById(rootView, R.id.webview);
            if (webview != null) {
                return new ActivityGetsrcBinding((ConstraintLayout) rootView, loading, webview);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
