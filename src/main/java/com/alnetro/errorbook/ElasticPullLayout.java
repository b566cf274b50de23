package com.alnetro.errorbook;

import static com.alnetro.errorbook.MainActivity.MATCH;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Lets a scrolling child be pulled down past its top with rubber-band damping, and can start a
 * refresh. dispatchTouchEvent runs the gesture: ACTION_DOWN decides whether a pull is possible,
 * ACTION_MOVE takes the gesture once the finger passes the slop downward, and release either
 * springs back to zero or holds at refreshOffset. The child and the indicator move only through
 * position(). The offset and refreshing fields are shared with PullIndicator, which reads them to
 * draw its ticks.
 */
final class ElasticPullLayout extends FrameLayout {
    /**
     * Returns whether a refresh actually began; false makes the content spring back to zero.
     */
    interface Refresh { boolean start(); }

    private final View scroll;
    private final PullIndicator indicator;
    private final Refresh refresh;
    private final int slop;
    private final int resistance;
    /**
     * Both the pull distance needed to refresh and the offset held while refreshing.
     */
    private final int refreshOffset;
    private float downY, downX;
    private float offset;
    private boolean dragging;
    /**
     * True while a gesture that began at the child's top could still become a pull.
     */
    private boolean watching;
    private boolean refreshing;
    private ValueAnimator settle;

    ElasticPullLayout(MainActivity activity, View scroll, Refresh refresh) {
        super(activity);
        this.scroll = scroll;
        this.refresh = refresh;
        slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        resistance = activity.dp(230);
        refreshOffset = activity.dp(56);
        // With no Refresh there is no indicator, and a pull only springs back.
        indicator = refresh == null ? null : new PullIndicator(activity);
        if (indicator != null) {
            int size = activity.dp(24);
            addView(indicator, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        // The platform overscroll effect is turned off so it does not compete with the elastic
        // pull.
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        addView(scroll, new LayoutParams(MATCH, MATCH));
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                watching = !refreshing && !scroll.canScrollVertically(-1);
                if (!refreshing) {
                    // A new touch stops any settle animation and snaps to zero, except while
                    // refreshing, when the held offset stays.
                    if (settle != null) settle.cancel();
                    position(0f);
                }
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float pull = event.getY() - downY;
                float horizontal = Math.abs(event.getX() - downX);
                if (watching && !dragging) {
                    // The pull is abandoned for an upward move past the slop, a mostly horizontal
                    // move past the slop, or a child that is no longer at its top.
                    if (pull < -slop || (horizontal > slop && horizontal >= pull)
                            || scroll.canScrollVertically(-1)) {
                        watching = false;
                    } else if (pull > slop) {
                        // Take over the gesture: children get a cancel before the pull starts.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        dragging = true;
                    }
                }
                if (dragging) {
                    // Rubber-band damping that approaches the resistance distance asymptotically.
                    float linear = Math.max(0f, pull - slop) * 0.55f;
                    // Working in dp, 100 beyond the slop gives linear 55 and an offset of
                    // 230*55/285, about 44. The 56 threshold needs linear of about 74, so about
                    // 135 beyond the slop.
                    position(resistance * linear / (resistance + linear));
                    return true;
                }
                return super.dispatchTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger ends the drag like a release, but only ACTION_UP can start a
            // refresh.
            case MotionEvent.ACTION_POINTER_DOWN:
                watching = false;
                if (dragging) {
                    dragging = false;
                    // Short-circuit order means refresh.start() is called only on a qualifying
                    // release.
                    boolean start = event.getActionMasked() == MotionEvent.ACTION_UP
                            && refresh != null
                            && offset >= refreshOffset
                            && refresh.start();
                    refreshing = start;
                    animateTo(start ? refreshOffset : 0f);
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    float pullOffset() { return offset; }

    /**
     * Jumps to the given offset and then animates to zero. The refreshing flag is left as it is.
     */
    void returnFrom(float value) {
        position(value);
        animateTo(0f);
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the animator so it does not keep moving a detached view.
        if (settle != null) settle.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Claims touches no child handled, so the gesture's later events still pass through
     * dispatchTouchEvent here.
     */
    @Override public boolean onTouchEvent(MotionEvent event) { return true; }

    private void animateTo(final float end) {
        if (settle != null) settle.cancel();
        settle = ValueAnimator.ofFloat(offset, end).setDuration(250);
        settle.setInterpolator(new DecelerateInterpolator(1.8f));
        settle.addUpdateListener(animation -> position((Float) animation.getAnimatedValue()));
        settle.start();
    }

    private void position(float value) {
        offset = value;
        scroll.setTranslationY(value);
        if (indicator != null) {
            indicator.setVisibility(value > 0f ? VISIBLE : INVISIBLE);
            // This keeps the indicator centred in the gap above the content; at 56dp with a 24dp
            // indicator it sits 16dp down.
            indicator.setTranslationY((value - indicator.getLayoutParams().height) / 2f);
            indicator.invalidate();
        }
    }

    private final class PullIndicator extends View {
        private static final int TICKS = 12;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int tint;

        PullIndicator(MainActivity activity) {
            super(activity);
            tint = activity.secondary;
            paint.setStrokeWidth(activity.dp(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            setVisibility(INVISIBLE);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // Progress goes from 0 to 1 as the offset reaches refreshOffset.
            float progress = Math.min(1f, offset / refreshOffset);
            // The frame index steps every 80 ms through 0 to 11.
            long frame = (SystemClock.uptimeMillis() / 80L) % TICKS;
            // While pulling, ticks appear in proportion to progress; at half the threshold, 6 of
            // 12 are drawn.
            int active = refreshing ? TICKS : Math.round(TICKS * progress);
            canvas.save();
            canvas.translate(cx, cy);
            for (int tick = 0; tick < TICKS; tick++) {
                if (tick < active) {
                    int alpha;
                    if (refreshing) {
                        // The alpha runs from 65 to 241 and shifts by frame, so the brightness
                        // pattern rotates.
                        alpha = 65 + (int) (((tick + frame) % TICKS) * 16f);
                    } else {
                        alpha = Math.round(220f * progress);
                    }
                    paint.setColor(MainActivity.alpha(tint, alpha));
                    canvas.drawLine(0f, -cx * 0.5f, 0f, -cx * 0.84f, paint);
                }
                canvas.rotate(360f / TICKS);
            }
            canvas.restore();
            // Redraws every frame only while refreshing, so the spin stops once refreshing is
            // false.
            if (refreshing) postInvalidateOnAnimation();
        }
    }
}
