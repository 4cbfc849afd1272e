/*
 * Stand-in for the RotateLoading view of the library com.victor:lib, which no registry here
 * serves: a plain ring that spins between start() and stop().
 */
package com.victor.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RotateLoading extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private boolean mStarted = false;
    private float mAngle = 0;

    /**
     * Colour and stroke width are fixed here, and attrs only reaches View. The library's view
     * reads its loading_color and loading_width attributes.
     */
    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(0x45, 0x5A, 0x64));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8);
    }

    public void start() {
        mStarted = true;
        invalidate();
    }

    public void stop() {
        mStarted = false;
        invalidate();
    }

    public boolean isStart() {
        return mStarted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mStarted) {
            return;
        }
        mOval.set(8, 8, getWidth() - 8, getHeight() - 8);
        canvas.drawArc(mOval, mAngle, 270, false, mPaint);
        mAngle = (mAngle + 10) % 360;
        postInvalidateOnAnimation();
    }
}
