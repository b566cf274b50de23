/*
 * Builds the upload tab, the upload-queue list and a photo confirmation screen, and routes new
 * photos into app.uploads. Both capture and pick first pass canAdd. Camera shots are decoded and
 * shown in PhotoPreview, which adds the file to the queue only when the user confirms it, while
 * album picks are added directly. Without append, both paths then open QueueScreen; the append
 * paths start from QueueScreen's continue row and leave the user where they are. QueueScreen keeps
 * a map from each displayed job to its progress views so updateProgress can change a row without
 * rebuilding the page.
 */
package com.alnetro.errorbook;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Upload tab: camera capture, album selection, today's count and a link to the upload queue.
 */
final class UploadScreen extends Screen {
    /**
     * Count of entries added today, shown as the badge of the second utility row; it stays 0 until
     * the first refreshCount succeeds.
     */
    private long todayCount;
    /**
     * Set by capture while it decodes a photo taken from this screen; a view built during that
     * time has its camera card disabled.
     */
    private boolean preparing;

	UploadScreen(MainActivity app) { super(app); }

	@Override
	void enter() {
        // Refreshed on every entry so the badge can reflect entries added since the tab was last
        // shown.
        refreshCount();
    }

    /** Loads the number of entries added today; a failed request keeps the previous value. */
    void refreshCount() {
        // The two elements become the start and end filters of the request below.
        String[] range = BookScreen.dateRange(true);
        // Only the total field of the result is read, so both numeric arguments of the request are
        // 1.
        app.run(() -> app.api.page(1, 1, null, null, range[0], range[1]),
                page -> {
                    todayCount = page.optLong("total");
                    // redraw rebuilds the view so the badge picks up the new count.
                    redraw();
                }, ignored -> {
                });
    }

