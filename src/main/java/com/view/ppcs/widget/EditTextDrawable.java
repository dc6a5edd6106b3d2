/*
 * Text field that reports taps on its left or right compound drawable to a DrawableListener while
 * keeping normal editing behavior.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EditTextDrawable extends AppCompatEditText {
    DrawableListener listener;

    public EditTextDrawable(Context context) {
        super(context);
    }

    public EditTextDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public EditTextDrawable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setTextSize with a plain number uses sp, so the size is forced to 14sp on every draw,
        // overriding any size set in the layout.
        setTextSize(14);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final Drawable[] drawables = getCompoundDrawables();
        final Drawable drawableleft = drawables[0]; // 获取左边的图片资源
        final Drawable drawableright = drawables[2]; // 获取右边的图片资源
        if (event.getAction() == event.ACTION_UP) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            if (listener != null) {
                // A drawable's area lies between the plain padding and the total padding, which
                // adds the drawable width and its gap. With width 300, right padding 10 and total
                // right padding 50, a tap at x 270 hits the right drawable.
                boolean isInnerWidthleft = (x > getPaddingLeft())
                        && (x < getTotalPaddingLeft());
                boolean isInnerWidthRight = (x > (getWidth()
                        - getTotalPaddingRight()) && (x < (getWidth() - getPaddingRight())));
                // Left is tested first; taps are detected only on ACTION_UP and only when a
                // listener is set.
                if (drawableleft != null && isInnerWidthleft) {
                    listener.onLeft();
                } else if (drawableright != null && isInnerWidthRight) {
                    listener.onRight();
                }
            }
        }

        // Always delegated, so cursor placement and focus still work after a drawable tap.
        return super.onTouchEvent(event);
    }

    public void setDrawableListener(DrawableListener listener) {
        this.listener = listener;
    }

    public interface DrawableListener {
        public void onLeft();

        public void onRight();
    }
}
