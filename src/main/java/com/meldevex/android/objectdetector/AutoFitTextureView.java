/*
 * A TextureView that sizes itself to the largest box with a chosen width:height ratio that fits
 * the sizes offered by its parent. Until both ratio values are nonzero, it takes the full offered
 * size. setAspectRatio stores the ratio and requests a new layout, so onMeasure runs again with
 * it.
 */
package com.meldevex.android.objectdetector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A [TextureView] that can be adjusted to a specified aspect ratio.
 */
public final class AutoFitTextureView extends TextureView {
    /**
     * Zero means no ratio has been set, which makes onMeasure use the full offered size.
     */
    private int ratioWidth;
    private int ratioHeight;

    public AutoFitTextureView(Context context) {
        // Mask 6 sets both bits, so attr becomes null and defStyle becomes 0.
        this(context, null, 0, 6, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attr) {
        // Mask 4 keeps the given attr and sets defStyle to 0.
        this(context, attr, 0, 4, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public final void setAspectRatio(int width, int height) {
        // Zero passes this check and turns the ratio off again.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        } else {
            this.ratioWidth = width;
            this.ratioHeight = height;
            this.requestLayout();
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (this.ratioWidth != 0 && this.ratioHeight != 0) {
            // Example: an offered 1080x1920 with ratio 3:4 gives 3*1920/4 = 1440, which is more
            // than 1080, so the width limits the view and it measures 1080x1440. Integer division
            // truncates any remainder.
            if (width < this.ratioWidth * height / this.ratioHeight) {
                this.setMeasuredDimension(width, this.ratioHeight * width / this.ratioWidth);
            } else {
                this.setMeasuredDimension(this.ratioWidth * height / this.ratioHeight, height);
            }
        } else {
            this.setMeasuredDimension(width, height);
        }

    }

    // Default-argument constructor: set bits in mask pick the default for attr (2) and defStyle (4)
    public AutoFitTextureView(Context context, AttributeSet attr, int defStyle, int mask, Object marker) {
        this(context, (mask & 2) != 0 ? null : attr, (mask & 4) != 0 ? 0 : defStyle);
    }
}
