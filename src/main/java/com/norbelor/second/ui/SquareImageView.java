/*
 * Image view that makes itself square, using the height that ImageView measured for both sides.
 */
package com.norbelor.second.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measure has to run first, because getMeasuredHeight only holds a value after
        // it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width is replaced by height, so a 120 by 80 measurement becomes 80 by 80.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
    }

}
