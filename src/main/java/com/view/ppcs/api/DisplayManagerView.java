/*
 * Lays out DisplayView children as a grid, measuring and placing them itself, and tracks which one
 * is current for a decoder thread to draw into. Every touch is intercepted here. A press on a
 * visible cell makes that cell current and notifies the listener, and a mostly horizontal move
 * beyond four times the system touch slop reports a swipe on the current display when the finger
 * lifts. setDisplayNum, setLayout and setExclusive set the count, the columns and whether only the
 * current display fills the area.
 */
package com.view.ppcs.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.microembed.displaymodule.DisplayView;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示区域：按网格放置若干 DisplayView，解码后的画面交给 currentDisplay()
 */
public class DisplayManagerView extends FrameLayout {

    /**
     * 显示区域的触摸回调
     */
    public interface OnDisplayManagerViewListener {
        /**
         * 点中了另一个画面
         */
        void onSelectionChanged(DisplayView currentView, DisplayView oldView);

        /**
         * 在画面上横向滑动
         * @param index 画面的序号
         */
        void onSwipeOnDisplay(DisplayView display, int index);

        /**
         * 手指按下
         */
        void onTouchStart();
    }

    private final List<DisplayView> displays = new ArrayList<DisplayView>();
    private int currentIndex = 0; //当前画面序号
    private volatile DisplayView current; //当前画面，解码线程会读
    private int layout = 1; //每行画面数
    private boolean exclusive; //只显示当前画面并铺满
    private OnDisplayManagerViewListener listener;
    private float downX, downY;
    private final int swipeSlop;

    public DisplayManagerView(Context context) {
        this(context, null);
    }

    public DisplayManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        // Starts with one display, so current is set before any caller reads it.
        setDisplayNum(1);
    }

    public void setOnDisplayManagerViewListener(OnDisplayManagerViewListener listener) {
        this.listener = listener;
    }

    /**
     * @param layout 每行的画面数，1 为单画面
     */
    public void setLayout(int layout) {
        // Values below 1 become 1, so columns() never returns 0 and onMeasure never divides by
        // zero.
        this.layout = Math.max(1, layout);
        requestLayout();
    }

    /**
     * 画面数量，多出的画面被移除
     */
    public void setDisplayNum(int num) {
        num = Math.max(1, num);
        while (displays.size() < num) {
            DisplayView display = new DisplayView(getContext());
            displays.add(display);
            addView(display);
        }
        while (displays.size() > num) {
            // Trims from the end so the kept displays keep their indexes; a current index past the
            // end falls back to 0.
            removeView(displays.remove(displays.size() - 1));
        }
        if (currentIndex >= num) {
            currentIndex = 0;
        }
        current = displays.get(currentIndex);
        updateVisibility();
    }

    /**
     * @param exclusive true 时只显示当前画面并铺满整个区域
     */
    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
        updateVisibility();
    }

    /**
     * 当前画面
     */
    public DisplayView currentDisplay() {
        return current;
    }

    private void updateVisibility() {
        for (int i = 0; i < displays.size(); i++) {
            displays.get(i).setVisibility(!exclusive || i == currentIndex ? View.VISIBLE : View.GONE);
        }
        requestLayout();
    }

    private int columns() {
        // Never more columns than displays: a layout of 3 with 2 displays gives 2 columns.
        return exclusive ? 1 : Math.min(layout, displays.size());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int columns = columns();
        // Ceiling division: 5 displays in 2 columns make 3 rows, and exclusive mode uses a single
        // cell.
        int rows = exclusive ? 1 : (displays.size() + columns - 1) / columns;
        // Integer division may leave a strip unused; for example, 1081 px over 2 columns gives 540
        // px cells and 1 px spare.
        int cellWidth = width / columns;
        int cellHeight = height / rows;
        for (DisplayView display : displays) {
            if (display.getVisibility() != View.GONE) {
                display.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int columns = columns();
        int cell = 0;
        for (DisplayView display : displays) {
            if (display.getVisibility() == View.GONE) {
                continue;
            }
            // Cells follow the count of visible displays, not list indexes, so in exclusive mode
            // the one visible display sits at 0,0 and fills the area.
            int x = (cell % columns) * display.getMeasuredWidth();
            int y = (cell / columns) * display.getMeasuredHeight();
            display.layout(x, y, x + display.getMeasuredWidth(), y + display.getMeasuredHeight());
            cell++;
        }
    }

    //手指下的画面序号，没有时为 -1
    private int indexAt(float x, float y) {
        for (int i = 0; i < displays.size(); i++) {
            DisplayView display = displays.get(i);
            // Only visible displays can be hit, so the old bounds of a gone display are never
            // chosen.
            if (display.getVisibility() == View.VISIBLE
                    && x >= display.getLeft() && x < display.getRight()
                    && y >= display.getTop() && y < display.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch comes here, so the DisplayViews themselves never receive touch events.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                int index = indexAt(downX, downY);
                // A press outside every cell or on the current display keeps the selection;
                // onTouchStart fires either way.
                if (index >= 0 && index != currentIndex) {
                    DisplayView oldView = current;
                    currentIndex = index;
                    current = displays.get(index);
                    if (listener != null) {
                        listener.onSelectionChanged(currentDisplay(), oldView);
                    }
                }
                if (listener != null) {
                    listener.onTouchStart();
                }
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // With a touch slop of 8 px, swipeSlop is 32, so the finger must travel more than
                // 32 px sideways and farther sideways than vertically.
                if (Math.abs(dx) > swipeSlop && Math.abs(dx) > Math.abs(dy) && listener != null) {
                    listener.onSwipeOnDisplay(currentDisplay(), currentIndex);
                }
                return true;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming here.
        return true;
    }
}
