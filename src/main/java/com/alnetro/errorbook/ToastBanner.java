/*
 * The short message banner: one at a time, placed at the bottom of a host view, lifted by the
 * given offset, and removed after a few seconds.
 */
package com.alnetro.errorbook;

import static com.alnetro.errorbook.MainActivity.WRAP;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

final class ToastBanner {
    private static final long SHOWN_MS = 2_500;
    private final MainActivity app;
    private TextView banner;
    private final Runnable hide = this::clear;

    ToastBanner(MainActivity app) { this.app = app; }

    void show(ViewGroup host, String text, int bottomOffset) {
        clear();
        if (host == null) return;
        banner = app.text(text, 14, Color.WHITE, true);
        banner.setGravity(Gravity.CENTER);
        banner.setBackground(app.rounded(0xE6262626, 14));
        app.pad(banner, 16, 12);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.setMargins(app.dp(24), 0, app.dp(24), bottomOffset + app.dp(24));
        host.addView(banner, params);
        app.handler.postDelayed(hide, SHOWN_MS);
    }

    /** Removes the banner only when it sits in host. */
    void clearFrom(ViewGroup host) {
        if (banner != null && banner.getParent() == host) clear();
    }

    void clear() {
        app.handler.removeCallbacks(hide);
        if (banner != null && banner.getParent() instanceof ViewGroup parent) parent.removeView(banner);
        banner = null;
    }
}
