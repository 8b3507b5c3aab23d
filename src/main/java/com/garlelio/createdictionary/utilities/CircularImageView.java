/*
 * Draws its image clipped to a circle centred in the view, whose diameter is the view's shorter
 * side. The clip path is rebuilt on each draw, so it follows size changes.
 */
package com.garlelio.createdictionary.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView drawn as a circle: the image is clipped to the largest circle centred in the view.
 */
public class CircularImageView extends AppCompatImageView {
    private final Path mPath = new Path();

    public CircularImageView(Context context) { super(context); }
    public CircularImageView(Context context, AttributeSet attrs) { super(context, attrs); }
    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    protected void onDraw(Canvas canvas) {
        mPath.reset();
        // A 200×100 view gives centre (100, 50) and radius 50, so the left and right quarters of
        // the image are cut off.
        mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        // Restoring drops the clip, so later drawing on the same canvas is not cut to the circle.
        canvas.restore();
    }
}