	@Override
	View view() {
        LinearLayout page = content(20);
        page.setPadding(app.dp(20), app.dp(34), app.dp(20), app.dp(32));

        LinearLayout heading = app.column();
        heading.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout headingText = app.column();
        app.add(headingText, app.text(t("upload.apple.title"), 32, app.ink, true), 0);
        TextView subtitle = app.text(t("upload.apple.hint"), 16, app.secondary, false);
        app.add(headingText, subtitle, 8);
        heading.addView(headingText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        app.add(page, heading, 0);

        LinearLayout camera = new LinearLayout(app);
        camera.setGravity(Gravity.CENTER_VERTICAL);
        camera.setMinimumHeight(app.dp(126));
        // While the queue runs, the card takes the secondary color, matching the disabled state
        // set below.
        camera.setBackground(app.rounded(app.uploads.running() ? app.secondary : app.accent, 20));
        app.pad(camera, 20, 14);

        FrameLayout icon = new FrameLayout(app);
        icon.setBackground(app.rounded(0x2EFFFFFF, 16));
        icon.addView(app.icon(R.drawable.ic_camera, Color.WHITE),
                new FrameLayout.LayoutParams(app.dp(28), app.dp(28), Gravity.CENTER));
        camera.addView(icon, new LinearLayout.LayoutParams(app.dp(58), app.dp(58)));

        LinearLayout cameraText = app.column();
        cameraText.setPadding(app.dp(16), 0, 0, 0);
        app.add(cameraText, app.text(t("upload.cameraFirst.camera"), 20, Color.WHITE, true), 0);
        app.add(cameraText, app.text(t("upload.apple.camera.hint"), 14, 0xD9FFFFFF, false), 5);
        camera.addView(cameraText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        camera.addView(app.text("→", 18, Color.WHITE, true));
        camera.setOnClickListener(ignored -> capture(this, false));
        // Disabled while a capture is being decoded or the queue is running; this state is read
        // only when view() runs, so it changes on the next rebuild.
        camera.setEnabled(!preparing && !app.uploads.running());
        app.add(page, camera, 26);

        LinearLayout actions = app.card();
        utility(actions, R.drawable.ic_photos, t("upload.cameraFirst.album"),
                t("upload.apple.album.hint"), null, () -> {
                    // The album row is never disabled, so the running check happens at click time
                    // instead; while the queue runs, a tap does nothing.
                    if (!app.uploads.running()) pick(this, false);
                });
        View divider = new View(app);
        divider.setBackgroundColor(app.separator);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                1);
        // Inset from the start edge so the divider does not run under the row icons.
        dividerParams.setMarginStart(app.dp(68));
        actions.addView(divider, dividerParams);
        // todayCount is boxed to a Long here, so this row always shows a badge, even for 0; the
        // other rows pass null and get none.
        utility(actions, R.drawable.ic_calendar, t("upload.todayAdded.label"),
                t("upload.todayAdded.hint"), todayCount, () -> app.open(new BookScreen(app, false, true)));
        app.add(page, actions, 24);

        // Queue summary while uploads run or some of them have failed.
        if (app.uploads.running() || app.uploads.count(UploadQueue.State.FAILED) > 0) {
            int done = app.uploads.count(UploadQueue.State.FINISHED);
            int total = app.uploads.jobs().size();
            String title = t("upload.queue.title");
            // While running, the status is finished out of total, e.g. 2 of 5; once idle the
            // section only appears because of failures, so it reports finished and failed counts,
            // e.g. 2 and 1.
            String status = app.uploads.running()
                    ? t("upload.queue.running", done, total)
                    : t("upload.queue.done.with.failed", done, app.uploads.count(UploadQueue.State.FAILED));
            TextView label = app.text(title, 13, app.secondary, true);
            label.setPadding(app.dp(4), 0, 0, 0);
            app.add(page, label, 28);
            LinearLayout queue = app.card();
            utility(queue, R.drawable.ic_tray, title, status, null,
                    () -> app.open(new QueueScreen(app)));
            app.add(page, queue, 10);
        }

        // The scrollable page is wrapped in an ElasticPullLayout with a null third argument and
        // placed under the tab title.
        return page(t("tab.upload"), false, new ElasticPullLayout(app, app.scroll(page), null));
	}

    /** One utility row: icon, title with hint, and an optional count badge. */
    private void utility(LinearLayout parent, int iconRes, String title, String hint, Long value,
                         Runnable action) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(app.dp(70));
        app.pad(row, 16, 10);

        FrameLayout icon = new FrameLayout(app);
        icon.setBackground(app.rounded(MainActivity.alpha(app.accent, 31), 10));
        icon.addView(app.icon(iconRes, app.accent), new FrameLayout.LayoutParams(app.dp(20),
                app.dp(20), Gravity.CENTER));
        row.addView(icon, new LinearLayout.LayoutParams(app.dp(38), app.dp(38)));

        LinearLayout text = app.column();
        text.setPadding(app.dp(13), 0, 0, 0);
        app.add(text, app.text(title, 16, app.ink, true), 0);
        app.add(text, app.text(hint, 12, app.secondary, false), 4);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // null means no badge; any non-null value, including 0, is printed with toString.
        if (value != null) {
            TextView badge = app.text(value.toString(), 15, app.accent, true);
            badge.setGravity(Gravity.CENTER);
            badge.setMinimumWidth(app.dp(28));
            app.pad(badge, 8, 5);
            badge.setBackground(app.rounded(MainActivity.alpha(app.accent, 31), 50));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeParams.setMarginEnd(app.dp(8));
            row.addView(badge, badgeParams);
        }
        row.addView(app.text("›", 19, app.secondary, false));
        // The click listener sits on the whole row, so the icon, text, badge and chevron all
        // trigger action.
        row.setOnClickListener(ignored -> action.run());
        app.add(parent, row, 0);
    }

    /** Screen listing the jobs of the upload queue. */
    static final class QueueScreen extends Screen {
        /** Views of a job row that are updated in place while it uploads. */
        private record ProgressRow(ProgressBar bar, TextView label) {
        }

        /**
         * Maps each job shown in the current view to its bar and label. It is keyed by object
         * identity, so updateProgress only finds the exact Job instance that was rendered,
         * whatever equals Job may define.
         */
        private final Map<UploadQueue.Job, ProgressRow> progressRows = new IdentityHashMap<>();
        /**
         * Last vertical scroll offset of the list, kept across rebuilds so a refresh does not jump
         * back to the top.
         */
        private int scrollY;

