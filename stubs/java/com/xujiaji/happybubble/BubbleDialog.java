// Stand-in for HappyBubble's BubbleDialog: a plain dialog showing its content view next to the clicked view.
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Places a plain untitled dialog, with none of the library's bubble shape or arrow, beside the
 * clicked view: from that view's top-left screen corner it shifts by the measured content size or
 * the view's size, according to the position, then clamps both offsets at zero.
 */
public class BubbleDialog extends Dialog {

    public enum Position {
        LEFT, TOP, RIGHT, BOTTOM
    }

    private View contentView;
    private View clickedView;
    private Position position = Position.BOTTOM;
    private boolean calBar;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public BubbleDialog addContentView(View view) {
        contentView = view;
        setContentView(view);
        return this;
    }

    public BubbleDialog setClickedView(View view) {
        clickedView = view;
        return this;
    }

    public BubbleDialog setPosition(Position position) {
        this.position = position;
        return this;
    }

    /**
     * @param calBar true when the clicked view's screen position includes the status bar, which
     *               is then taken off the dialog's y offset
     */
    public BubbleDialog calBar(boolean calBar) {
        this.calBar = calBar;
        return this;
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (clickedView != null && window != null) {
            int[] location = new int[2];
            clickedView.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            if (calBar) {
                y -= statusBarHeight();
            }
            int width = 0;
            int height = 0;
            if (contentView != null) {
                contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                width = contentView.getMeasuredWidth();
                height = contentView.getMeasuredHeight();
            }
            switch (position) {
                case LEFT:
                    x -= width;
                    break;
                case TOP:
                    y -= height;
                    break;
                case RIGHT:
                    x += clickedView.getWidth();
                    break;
                default:
                    y += clickedView.getHeight();
                    break;
            }
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = Math.max(0, x);
            params.y = Math.max(0, y);
            window.setAttributes(params);
        }
        super.show();
    }

    private int statusBarHeight() {
        int id = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getContext().getResources().getDimensionPixelSize(id) : 0;
    }
}
