/*
 * Loads a URL image through Volley and clips what it draws to the largest circle that fits inside
 * its padding. setDefaultImage and setErrorImage store a bitmap and register its sentinel id. When
 * the parent shows a placeholder, setImageResource catches that id and swaps in the stored bitmap.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView drawn as a circle inside its padding. Its default and error images are
 * bitmaps: they stand under two ids of their own that setImageResource turns into the bitmaps.
 */
public class CircularNetworkImageView extends NetworkImageView {
    private static final int DEFAULT_IMAGE_ID = 1;
    private static final int ERROR_IMAGE_ID = 2;
    private final Path circle = new Path();
    private Bitmap defaultImage;
    private Bitmap errorImage;

    public CircularNetworkImageView(Context context) {
        super(context);
        // CENTER_CROP fills the content box, so the circle shows no empty bands.
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setDefaultImage(Bitmap bitmap) {
        defaultImage = bitmap;
        setDefaultImageResId(DEFAULT_IMAGE_ID);
    }

    public void setErrorImage(Bitmap bitmap) {
        errorImage = bitmap;
        setErrorImageResId(ERROR_IMAGE_ID);
    }

    @Override
    public void setImageResource(int resId) {
        if (resId == DEFAULT_IMAGE_ID) {
            setImageBitmap(defaultImage);
        } else if (resId == ERROR_IMAGE_ID) {
            setImageBitmap(errorImage);
        } else {
            super.setImageResource(resId);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        circle.reset();
        // The circle is centred in the padded area, with a radius of half its shorter side: a
        // 100×80 view with padding 10 gives an 80×60 box, centre (50, 40) and radius 30.
        circle.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        // save and restore confine the clip to this draw.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