        QueueScreen(MainActivity app) { super(app); }

        @Override
        View view() {
            // Cleared first because every job row below registers itself again, and rows for
            // removed jobs must drop out.
            progressRows.clear();
            UploadQueue queue = app.uploads;
            LinearLayout page = content(16);
            int failed = queue.count(UploadQueue.State.FAILED);
            if (queue.jobs().isEmpty()) {
                // Empty queue: show a placeholder instead of the list.
                LinearLayout empty = app.column();
                empty.setGravity(Gravity.CENTER);
                app.pad(empty, 16, 16);
                empty.addView(app.icon(R.drawable.ic_tray, app.getColor(R.color.tertiary_ink)),
                        new LinearLayout.LayoutParams(app.dp(38), app.dp(38)));
                TextView message = app.text(t("upload.progress.empty.title"), 15, app.secondary, true);
                message.setGravity(Gravity.CENTER);
                app.add(empty, message, 16);
                TextView hint = app.text(t("upload.progress.empty.hint"), 12,
                        app.getColor(R.color.tertiary_ink), false);
                hint.setGravity(Gravity.CENTER);
                app.add(empty, hint, 16);
                View emptyPage = page(t("upload.progress.title"), false, empty);
                // The empty page still gets the Done action, because this branch returns before
                // the one set at the end.
                toolbarAction(t("common.done"), app::navigateBack);
                return emptyPage;
            }

            // Summary of total, completed and failed jobs.
            LinearLayout summary = new LinearLayout(app);
            summary.setGravity(Gravity.CENTER_VERTICAL);
            summary.setBackground(panel(14, 20));
            app.pad(summary, 12, 16);
            // The three stats share the row equally; stat adds a divider before each one after the
            // first, giving two dividers.
            stat(summary, "total", queue.jobs().size(), app.ink);
            stat(summary, "completed", queue.count(UploadQueue.State.FINISHED), app.accent);
            // The failed count uses the secondary color when it is zero and the error color
            // otherwise.
            stat(summary, "failed", failed, failed == 0 ? app.secondary : app.getColor(R.color.error));
            app.add(page, summary, 0);

            boolean firstJob = true;
            for (UploadQueue.Job job : queue.jobs()) {
                // The first card sits 8dp under the summary and later cards 10dp apart.
                app.add(page, job(job), firstJob ? 8 : 10);
                firstJob = false;
            }
            // Offer to add more from the source of the last batch.
            if (queue.capacity() > 0 && queue.lastSource() != null) {
                // Only the exact string "CAMERA" leads to the camera; any other non-null source
                // offers the album. The remaining capacity is passed so the row can show it.
                app.add(page, continueAdding("CAMERA".equals(queue.lastSource()), queue.capacity()), 14);
            }
            // Bulk retry appears only when some job failed and the queue is idle, so it is never
            // offered while uploads are in progress.
            if (failed > 0 && !queue.running()) {
                String retry = t("upload.progress.retry.all");
                TextView bulk = app.button("↻  " + retry, Color.WHITE, app.warm,
                        () -> queue.retry(null));
                bulk.setContentDescription(retry);
                bulk.setMinimumHeight(app.dp(50));
                app.add(page, bulk, 12);
            }
            // Replaces only the bottom padding, leaving the other sides as content(16) set them.
            page.setPadding(page.getPaddingLeft(), page.getPaddingTop(), page.getPaddingRight(), app.dp(32));
            ScrollView scroll = app.scroll(page);
            // Records the offset on every scroll so the next rebuild can restore it.
            scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> scrollY = y);
            // Copied before posting, so the offset saved by the previous view is used rather than
            // anything the new scroll view's listener writes before the post runs.
            int restoreY = scrollY;
            // Posted so it runs after the new view is attached and laid out; before that the
            // scroll range is empty and the offset would be clamped to 0.
            scroll.post(() -> scroll.scrollTo(0, restoreY));
            View list = page(t("upload.progress.title"), false, scroll);
            toolbarAction(t("common.done"), app::navigateBack);
            return list;
        }

