/*
 * Shows a bitmap that can be pinched, panned and double-tapped to zoom, optionally under a square
 * crop frame. Touch events feed a ScaleGestureDetector and a GestureDetector, whose listeners
 * change the shared zoom factor and the x/y offset of the image centre from the view centre.
 * constrain then clamps that offset, and onDraw paints the bitmap into imageRect. In crop mode the
 * frame is a centred square of 82% of the shorter view side, and cropped renders exactly that
 * square into a 720×720 bitmap.
 */
package com.alnetro.errorbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class ZoomImage extends View {

    ZoomImage(final MainActivity app, final Bitmap source,
            final boolean crop) {
        super(app);
        bitmap = source;
        original = source;
        this.crop = crop;
        setContentDescription(crop
            ? app.t("profile.avatar.crop.title")
            : app.t("detail.image.viewer.hint"));
        setBackgroundColor(Color.BLACK);
        pinch = new ScaleGestureDetector(app,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(
                    final ScaleGestureDetector detector) {
                    final float previous = zoom;
                    final float next = Math.max(
                        1f,
                        Math.min(6f, previous * detector.getScaleFactor())
                    );
                    // The image centre's offset from the focus point is multiplied by the applied
                    // ratio, so the pixel under the fingers stays put; the ratio comes from the
                    // clamped zoom, so at zoom 6 a further spread gives ratio 1 and no shift.
                    final float ratio = next / previous;
                    x = (x - detector.getFocusX() + getWidth() / 2f) * ratio
                        + detector.getFocusX()
                        - getWidth() / 2f;
                    y = (y - detector.getFocusY() + getHeight() / 2f) * ratio
                        + detector.getFocusY()
                        - getHeight() / 2f;
                    zoom = next;
                    constrain();
                    invalidate();
                    return true;
                }
            });
        gestures = new GestureDetector(app,
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(final MotionEvent event) {
                    // Claiming the down event lets GestureDetector go on to report scrolls and
                    // double taps.
                    return true;
                }

                @Override
                public boolean onDoubleTap(final MotionEvent event) {
                    zoom = zoom > 1f ? 1f : 2.6f;
                    x = y = 0f;
                    invalidate();
                    return true;
                }

                @Override
                public boolean onScroll(final MotionEvent start,
                        final MotionEvent end,
                        final float distanceX,
                        final float distanceY) {
                    // Panning is skipped during a pinch or with several fingers down, leaving
                    // movement to the scale listener.
                    if (pinch.isInProgress()
                            || end.getPointerCount() > 1) {
                        return false;
                    }
                    x -= distanceX;
                    y -= distanceY;
                    constrain();
                    invalidate();
                    return true;
                }
            });
    }

    void setZoom(final float value) {
        zoom = value;
        constrain();
        invalidate();
    }

    void rotateLeft() {
        final Matrix matrix = new Matrix();
        matrix.setRotate(-90f);
        // Rotates the current bitmap by -90 degrees into a new bitmap, swapping width and height,
        // so the offset is clamped again.
        bitmap = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.getWidth(),
            bitmap.getHeight(),
            matrix,
            true
        );
        constrain();
        invalidate();
    }

    void reset() {
        bitmap = original;
        zoom = 1f;
        x = y = 0f;
        invalidate();
    }

    Bitmap cropped() {
        final Bitmap output = Bitmap.createBitmap(
            720,
            720,
            Bitmap.Config.ARGB_8888
        );
        final Canvas canvas = new Canvas(output);
        final float crop = cropSize();
        // A zero size means the view has no width or height yet, so there is no square to map.
        if (crop <= 0) {
            throw new IllegalStateException(
                "\u56fe\u7247\u5c1a\u672a\u51c6\u5907\u597d"
            );
        }
        // For example, a 1000×1400 view gives crop 820, scale about 0.878, and a shift of -90 and
        // -290, putting the square's top-left corner at the output origin.
        final float outputScale = 720f / crop;
        canvas.scale(outputScale, outputScale);
        canvas.translate(-(getWidth() - crop) / 2f,
            -(getHeight() - crop) / 2f);
        canvas.drawBitmap(bitmap, null, imageRect(), paint);
        return output;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(
            final int width, final int height,
            final int oldWidth, final int oldHeight) {
        // Both scale and cropSize depend on the view size, so the offset is clamped again after a
        // resize.
        constrain();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawBitmap(bitmap, null, imageRect(), paint);
        if (!crop) {
            return;
        }
        final float size = cropSize();
        final float left = (getWidth() - size) / 2f;
        final float top = (getHeight() - size) / 2f;
        paint.setColor(0xA6000000);
        // Bands above and below span the full width; the side strips fill only between them, so no
        // area is darkened twice.
        canvas.drawRect(0, 0, getWidth(), top, paint);
        canvas.drawRect(0, top + size, getWidth(), getHeight(), paint);
        canvas.drawRect(0, top, left, top + size, paint);
        canvas.drawRect(left + size, top, getWidth(),
            top + size, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, top, left + size, top + size, paint);
        // The style goes back to FILL so the next frame's shading rectangles are filled, not
        // outlined.
        paint.setStyle(Paint.Style.FILL);
    }

    private float scale() {
        // At zoom 1 the shorter bitmap side matches the crop square; for example, a 2000×1000
        // bitmap with an 820 crop scales by 0.82 to 1640×820.
        if (crop) {
            return cropSize() / Math.min(bitmap.getWidth(),
                bitmap.getHeight()) * zoom;
        }
        return Math.min(getWidth() / (float) bitmap.getWidth(),
            getHeight() / (float) bitmap.getHeight()) * zoom;
    }

    private float cropSize() {
        return Math.min(getWidth(), getHeight()) * .82f;
    }

    private RectF imageRect() {
        final float width = bitmap.getWidth() * scale();
        final float height = bitmap.getHeight() * scale();
        final float cx = getWidth() / 2f + x;
        final float cy = getHeight() / 2f + y;
        return new RectF(
            cx - width / 2f,
            cy - height / 2f,
            cx + width / 2f,
            cy + height / 2f
        );
    }

    private void constrain() {
        // The centre may move only until an image edge meets the crop square or view edge; a
        // smaller image gets 0 and stays centred, and a 1640-wide image against an 820 crop allows
        // x within ±410.
        final float maxX = Math.max(0f,
            crop
                ? (bitmap.getWidth() * scale() - cropSize()) / 2f
                : (bitmap.getWidth() * scale() - getWidth()) / 2f);
        final float maxY = Math.max(0f,
            crop
                ? (bitmap.getHeight() * scale() - cropSize()) / 2f
                : (bitmap.getHeight() * scale() - getHeight()) / 2f);
        x = Math.max(-maxX, Math.min(maxX, x));
        y = Math.max(-maxY, Math.min(maxY, y));
    }

    private final boolean crop;
    private final ScaleGestureDetector pinch;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
        | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap original;
    private Bitmap bitmap;
    /**
     * zoom multiplies the base scale; x and y are the image centre's pixel offset from the view
     * centre.
     */
    private float zoom = 1f;
    private float x;
    private float y;
}
