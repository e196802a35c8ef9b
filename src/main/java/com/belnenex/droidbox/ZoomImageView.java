package com.belnenex.droidbox;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed and panned with a matrix.
 */
public class ZoomImageView extends ImageView {

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        zoomMatrix.reset();
        fit();
    }

    /** Fits the image into the view, centred. */
    private void fit() {
        int width = getWidth();
        int height = getHeight();
        baseMatrix.reset();
        if (getDrawable() != null && width > 0 && height > 0 && getImageWidth() > 0 && getImageHeight() > 0) {
            float scale = Math.min((float) width / getImageWidth(), (float) height / getImageHeight());
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((width - getImageWidth() * scale) / 2, (height - getImageHeight() * scale) / 2);
        }
        apply();
    }

    private void apply() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(zoomMatrix);
        setImageMatrix(displayMatrix);
    }

    /** The scale the image is shown at: the fitted scale times the zoom. */
    public float getScale() {
        displayMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** The image's own width, before any scale. */
    public int getImageWidth() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicWidth();
    }

    public int getImageHeight() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicHeight();
    }

    public void translate(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        apply();
    }

    /** Shows the image at the scale, from the fitted size up to four times it, about the point. */
    public void zoomTo(float scale, float centerX, float centerY) {
        baseMatrix.getValues(values);
        float fitted = values[Matrix.MSCALE_X];
        float target = Math.max(fitted, Math.min(4 * fitted, scale));
        float factor = target / getScale();
        zoomMatrix.postScale(factor, factor, centerX, centerY);
        apply();
    }

    /** Moves the image back so it fills the view, or sits in its middle where it is smaller. */
    public void center(boolean horizontal, boolean vertical) {
        if (getDrawable() == null) {
            return;
        }
        RectF rect = new RectF(0, 0, getImageWidth(), getImageHeight());
        displayMatrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        if (horizontal) {
            dx = offset(rect.left, rect.right, getWidth());
        }
        if (vertical) {
            dy = offset(rect.top, rect.bottom, getHeight());
        }
        translate(dx, dy);
    }

    private static float offset(float start, float end, int size) {
        float length = end - start;
        if (length < size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