        private void stat(LinearLayout summary, String key, int value, int color) {
            // Every stat after the first is preceded by a 1dp by 32dp divider.
            if (summary.getChildCount() > 0) {
                View divider = new View(app);
                divider.setBackgroundColor(app.separator);
                summary.addView(divider, new LinearLayout.LayoutParams(app.dp(1), app.dp(32)));
            }
            LinearLayout stat = app.column();
            stat.setGravity(Gravity.CENTER);
            TextView number = app.text(Integer.toString(value), 19, color, true);
            number.setGravity(Gravity.CENTER);
            app.add(stat, number, 0);
            // The key is appended to a fixed prefix, so total, completed and failed each select
            // their own label.
            TextView label = app.text(t("upload.progress." + key), 11, app.secondary, false);
            label.setGravity(Gravity.CENTER);
            app.add(stat, label, 4);
            summary.addView(stat, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        private GradientDrawable panel(int radius, int strokeAlpha) {
            GradientDrawable shape = app.rounded(app.surface, radius);
            // The stroke is 1 pixel, not 1dp; strokeAlpha sets how strong the border is, 31 for
            // failed cards and 15 for the others.
            shape.setStroke(1, MainActivity.alpha(app.secondary, strokeAlpha));
            return shape;
        }

        private View continueAdding(boolean camera, int capacity) {
            LinearLayout row = new LinearLayout(app);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(app.dp(72));
            GradientDrawable shape = app.rounded(app.surface, 12);
            // A dashed 1dp border with 5dp dashes and 4dp gaps sets this row apart from the solid
            // job cards.
            shape.setStroke(app.dp(1), MainActivity.alpha(app.accent, 56), app.dp(5), app.dp(4));
            row.setBackground(shape);
            app.pad(row, 12, 12);
            int tint = MainActivity.alpha(app.accent, 31);
            FrameLayout iconBox = new FrameLayout(app);
            iconBox.setBackground(app.rounded(tint, 10));
            iconBox.addView(app.icon(camera ? R.drawable.ic_camera : R.drawable.ic_photos, app.accent),
                    new FrameLayout.LayoutParams(app.dp(20), app.dp(20), Gravity.CENTER));
            row.addView(iconBox, new LinearLayout.LayoutParams(app.dp(38), app.dp(38)));
            LinearLayout text = app.column();
            text.setPaddingRelative(app.dp(12), 0, app.dp(8), 0);
            app.add(text, app.text(t(camera ? "upload.progress.add.camera" : "upload.progress.add.album"),
                    14, app.ink, true), 0);
            app.add(text, app.text(t("upload.progress.add.capacity", capacity), 12, app.secondary, false), 3);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView add = app.text("+", 20, app.accent, true);
            add.setBackground(app.rounded(tint, 100));
            add.setGravity(Gravity.CENTER);
            // The plus sign is hidden from accessibility; the whole row is the click target.
            add.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(add, new LinearLayout.LayoutParams(app.dp(32), app.dp(32)));
            // append is true, so new photos join the current queue, limited by its capacity, and
            // no new QueueScreen is opened.
            row.setOnClickListener(ignored -> {
                if (camera) UploadScreen.capture(this, true);
                else UploadScreen.pick(this, true);
            });
            return row;
        }

        /** One row per job: thumbnail, filename, status icon, progress bar and status text. */
        private View job(UploadQueue.Job job) {
            LinearLayout card = app.card();
            app.pad(card, 10, 10);
            // Failed jobs get a stronger border than the others.
            card.setBackground(panel(12, job.state == UploadQueue.State.FAILED ? 31 : 15));
            LinearLayout row = new LinearLayout(app);
            row.setGravity(Gravity.CENTER_VERTICAL);

            ImageView thumb = new ImageView(app);
            thumb.setBackground(app.rounded(MainActivity.alpha(app.warm, 31), 8));
            // Clips the image to the rounded background, so a center-cropped bitmap also gets
            // rounded corners.
            thumb.setClipToOutline(true);
            if (job.thumbnail != null) {
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.setImageBitmap(job.thumbnail);
            } else {
                // With no thumbnail, the album icon is shown centered and tinted instead.
                thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumb.setImageResource(R.drawable.ic_photos);
                thumb.setColorFilter(app.warm);
            }
            row.addView(thumb, new LinearLayout.LayoutParams(app.dp(54), app.dp(54)));

            LinearLayout text = app.column();
            text.setPadding(app.dp(12), 0, 0, 0);
            LinearLayout headerRow = new LinearLayout(app);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = app.text(job.filename, 12, app.ink, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            headerRow.addView(name, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            int errorColor = app.getColor(R.color.error);
            // Used for the progress fill; every state except finished and failed uses the warm
            // color.
            int statusColor = switch (job.state) {
                case FINISHED -> app.accent;
                case FAILED -> errorColor;
                default -> app.warm;
            };
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(app.dp(17),
                    app.dp(17));
            statusParams.setMarginStart(app.dp(8));
            headerRow.addView(statusIcon(job.state, errorColor), statusParams);

            // Delete button; removes the job from the queue right away.
            FrameLayout removeButton = new FrameLayout(app);
            removeButton.setContentDescription(t("common.delete"));
            removeButton.setOnClickListener(ignored -> app.uploads.remove(job));
            FrameLayout removeTarget = new FrameLayout(app);
            removeTarget.setBackground(app.rounded(MainActivity.alpha(errorColor, 26), 8));
            removeTarget.addView(app.icon(R.drawable.ic_trash, errorColor),
                    new FrameLayout.LayoutParams(app.dp(15), app.dp(15), Gravity.CENTER));
            removeButton.addView(removeTarget, new FrameLayout.LayoutParams(app.dp(30), app.dp(30),
                    Gravity.END | Gravity.CENTER_VERTICAL));
            // The 40dp by 32dp frame takes the clicks, while the visible 30dp square sits at its
            // end edge.
            headerRow.addView(removeButton, new LinearLayout.LayoutParams(app.dp(40), app.dp(32)));
            app.add(text, headerRow, 0);

            // Widen the delete button's touch area to the left and downwards.
            text.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                                            oldRight, oldBottom) -> {
                // Reruns on every layout of text, so the widened area follows size changes.
                Rect target = new Rect();
                removeButton.getHitRect(target);
                // getHitRect is relative to headerRow, so it is shifted by headerRow's position
                // into the coordinates of text, which owns the delegate. Example at density 1: a
                // hit rect of (200, 0, 240, 32) in a headerRow at (0, 0) becomes (196, 0, 240,
                // 44).
                target.offset(headerRow.getLeft(), headerRow.getTop());
                target.left -= app.dp(4);
                target.bottom += app.dp(12);
                // A view holds only one touch delegate, so each layout replaces it and keeps a
                // single current target.
                text.setTouchDelegate(new TouchDelegate(target, removeButton));
            });
            ProgressBar progress = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
            // With a max of 100, job.progress is read as a percentage; progress 40 fills 40% of
            // the bar.
            progress.setMax(100);
            // The ids let ProgressBar find the fill layer and drive its level; a ScaleDrawable
            // with START gravity and width scale 1 grows the fill from the start edge as the level
            // rises.
            LayerDrawable track = new LayerDrawable(new Drawable[]{
                    app.rounded(MainActivity.alpha(app.secondary, 40), 100),
                    new ScaleDrawable(app.rounded(statusColor, 100), Gravity.START, 1, 0)});
            track.setId(0, android.R.id.background);
            track.setId(1, android.R.id.progress);
            progress.setProgressDrawable(track);
            progress.setProgress(job.progress);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, app.dp(4));
            progressParams.topMargin = app.dp(6);
            text.addView(progress, progressParams);
            // The switch has no default, so it must name every State constant to compile.
            String status = switch (job.state) {
                case WAITING -> t("upload.status.waiting");
                case PREPARING -> t("upload.status.preparing");
                case UPLOADING -> t("upload.status.uploading", job.progress);
                case FINISHED -> t("upload.status.finished");
                // job.error must be non-null for a failed job; an empty message falls back to the
                // generic failed text.
                case FAILED -> job.error.isEmpty() ? t("upload.status.failed") : job.error;
            };
            TextView detail = app.text(status, 11, job.state == UploadQueue.State.FAILED
                    ? errorColor : app.secondary, false);
            detail.setMaxLines(2);
            // Registered for every job, but updateProgress only acts while the job's state is
            // UPLOADING.
            progressRows.put(job, new ProgressRow(progress, detail));
            app.add(text, detail, 7);

            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            app.add(card, row, 0);
            // Failed cards also get a long-press menu with a single retry item for this job.
            if (job.state == UploadQueue.State.FAILED) {
                card.setOnLongClickListener(ignored -> {
                    PopupMenu menu = new PopupMenu(app, card);
                    menu.getMenu().add(t("upload.progress.retry"));
                    menu.setOnMenuItemClickListener(item -> {
                        app.uploads.retry(job);
                        return true;
                    });
                    menu.show();
                    return true;
                });
            }
            return card;
        }

        private View statusIcon(UploadQueue.State state, int errorColor) {
            // Uploading shows an indeterminate spinner hidden from accessibility, finished shows a
            // check on an accent circle, failed shows a warning icon, and any other state shows a
            // clock.
            return switch (state) {
                case UPLOADING -> {
                    ProgressBar spinner = new ProgressBar(app, null,
                            android.R.attr.progressBarStyleSmall);
                    spinner.setIndeterminateTintList(ColorStateList.valueOf(app.accent));
                    spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    yield spinner;
                }
                case FINISHED -> {
                    FrameLayout badge = new FrameLayout(app);
                    badge.setBackground(app.rounded(app.accent, 100));
                    badge.addView(app.icon(R.drawable.ic_grade_correct, Color.WHITE),
                            new FrameLayout.LayoutParams(app.dp(10), app.dp(10), Gravity.CENTER));
                    yield badge;
                }
                case FAILED -> app.icon(R.drawable.ic_warning_fill, errorColor);
                default -> app.icon(R.drawable.ic_clock, app.getColor(R.color.tertiary_ink));
            };
        }

        @Override
        void leave() {
            // After leave, updateProgress calls do nothing until the list is built again.
            progressRows.clear();
        }

        /** Updates the bar and label of an uploading job in place. */
        void updateProgress(UploadQueue.Job job) {
            // null when the job has no row in the current view, for example after leave or when
            // the job was added after the last build.
            ProgressRow row = progressRows.get(job);
            if (row != null && job.state == UploadQueue.State.UPLOADING) {
                row.bar().setProgress(job.progress);
                row.label().setText(t("upload.status.uploading", job.progress));
            }
        }
    }

