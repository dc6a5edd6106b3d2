package com.view.ppcs.fragment.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;
import com.view.ppcs.api.InterfaceManager.ICmdResponse;
import com.view.ppcs.support.UiUtil;

/**
 * Base for the main screen's tab fragments. The title bar helpers mirror BaseActivity's, but look
 * up the views in the fragment's root view. Command responses are ignored unless a subclass
 * overrides onCmdResponseToUI.
 */
public class BaseFragment extends Fragment implements ICmdResponse {

    /**
     * view must be the fragment's root holding R.id.title, or findViewById returns null and this
     * throws.
     */
    public void setTitle(String text, View view) {
        ((TextView) view.findViewById(R.id.title)).setText(text);
    }

    /**
     * Gives the top bar line the same colour BaseActivity.setTopLineColor uses.
     */
    public void initTitleBar(View view) {
        ImageView lineImageView = (ImageView) view.findViewById(R.id.top_bar_line);
        // getResources throws IllegalStateException while the fragment is not attached, so call
        // this only after it is.
        lineImageView.setBackgroundColor(getResources().getColor(R.color.line_color));
    }

    /**
     * Shows the title bar's right image as a button; colorEnable is its tint when not pressed.
     */
    public void setRightButton(View view, int resId, View.OnClickListener listener, int colorEnable) {
        ImageView imageView = (ImageView) view.findViewById(R.id.right_image);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(listener);
        UiUtil.setTintColors(imageView, getResources().getColor(R.color.line_color), colorEnable);
        imageView.setImageResource(resId);
    }

    public void showToast(Context context, String text) {
        UiUtil.showToast(context, text);
    }

    /**
     * A message the user has to acknowledge with OK.
     */
    public void showTip(Context context, String text) {
        // The OK button has no listener; it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(R.string.global_ok, null)
                .show();
    }

    /**
     * Empty, so tabs that ignore command responses need no override.
     */
    @Override
    public void onCmdResponseToUI(String did, String result) {
    }
}
