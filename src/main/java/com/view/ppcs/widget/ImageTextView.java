/*
 * Text view that shows one left drawable sized in code rather than at the drawable's intrinsic
 * size. The drawable comes from the drawableLeft attribute or from the setters. It gets its bounds
 * in onMeasure and is attached on each draw.
 */
package com.view.ppcs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.view.ppcs.R;
import com.view.ppcs.support.UiUtil;

public class ImageTextView extends AppCompatTextView {

    private Drawable drawableLeft;
    private int scaleHeight;
    private int scaleWidth;
    private Context context;


    /**
     * This constructor skips init, so no drawable or size is read from attributes.
     */
    public ImageTextView(Context context) {
        super(context);
        this.context = context;
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);

    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView);

        // The attribute indexes follow the order in R.styleable.ImageTextView; both sizes
        // default to 20dp.
        drawableLeft = attributes.getDrawable(R.styleable.ImageTextView_drawableLeft);//获取自定义属性和默认值

        scaleWidth = attributes.getDimensionPixelOffset(R.styleable.ImageTextView_drawableWidth, UiUtil.dpToPx(context, 20.0F));
        scaleHeight = attributes.getDimensionPixelOffset(R.styleable.ImageTextView_drawableHeight, UiUtil.dpToPx(context, 20.0F));
        attributes.recycle();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setCompoundDrawables draws the drawable at its existing bounds, which onMeasure sets.
        setCompoundDrawables(drawableLeft, null, null, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Bounds are fixed at 25dp by 25dp on each measure.
        if (drawableLeft != null)
            drawableLeft.setBounds(0, 0, UiUtil.dpToPx(getContext(), 25.0F), UiUtil.dpToPx(getContext(), 25.0F));
    }

    /**
     * A drawable set here gets bounds only at the next onMeasure; invalidate alone redraws without
     * remeasuring.
     */
    public void setDrawableLeft(int resId) {
        drawableLeft = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    public void setDrawableLeft(Drawable drawable) {
        drawableLeft = drawable;
        invalidate();
    }
}