	/** Lets the user pick photos from the album and queues them, if uploading is possible. */
	static void pick(Screen owner, boolean append) {
        MainActivity app = owner.app;
        // Stops when offline, or when appending to a full queue; only the offline case shows a
        // toast.
        if (!canAdd(owner, append)) return;
        app.pick(true, selected -> {
            // The picker result can arrive after the owner is no longer active; in that case
            // nothing is queued.
            if (!owner.active()) return;
            // The limit is the remaining capacity when appending and the queue LIMIT, 50, for a new
            // batch; capacity 3 passes 3.
            List<Uri> uris = Media.selection(selected, append ? app.uploads.capacity() : UploadQueue.LIMIT);
            if (!uris.isEmpty()) {
                // The second argument is false for album picks and true for the confirmed camera
                // capture in PhotoPreview.
                app.uploads.add(uris, false, append);
                // When appending, stay on the current screen.
                if (!append) app.open(new QueueScreen(app));
            }
        });
    }

    /** Opens the system camera and queues the captured photo only after the user confirms it. */
    static void capture(Screen owner, boolean append) {
        MainActivity app = owner.app;
        if (!canAdd(owner, append)) return;
        app.camera(uri -> {
            if (!owner.active()) {
                // No preview will take over this file, so it is deleted here.
                app.media.discardCapture(uri);
                return;
            }
            // Only an UploadScreen owner tracks preparing; a QueueScreen owner skips the flag.
            if (owner instanceof UploadScreen upload) upload.preparing = true;
            app.toast(owner.t("preview.preparing"));
            // Decodes the capture through app.run with a 1_600 argument; both outcomes clear
            // preparing before anything else.
            app.run(() -> app.media.fromUri(uri, 1_600), bitmap -> {
                if (owner instanceof UploadScreen upload) upload.preparing = false;
                // On success PhotoPreview takes over the file and deletes it unless the user
                // confirms; if the owner became inactive during decoding, the file is deleted here
                // instead.
                if (!owner.active()) app.media.discardCapture(uri);
                else app.open(new PhotoPreview(app, uri, bitmap, owner, append));
            }, error -> {
                if (owner instanceof UploadScreen upload) upload.preparing = false;
                // On failure the file is always deleted; the error is shown only if the owner is
                // still active.
                app.media.discardCapture(uri);
                if (owner.active()) app.toast(app.message(error));
            });
        });
    }

