/*
 * Wraps the activity_main layout, a LinearLayout root holding one WebView, and exposes that
 * WebView as a field. Both inflate overloads inflate the layout and pass its root to bind, which
 * throws at once if the WebView is absent.
 */
package site.cymetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import site.cymetor.R;

public final class ActivityMainBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final WebView webview;

    private ActivityMainBinding(LinearLayout rootView, WebView webview) {
        this.rootView = rootView;
        this.webview = webview;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent true, parent must be non-null, since addView is called on it; a null
     * parent with false is allowed, and then no layout params are taken from a parent.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        WebView webview = (WebView) ViewBindings.findChildViewById(rootView, R.id.webview);
        if (webview == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.webview)));
        }
        // Throws ClassCastException if the root is not a LinearLayout.
        return new ActivityMainBinding((LinearLayout) rootView, webview);
    }
}
