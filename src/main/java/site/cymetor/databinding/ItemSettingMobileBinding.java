/*
 * Binds one row of the item_setting_mobile layout: a ConstraintLayout root with three ImageViews
 * and two TextViews exposed as final fields. inflate(inflater) inflates without a parent, the
 * three-argument form can use a parent for layout params and optionally attach to it, and both
 * feed the root to bind. bind either finds all five children or throws, so an instance never holds
 * a null view.
 */
package site.cymetor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import site.cymetor.R;

public final class ItemSettingMobileBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final ImageView ivSettingEnter;
    public final ImageView ivSettingIcon;
    public final ImageView ivSettingIsSelected;
    public final TextView tvSettingMainText;
    public final TextView tvSettingSubText;

    private ItemSettingMobileBinding(ConstraintLayout rootView, ImageView ivSettingEnter, ImageView ivSettingIcon, ImageView ivSettingIsSelected, TextView tvSettingMainText, TextView tvSettingSubText) {
        this.rootView = rootView;
        this.ivSettingEnter = ivSettingEnter;
        this.ivSettingIcon = ivSettingIcon;
        this.ivSettingIsSelected = ivSettingIsSelected;
        this.tvSettingMainText = tvSettingMainText;
        this.tvSettingSubText = tvSettingSubText;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ItemSettingMobileBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing a parent with attachToParent false gives the root that parent's layout params
     * without adding it; true also adds it, and then parent must be non-null.
     */
    public static ItemSettingMobileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_setting_mobile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemSettingMobileBinding bind(View rootView) {
        // Nested checks run in the order iv_setting_enter, iv_setting_icon,
        // iv_setting_is_selected, tv_setting_main_text, tv_setting_sub_text, and id moves ahead
        // before each lookup; e.g. if the first three are found and tv_setting_main_text is not,
        // id holds tv_setting_main_text and the lookup for tv_setting_sub_text is never made.
        int id = R.id.iv_setting_enter;
        ImageView ivSettingEnter = (ImageView) ViewBindings.findChildViewById(rootView, R.id.iv_setting_enter);
        if (ivSettingEnter != null) {
            id = R.id.iv_setting_icon;
            ImageView ivSettingIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.iv_setting_icon);
            if (ivSettingIcon != null) {
                id = R.id.iv_setting_is_selected;
                ImageView ivSettingIsSelected = (ImageView) ViewBindings.findChildViewById(rootView, R.id.iv_setting_is_selected);
                if (ivSettingIsSelected != null) {
                    id = R.id.tv_setting_main_text;
                    TextView tvSettingMainText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_setting_main_text);
                    if (tvSettingMainText != null) {
                        id = R.id.tv_setting_sub_text;
                        TextView tvSettingSubText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_setting_sub_text);
                        if (tvSettingSubText != null) {
                            return new ItemSettingMobileBinding((ConstraintLayout) rootView, ivSettingEnter, ivSettingIcon, ivSettingIsSelected, tvSettingMainText, tvSettingSubText);
                        }
                    }
                }
            }
        }
        // Reached only on a miss; getResourceName turns the int id into its package:type/entry
        // name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