    private static boolean canAdd(Screen owner, boolean append) {
        // Being online is required in every case; capacity is checked only when appending, so a
        // new batch passes even with capacity 0. Appending with no capacity returns false with no
        // toast.
        if (!owner.app.online()) {
            owner.app.toast(owner.t("error.upload.offline"));
            return false;
        }
        return !append || owner.app.uploads.capacity() > 0;
    }

    /** Full-screen confirmation; cancelling or retaking must delete the private capture. */
    private static final class PhotoPreview extends Screen {
        /**
         * The capture this preview owns; it is deleted on leave unless committed is set.
         */
        private final Uri uri;
        private final Bitmap bitmap;
        private final Screen owner;
        private final boolean append;
        /**
         * Becomes true once the file has been handed to the queue; after that leave keeps the
         * file.
         */
        private boolean committed;

        PhotoPreview(MainActivity app, Uri uri, Bitmap bitmap, Screen owner, boolean append) {
            super(app);
            this.uri = uri;
            this.bitmap = bitmap;
            this.owner = owner;
            this.append = append;
        }

        @Override
        void leave() {
            // Runs on any exit without confirmation, including retake, so an unconfirmed capture
            // is not left behind.
            if (!committed) app.media.discardCapture(uri);
        }

        @Override
        boolean immersive() {
            return true;
        }

