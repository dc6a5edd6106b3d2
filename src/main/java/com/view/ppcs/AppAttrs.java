package com.view.ppcs;

/**
 * Attribute arrays read by the app's custom views.
 */
public final class AppAttrs {

    public static final class Styleable {
        /**
         * Indexes: 0 height, 1 width, 2 drawable.
         */
        public static final int[] ImageTextView = R.styleable.ImageTextView;
    }
}
