/*
 * Shows at most one confirmation or notice dialog at a time over MainActivity, built in code as a
 * rounded scrollable card with a title, an optional message and one or two buttons. The current
 * field tracks the open dialog. show returns without doing anything while a dialog is open or the
 * activity is finishing or destroyed, and dismiss or the dismiss listener clears it. The action
 * button dismisses the dialog before running its callback.
 */
package com.alnetro.errorbook;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 确认浮层 */
final class ConfirmationDialog {
    private final MainActivity app;

    /**
     * Null when no dialog is open; non-null blocks new dialogs.
     */
    private Dialog current;

    ConfirmationDialog(MainActivity activity) {this.app = activity;}
    /**
     * Clears the field before dismissing, so the listener's identity check finds nothing to clear
     * and the dialog counts as closed at once.
     */
    void dismiss() {
        Dialog active = current;
        current = null;
        if (active != null) active.dismiss();
    }
    /**
     * Destructive actions use the error colour for the confirm button.
     */
    void showDestructive(String title, String message, String action, Runnable callback) {show(title, message, action, app.getColor(R.color.error), callback);}
    void show(String title, String message, String action, int color, Runnable callback) {
        show(title, message, app.t("common.cancel"), action, color, callback);
    }
    void showNotice(String title, String message, String action) {
        // Notices have no cancel button, and their action only closes the dialog.
        show(title, message, null, action, app.accent, () -> {}); // 提示主按钮使用强调色
    }

    private void show(String title, String message, String cancel, String action, int color, Runnable callback) {
        // A request made while another dialog is open is dropped, not queued.
        if (current != null || app.isFinishing() || app.isDestroyed()) return;
        Dialog dialog = new Dialog(app);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(title);
        dialog.setCanceledOnTouchOutside(false);
        // Clears the field only if this dialog is still current, so a late dismissal of an older
        // dialog cannot clear a newer one.
        dialog.setOnDismissListener(ignored -> {if (current == dialog) current = null;});
        LinearLayout content = app.column();
        GradientDrawable shape = app.rounded(MainActivity.alpha(app.surface, 246), 34);
        shape.setStroke(app.dp(1), MainActivity.alpha(app.ink, 18));
        app.pad(content, 16, 16);
        TextView heading = app.text(title, 17, app.ink, true); app.pad(heading, 12, 5);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        app.add(content, heading, 0);
        // An empty message omits the body text entirely.
        if (!message.isEmpty()) {
            TextView body = app.text(message, 14, app.getColor(R.color.tab_inactive), false);
            app.pad(body, 12, 3); body.setLineSpacing(app.dp(3), 1); app.add(content, body, 0);
        }
        LinearLayout actions = new LinearLayout(app);
        // The cancel button only dismisses.
        if (cancel != null)
            actions.addView(actionButton(cancel, app.accent, this::dismiss), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        // The gap before the action button is added only when a cancel button sits beside it.
        if (cancel != null) actionLayout.setMarginStart(app.dp(8));
        // Dismissing first lets the callback open another dialog without being blocked by the
        // current check.
        actions.addView(actionButton(action, color, () -> { dismiss(); callback.run(); }), actionLayout);
        app.add(content, actions, 16);
        ScrollView scrollView = new ScrollView(app);
        scrollView.setBackground(shape);
        scrollView.setClipToOutline(true);
        scrollView.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        dialog.setContentView(scrollView);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.2f);
        // Set before show so a second show call made meanwhile is rejected.
        current = dialog;
        dialog.show();
        // 宽度为屏幕的 80%，上限 320dp
        int screenWidth = app.getResources().getConfiguration().screenWidthDp;
        // A 360 dp screen gives 288 dp, while a 480 dp screen gives 384, capped to 320.
        window.setLayout(app.dp(Math.min(320, Math.round(screenWidth * 0.8f))), WRAP_CONTENT);
    }

    /**
     * Each button has a 48 dp minimum height and a ripple tinted with its label colour over a
     * faint pill-shaped background.
     */
    TextView actionButton(String label, int color, Runnable callback) {
        TextView button = app.text(label, 17, color, true);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(app.dp(48)); app.pad(button, 10, 8);
        GradientDrawable plain = app.rounded(MainActivity.alpha(app.ink, 24), 100);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(MainActivity.alpha(color, 32)), plain, null));
        button.setOnClickListener(ignored -> callback.run());
        return button;
    }
}