        @Override
        View view() {
            LinearLayout page = app.column();
            page.setBackgroundColor(Color.BLACK);
            // Weight 1 gives the image all the height left above the action bar.
            page.addView(new ZoomImage(app, bitmap, false),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            Runnable commit = () -> {
                // Checked again because connectivity or capacity may change during the preview; on
                // failure the preview stays open and the file is kept.
                if (!canAdd(owner, append)) return;
                // Set before the queue receives the file and before navigateBack, so leave, if it
                // runs on the way back, does not delete a file the queue now holds.
                committed = true;
                app.uploads.add(Collections.singletonList(uri), true, append);
                app.navigateBack();
                // Without append, the queue list is opened after going back; with append the user
                // stays on the screen navigateBack returns to.
                if (!append) app.open(new QueueScreen(app));
            };
            Runnable retake = () -> {
                // Going back first lets leave delete this capture; then a new camera session
                // starts with the same owner and append mode.
                app.navigateBack();
                capture(owner, append);
            };

            LinearLayout actions = new LinearLayout(app);
            app.pad(actions, 20, 12);
            TextView retakeButton = app.button(t("common.retake"), Color.WHITE, Color.BLACK, retake);
            // Retake gets a black background with a thin light border, unlike the primary upload
            // button beside it.
            GradientDrawable secondary = app.rounded(Color.BLACK, 14);
            secondary.setStroke(app.dp(1), 0x47FFFFFF);
            retakeButton.setBackground(secondary);
            actions.addView(retakeButton, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams uploadParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            uploadParams.setMarginStart(app.dp(12));
            actions.addView(app.primary(t("preview.upload"), commit), uploadParams);
            app.add(page, actions, 0);

            View preview = page(t("preview.title"), false, page);
            darkToolbar();
            // The toolbar repeats the same retake and commit actions as the bottom buttons.
            toolbarLeading(t("common.retake"), retake);
            toolbarAction(t("preview.upload"), commit);
            return preview;
        }
	}
}
