/*
 * A ShapeDrawable with an oval shape fills its bounds with the given colour, and draw then paints
 * the letter in white on top, sized and centred from the bounds at each draw. The Builder only
 * carries the intrinsic size, which is copied into the drawable when buildRound runs.
 */
package com.torderio.android.core.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/** A round drawable of one colour with a letter in its middle; made through {@link #builder()}. */
public class LetterAvatarBuilder extends ShapeDrawable {
    private final String letter;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int width;
    private final int height;

    private LetterAvatarBuilder(Builder builder, String letter, int color) {
        super(new OvalShape());
        this.letter = letter;
        this.width = builder.width;
        this.height = builder.height;
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // The letter is half the shorter side: bounds of 96 px give text of 48 px.
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        // ascent is negative and descent positive, so subtracting half their sum puts the middle
        // of the glyphs on the centre line: with ascent -44 and descent 12 at centreY 48, the
        // baseline is 64.
        float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(letter, bounds.centerX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1, the builder's default, is the Drawable convention for having no intrinsic size.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /** The size is set between beginConfig() and endConfig(); buildRound makes the drawable. */
    public static class Builder {
        private int width = -1;
        private int height = -1;

        /**
         * beginConfig and endConfig return the builder unchanged; they only frame the chain.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public LetterAvatarBuilder buildRound(String letter, int color) {
            return new LetterAvatarBuilder(this, letter, color);
        }
    }
}
