/*
 * Base of every screen. MainActivity shows a screen by calling view() and placing the result in
 * its page frame, then enter(); leave() runs when another screen replaces it. page() builds the
 * titled shell with a toolbar whose leading slot holds the back button and whose trailing slot
 * takes toolbarAction and toolbarIcon views; the toolbar helpers apply to the shell built last.
 */
package com.alnetro.errorbook;

import static com.alnetro.errorbook.MainActivity.MATCH;
import static com.alnetro.errorbook.MainActivity.WRAP;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

abstract class Screen {
    final MainActivity app;
    /** The toolbar parts of the shell built by the last page() call. */
    private LinearLayout toolbar;
    private FrameLayout leading;
    private LinearLayout trailing;
    private TextView title;
    private ImageView backIcon;
    /** Set by darkToolbar, so icons added afterwards are white too. */
    private boolean dark;

    Screen(MainActivity app) { this.app = app; }

    abstract View view();
    void enter() {}
    void leave() {}
    /** Immersive screens get a black background and light system bar icons. */
    boolean immersive() { return false; }
    boolean hidesStatusBar() { return false; }
    /** Returning true consumes the back press. */
    boolean back() { return false; }
    /** Widest the page content may grow, in dp. */
    int pageMaxWidthDp() { return 640; }

    boolean active() { return app.active(this); }
    /** Rebuilds the page, only while this screen is the one on display. */
    void redraw() { if (active()) app.render(); }
    String t(String key, Object... arguments) { return app.t(key, arguments); }

    /** A vertical page body padded by the given dp on every side. */
    LinearLayout content(int padding) {
        LinearLayout body = app.column();
        app.pad(body, padding, padding);
        return body;
    }

    /** The titled shell: a toolbar, with a back button when back is true, above the body. */
    View page(String heading, boolean back, View body) {
        LinearLayout shell = app.column();
        FrameLayout bar = new FrameLayout(app);
        bar.setMinimumHeight(app.dp(52));
        title = app.text(heading, 17, app.ink, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        bar.addView(title, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER));
        leading = new FrameLayout(app);
        bar.addView(leading, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.START | Gravity.CENTER_VERTICAL));
        trailing = new LinearLayout(app);
        trailing.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(trailing, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.END | Gravity.CENTER_VERTICAL));
        bar.setPadding(app.dp(8), 0, app.dp(8), 0);
        backIcon = null;
        dark = false;
        if (back) {
            backIcon = app.icon(R.drawable.ic_back, app.accent);
            backIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            backIcon.setContentDescription(t("common.close"));
            backIcon.setBackground(app.rounded(app.surface, 100));
            app.pad(backIcon, 11, 11);
            backIcon.setOnClickListener(view -> app.navigateBack());
            leading.addView(backIcon, new FrameLayout.LayoutParams(app.dp(44), app.dp(44)));
        }
        toolbar = new LinearLayout(app);
        toolbar.addView(bar, new LinearLayout.LayoutParams(MATCH, WRAP));
        shell.addView(toolbar, new LinearLayout.LayoutParams(MATCH, WRAP));
        shell.addView(new WidthLimitedLayout(app, body, pageMaxWidthDp(), MATCH), new LinearLayout.LayoutParams(MATCH, 0, 1));
        return shell;
    }

    /** A text capsule at the end of the toolbar. */
    void toolbarAction(String label, Runnable action) {
        trailing.addView(app.toolbarCapsule(label, false, action));
    }

    /** Replaces the leading slot, the back button included, with a text capsule. */
    void toolbarLeading(String label, Runnable action) {
        leading.removeAllViews();
        backIcon = null;
        leading.addView(app.toolbarCapsule(label, false, action));
    }

    /** An icon button at the end of the toolbar; the returned view can anchor a popup. */
    View toolbarIcon(int icon, String description, Runnable action) {
        ImageView view = app.icon(icon, dark ? Color.WHITE : app.accent);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setContentDescription(description);
        app.pad(view, 11, 11);
        view.setOnClickListener(ignored -> action.run());
        trailing.addView(view, new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
        return view;
    }

    /** Drops the back button's capsule and tints its arrow. */
    void plainBack(int color) {
        if (backIcon == null) return;
        backIcon.setBackground(null);
        backIcon.setColorFilter(color);
    }

    /** White on black, for screens over images. */
    void darkToolbar() {
        dark = true;
        toolbar.setBackgroundColor(Color.BLACK);
        title.setTextColor(Color.WHITE);
        if (backIcon != null) {
            backIcon.setBackground(app.rounded(0x33FFFFFF, 100));
            backIcon.setColorFilter(Color.WHITE);
        }
        for (int index = 0; index < trailing.getChildCount(); index++)
            if (trailing.getChildAt(index) instanceof ImageView icon) icon.setColorFilter(Color.WHITE);
    }

    /** One tappable row: title, value and a chevron; exactly one child is added to parent. */
    void row(LinearLayout parent, String label, String value, Runnable action) {
        row(parent, label, value, view -> action.run());
    }

    /** The same row, whose action receives the row view, for example to anchor a menu. */
    void row(LinearLayout parent, String label, String value, MainActivity.Result<View> action) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(app.dp(58));
        app.pad(row, 20, 10);
        row.addView(app.text(label, 16, app.ink, false), new LinearLayout.LayoutParams(0, WRAP, 1));
        TextView shown = app.text(value, 14, app.secondary, false);
        shown.setMaxLines(2);
        shown.setGravity(Gravity.END);
        row.addView(shown, new LinearLayout.LayoutParams(0, WRAP, 1));
        row.addView(app.text("   \u203a", 16, app.secondary, false));
        row.setOnClickListener(view -> action.accept(view));
        app.add(parent, row, 0);
    }

    /** Runs call off the main thread; failures show as a toast. */
    <T> void request(Callable<T> call, MainActivity.Result<T> result) {
        request(call, result, error -> app.toast(app.message(error)));
    }

    /** Runs call off the main thread and delivers either outcome only while this screen is shown. */
    <T> void request(Callable<T> call, MainActivity.Result<T> result, MainActivity.Result<Exception> failure) {
        app.run(call, value -> { if (active()) result.accept(value); },
                error -> { if (active()) failure.accept(error); });
    }
}
