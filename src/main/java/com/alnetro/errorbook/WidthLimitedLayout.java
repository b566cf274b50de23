/*
 * Keeps its one child no wider than a limit: each measure pass rewrites the child's layout width
 * before FrameLayout measures, so the child sits top-centred at the smaller of the space inside
 * the padding and that limit.
 */
package com.alnetro.errorbook;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class WidthLimitedLayout extends FrameLayout {

    /**
     * @param app 应用实例。
     * @param child 子内容。
     * @param maxDp 最大宽度。
     * @param height 子内容的布局高度。
     */
    WidthLimitedLayout(final MainActivity app, final View child,
            final int maxDp, final int height) {
        super(app);
        this.app = app;
        this.maxDp = maxDp;
        addView(child, new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL
        ));
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        final int available = Math.max(0, MeasureSpec.getSize(widthSpec)
            - getPaddingLeft()
            - getPaddingRight());
        final int limit = app.dp(maxDp);
        final ViewGroup.LayoutParams params = getChildAt(0)
            .getLayoutParams();
        // Under UNSPECIFIED the spec size carries no bound, so only the limit applies; otherwise,
        // for example, 1040 px available against a 900 px limit gives 900.
        params.width = MeasureSpec.getMode(widthSpec)
            == MeasureSpec.UNSPECIFIED
                ? limit
                : Math.min(available, limit);
        super.onMeasure(widthSpec, heightSpec);
    }

    private final MainActivity app;
    private final int maxDp;
}
