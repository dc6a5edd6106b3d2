/*
 * Hides the fullscreen button in both constructors and again in the overridden init, so it is
 * hidden again whenever init runs.
 */
package com.view.ppcs.widget;

import cn.jzvd.JzvdStd;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 自定义 view,隐藏了全屏按钮
 * */
public class JZVideoPlayer extends JzvdStd {

    public JZVideoPlayer(Context context) {
        super(context);
        fullscreenButton.setVisibility(GONE);
    }

    public JZVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        fullscreenButton.setVisibility(GONE);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        fullscreenButton.setVisibility(GONE);
    }
}
