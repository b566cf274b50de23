/*
 * Shows the detail page for one homework image and keeps its server-side analysis current. enter()
 * starts load(), which fetches the analysis through app.run, stores it and redraws only when the
 * result differs. While the analysis is pending and the screen is active, the poll runnable
 * re-queues itself every 3 seconds; leave() cancels it and closes the popup. Subject changes and
 * re-analysis go through mutate(), and sharing goes through requestShareImage(); both share the
 * saving flag, so at most one runs at a time. Nested screens show the full-size image and edit a
 * per-question correction.
 */
package com.alnetro.errorbook;

import static com.alnetro.errorbook.MainActivity.MATCH;
import static com.alnetro.errorbook.MainActivity.WRAP;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class DetailScreen extends Screen {
    /**
     * Image record as passed in; only its id, imageUrl and createdAt are read.
     */
    private final JSONObject image;
    private final long id;
    private final String path;
    /**
     * Callback run when the analysis status changes between loads, after every successful mutation
     * and after deletion.
     */
    private final Runnable changed;
    /**
     * Stays null until the first successful load; view() uses null to show the loading state and
     * to disable the subject menu row.
     */
    private JSONObject analysis;
    /**
     * Subject code-to-name map, fetched lazily in enter() or on first use in chooseSubject().
     */
    private Map<String, String> subjects;
    /**
     * Message of the last failed load; empty means no error, and any successful load resets it.
     */
    private String error = "";
    /**
     * Blocks overlapping fetches, so a poll that fires while a load is in flight is dropped rather
     * than queued.
     */
    private boolean loading;
    /**
     * Shared by mutate() and share(), so a re-analysis, subject change, share or save cannot start
     * while another of these is running.
     */
    private boolean saving;
    /**
     * Set by reanalyze() and cleared in both callbacks of mutate(); while true, the footer shows a
     * spinner and disables its re-analyze entry.
     */
    private boolean reanalyzing;
    private PopupWindow menuPopup;
    /**
     * Reassigned on every view() call, so the popup always anchors to the toolbar icon of the
     * current layout.
     */
    private View menuAnchor;
    /**
     * Last scroll offset, recorded by the scroll listener so that a redraw can return to the same
     * position.
     */
    private int scrollY;

    DetailScreen(MainActivity app, JSONObject image, Runnable changed) {
        super(app);
        this.image = image;
        // A record without an id yields 0 here, and every later analysis, delete and mutation
        // request uses that value.
        this.id = image.optLong("id");
        this.path = ApiClient.value(image, "imageUrl");
        this.changed = changed;
    }

    /**
     * The first load is visible, so the loading spinner appears at once.
     */
    @Override void enter() {
        load(true);
        if (subjects == null) {
            // Load failures are ignored; chooseSubject() requests the list again if it is still
            // missing.
            app.run(app.api::subjects, value -> subjects = BookScreen.subjectNames(value, true), error -> {});
        }
    }

    @Override void leave() {
        // Removing the queued poll stops the 3-second cycle; otherwise one more load would run
        // after the page is gone.
        app.handler.removeCallbacks(poll);
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
    }

    /**
     * Polls load invisibly, so nothing is redrawn until the response arrives.
     */
    private final Runnable poll = () -> load(false);

    /**
     * A successful response is compared with the stored analysis. A status change notifies the
     * owner, and any change to the JSON text redraws the page. A redraw also happens when a
     * previous error needs clearing, even if the JSON is identical. Example: stored PROCESSING,
     * response COMPLETED sets statusChanged and changedContent, so changed.run() and redraw() both
     * run, and pending() turns false, so polling stops.
     */
    private void load(boolean visible) {
        if (loading) {
            return;
        }
        loading = true;
        // Only a visible first load redraws early, to show the spinner; later polls keep the
        // current content on screen.
        if (visible && analysis == null) {
            redraw();
        }
        app.run(() -> app.api.analysis(id), value -> {
            loading = false;
            boolean statusChanged = analysis != null && !status(analysis).equals(status(value));
            // JSON text equality is a cheap deep comparison; key order in the serialized text also
            // counts as a change.
            boolean changedContent = analysis == null || !analysis.toString().equals(value.toString()) || !error.isEmpty();
            analysis = value;
            error = "";
            if (statusChanged) {
                changed.run();
            }
            if (changedContent) {
                redraw();
            }
            if (active() && BookScreen.pending(value)) {
                schedule();
            }
        }, err -> {
            loading = false;
            error = app.message(err);
            redraw();
            // Failed fetches keep retrying every 3 seconds while nothing has loaded yet or the
            // last known analysis is still pending.
            if (active() && (analysis == null || BookScreen.pending(analysis))) {
                schedule();
            }
        });
    }

    private void schedule() {
        // Removing first keeps at most one poll queued, even when load() and mutate() both
        // schedule.
        app.handler.removeCallbacks(poll);
        app.handler.postDelayed(poll, 3_000L);
    }

    /**
     * Rebuilt from scratch on every redraw from the current fields (analysis, error, reanalyzing,
     * scrollY).
     */
    @Override View view() {
        LinearLayout column = content(20);
        ImageView imageView = app.remote(path, 200);
        imageView.setContentDescription(t("detail.image.zoom.hint"));
        imageView.setOnClickListener(view -> openImage());
        // 主图高度取宽度的一半，限定在 200dp 到 360dp 之间。
        FrameLayout imageFrame = new FrameLayout(app) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Height is half the measured width, clamped to 200..360 dp. Example: a 600 dp
                // wide frame gets 300 dp; a 300 dp frame gets 200 dp; a 900 dp frame gets 360 dp.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        Math.max(app.dp(200), Math.min(app.dp(360), MeasureSpec.getSize(widthSpec) / 2)),
                        MeasureSpec.EXACTLY));
            }
        };
        // MATCH fills both dimensions, so the image covers the whole clamped frame.
        imageFrame.addView(imageView, new FrameLayout.LayoutParams(MATCH, MATCH));
        // 右下角放大标识：半透明圆底 + 白色 expand 图标，点击同样打开大图。
        FrameLayout zoomBadge = new FrameLayout(app);
        zoomBadge.setBackground(app.rounded(0x66000000, 100));
        zoomBadge.addView(app.icon(R.drawable.ic_expand, Color.WHITE),
                new FrameLayout.LayoutParams(app.dp(17), app.dp(17), Gravity.CENTER));
        zoomBadge.setContentDescription(t("detail.image.zoom.hint"));
        zoomBadge.setOnClickListener(view -> openImage());
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(app.dp(30), app.dp(30),
                Gravity.END | Gravity.BOTTOM);
        badgeLp.setMargins(0, 0, app.dp(8), app.dp(8));
        imageFrame.addView(zoomBadge, badgeLp);
        column.addView(imageFrame, new LinearLayout.LayoutParams(MATCH, WRAP));

        LinearLayout meta = new LinearLayout(app);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        String subject = ApiClient.value(analysis, "subject");
        // The OTHER subject and a missing subject show no badge.
        if (!subject.isEmpty() && !"OTHER".equals(subject)) {
            // 科目徽章。
            TextView chip = app.text(BookScreen.subjectName(subject), 15, app.accent, true);
            app.pad(chip, 10, 5);
            chip.setBackground(app.rounded(MainActivity.alpha(app.accent, 26), 50));
            meta.addView(chip);
        }
        if (analysis != null) {
            String status = status(analysis);
            String label;
            // Ordinary images always get the ordinary badge text, whatever their status, but the
            // dot colour below still follows the status.
            if (BookScreen.isOrdinary(analysis)) {
                label = t("analysis.ordinary.badge");
            } else {
                label = switch (status) {
                    case "PROCESSING" -> t("analysis.status.processing");
                    case "COMPLETED" -> "\u5df2\u5206\u6790";
                    case "FAILED" -> "\u5931\u8d25";
                    default -> t("image.dashboard.pending");
                };
            }
            // PROCESSING is orange, COMPLETED and FAILED share the error colour, and any other
            // status uses the secondary colour.
            int textColor = switch (status) {
                case "PROCESSING" -> app.getColor(R.color.orange);
                case "COMPLETED", "FAILED" -> app.getColor(R.color.error);
                default -> app.secondary;
            };
            TextView statusView = app.text("\u25cf  " + label, 12, textColor, false);
            app.pad(statusView, 8, 0);
            meta.addView(statusView);
            View spacer = new View(app);
            // The weight-1 spacer pushes the date to the right edge; without an analysis there is
            // no spacer, so the date sits next to the badge.
            meta.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        }
        meta.addView(app.text(BookScreen.relative(ApiClient.value(image, "createdAt")), 12, app.secondary, false));
        app.add(column, meta, 16);

        // States are checked in priority order: load error, then not loaded or pending, then
        // FAILED, then COMPLETED. Any other settled status shows nothing below the meta row.
        if (!error.isEmpty()) {
            section(column, t("detail.image.load.failed"), error, app.ink, app.secondary);
            app.add(column, action(t("common.retry"), () -> load(true)), 8);
        } else if (analysis == null || BookScreen.pending(analysis)) {
            ProgressBar progress = new ProgressBar(app);
            LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(app.dp(28), app.dp(28));
            progressLp.gravity = Gravity.CENTER;
            progressLp.topMargin = app.dp(24);
            column.addView(progress, progressLp);
            // The key depends on whether anything has loaded yet: no analysis gives the loading
            // text, and a pending analysis gives the processing text.
            TextView message = app.text(t(analysis == null ? "analysis.loading" : "analysis.processing"), 14, app.secondary, false);
            message.setGravity(Gravity.CENTER);
            app.add(column, message, 8);
        } else if ("FAILED".equals(status(analysis))) {
            section(column, t("analysis.status.failed"), ApiClient.value(analysis, "errorMessage"), app.ink, app.secondary);
            app.add(column, action(t("analysis.reanalyze"), this::reanalyze), 12);
        } else if ("COMPLETED".equals(status(analysis))) {
            appendAnalysis(column, analysis, true);
        }
        ScrollView scroll = app.scroll(column);
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> scrollY = y);
        // The offset is copied before the new ScrollView exists, so the restored value is the one
        // from before this redraw. post() defers scrollTo until the view has been laid out.
        int restoreY = scrollY;
        if (restoreY != 0) {
            scroll.post(() -> scroll.scrollTo(0, restoreY));
        }
        View view = page(t("detail.title"), true, scroll);
        plainBack(app.secondary);
        // The click handler is menu(); the returned view becomes the popup anchor.
        menuAnchor = toolbarIcon(R.drawable.ic_more, "\u66f4\u591a\u64cd\u4f5c", this::menu);
        return view;
    }

    /**
     * Shared by the on-screen page (screen true) and the share card (screen false); only the
     * colours, the question edit buttons and the footer differ.
     */
    private void appendAnalysis(LinearLayout column, JSONObject value, boolean screen) {
        // 屏幕上跟随主题配色，分享截图用固定浅色配色。
        int ink = screen ? app.ink : Color.BLACK;
        int secondary = screen ? app.secondary : 0xff56565e;
        boolean ordinary = BookScreen.isOrdinary(value);
        if (ordinary) {
            // 普通作业图：说明卡 + 摘要，不显示题目卡片。
            LinearLayout card = app.card();
            app.pad(card, 16, 16);
            LinearLayout headline = new LinearLayout(app);
            headline.setGravity(Gravity.CENTER_VERTICAL);
            headline.addView(app.icon(R.drawable.ic_photos, secondary), new LinearLayout.LayoutParams(app.dp(28), app.dp(28)));
            TextView title = app.text(t("analysis.ordinary.title"), 17, ink, true);
            title.setPadding(app.dp(12), 0, 0, 0);
            headline.addView(title);
            app.add(card, headline, 0);
            TextView hint = app.text(t("analysis.ordinary.body"), 15, secondary, false);
            hint.setLineSpacing(app.dp(4), 1);
            app.add(card, hint, 8);
            divider(card, secondary);
            TextView summary = app.text(ApiClient.value(value, "analyseSummary"), 17, ink, false);
            summary.setLineSpacing(app.dp(6), 1);
            app.add(card, summary, 16);
            app.add(column, card, 20);
        } else {
            section(column, t("analysis.image.summary"), ApiClient.value(value, "analyseSummary"), ink, secondary);
            section(column, t("analysis.extracted.text"), ApiClient.value(value, "extractedText"), ink, secondary);
            // Questions are numbered from 1; the first gets a 28 dp gap and each later one 20 dp.
            List<JSONObject> questions = BookScreen.objects(value.optJSONArray("questions"));
            if (!questions.isEmpty()) {
                app.add(column, sectionHeading(t("analysis.questions"), R.drawable.ic_clipboard, ink), 28);
                for (int index = 0; index < questions.size(); index++) app.add(column, question(questions.get(index), index + 1, screen), index == 0 ? 28 : 20);
            }
        }
        // 屏幕上显示带重新分析入口的告示，截图只留一行提示文字。
        String reanalyzeHint = ordinary ? "analysis.ordinary.reanalyze.hint" : "analysis.disclaimer.body";
        if (screen) {
            String disclaimerTitle = ordinary ? "analysis.notice.title" : "analysis.disclaimer.title";
            // The footer sits closer to the single ordinary-image card (16 dp) than to the last
            // question or section (28 dp).
            app.add(column, analysisFooter(disclaimerTitle, reanalyzeHint), ordinary ? 16 : 28);
        } else {
            app.add(column, app.text(t(reanalyzeHint), 12, secondary, false), 18);
        }
    }

    // 底部告示：ⓘ 图标 + 加粗标题 + 提示文字；下方右对齐的「重新分析」入口，
    // 重分析中显示同尺寸进度环。
    private View analysisFooter(String disclaimerTitle, String reanalyzeHint) {
        // Used only on screen, so it reads the theme colours and the reanalyzing flag directly.
        LinearLayout footer = app.column();

        LinearLayout disclaimer = new LinearLayout(app);
        TextView mark = app.text("\u24d8", 13, app.secondary, false);
        mark.setGravity(Gravity.CENTER);
        // The decorative glyph is hidden from accessibility services, so only the title and hint
        // are read aloud.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        disclaimer.addView(mark, new LinearLayout.LayoutParams(app.dp(16), app.dp(16)));
        LinearLayout copy = app.column();
        LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(0, WRAP, 1);
        copyLp.setMarginStart(app.dp(8));
        disclaimer.addView(copy, copyLp);
        app.add(copy, app.text(t(disclaimerTitle), 12, app.secondary, true), 0);
        app.add(copy, app.text(t(reanalyzeHint), 12, app.secondary, false), 4);
        app.add(footer, disclaimer, 0);

        // 重新分析入口：独占一行右对齐，最小 44dp 触控区。
        LinearLayout reanalyze = new LinearLayout(app);
        reanalyze.setGravity(Gravity.CENTER);
        reanalyze.setMinimumHeight(app.dp(44));
        reanalyze.setMinimumWidth(app.dp(44));
        app.pad(reanalyze, 2, 6);
        // The spinner replaces the glyph at the same 16 dp size, so the row keeps its width while
        // re-analysis runs.
        if (reanalyzing) {
            ProgressBar spinner = new ProgressBar(app);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(app.secondary));
            reanalyze.addView(spinner, new LinearLayout.LayoutParams(app.dp(16), app.dp(16)));
        } else {
            reanalyze.addView(app.text("\u21bb", 14, app.secondary, true));
        }
        TextView reanalyzeText = app.text(t("analysis.reanalyze"), 12, app.secondary, true);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(WRAP, WRAP);
        textLp.setMarginStart(app.dp(6));
        reanalyze.addView(reanalyzeText, textLp);
        reanalyze.setContentDescription(t("analysis.reanalyze"));
        reanalyze.setOnClickListener(view -> reanalyze());
        // Disabled and unfocusable while reanalyzing; reanalyze() also returns early when saving
        // is set.
        reanalyze.setEnabled(!reanalyzing);
        reanalyze.setFocusable(!reanalyzing);
        LinearLayout.LayoutParams enterLp = new LinearLayout.LayoutParams(WRAP, WRAP);
        enterLp.gravity = Gravity.END;
        enterLp.topMargin = app.dp(2);
        footer.addView(reanalyze, enterLp);
        return footer;
    }

    /**
     * Builds one question card. On screen it adds an edit button that opens CorrectionScreen; the
     * share version uses fixed light colours and has no button.
     */
    private View question(JSONObject item, int number, boolean screen) {
        int ink = screen ? app.ink : Color.BLACK;
        int secondary = screen ? app.secondary : 0xff8a8a8e;
        int subtle = screen ? app.getColor(R.color.tertiary_ink) : 0xffc4c4c6;
        // 题目卡片：标题行（屏幕上带订正入口）+ 正文 + 作答对照 + 解题思路。
        LinearLayout card = app.column();
        card.setBackground(app.rounded(screen ? app.surface : Color.WHITE, 14));
        // Outline clipping keeps the child backgrounds inside the card's rounded corners.
        card.setClipToOutline(true);
        LinearLayout head = new LinearLayout(app);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // The on-screen head needs less vertical padding because its 44 dp edit target already
        // gives height.
        app.pad(head, 16, screen ? 4 : 12);
        TextView title = app.text(t("analysis.question.format", number), 17, ink, true);
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        if (screen) {
            FrameLayout edit = new FrameLayout(app);
            // 铅笔图标放在圆形浅底上。
            FrameLayout editBg = new FrameLayout(app);
            editBg.setBackground(app.rounded(MainActivity.alpha(secondary, 20), 100));
            editBg.addView(app.icon(R.drawable.ic_pencil, subtle),
                    new FrameLayout.LayoutParams(app.dp(12), app.dp(12), Gravity.CENTER));
            // 触控区 44dp，可视圆底 28dp。
            edit.addView(editBg, new FrameLayout.LayoutParams(app.dp(28), app.dp(28), Gravity.CENTER));
            edit.setContentDescription(t("analysis.correction.action"));
            edit.setOnClickListener(view -> app.open(new CorrectionScreen(app, item)));
            // The 44 dp frame is the touch target; the visible circle inside it is 28 dp.
            head.addView(edit, new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
        }
        app.add(card, head, 0);
        questionDivider(card, secondary);

        LinearLayout body = app.column();
        app.pad(body, 16, 12);
        String questionText = ApiClient.value(item, "questionText").trim();
        if (!questionText.isEmpty()) {
            TextView question = app.text(questionText, 15, ink, false);
            question.setLineSpacing(app.dp(5), 1);
            app.add(body, question, 0);
        }
        String user = ApiClient.value(item, "userAnswer").trim();
        String correct = ApiClient.value(item, "correctAnswer").trim();
        String corrected = ApiClient.value(item, "userCorrectAnswer").trim();
        boolean isCorrect = item.optBoolean("isCorrect");
        // A correction counts only when it is non-empty and differs from the correct answer.
        // Example: correct "B" with correction "B" is not corrected; correction "C" is.
        boolean isCorrected = !corrected.isEmpty() && !corrected.equals(correct);
        int errorRed = app.getColor(R.color.error);
        // 作答对照：你的答案 + 判分图标（可读名放在 contentDescription）。
        LinearLayout answer = app.column();
        app.pad(answer, 12, 12);
        answer.setBackground(app.rounded(MainActivity.alpha(secondary, 8), 10));
        LinearLayout answerRow = new LinearLayout(app);
        answerRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout answerText = app.column();
        app.add(answerText, app.text(t("analysis.your.answer"), 12, subtle, true), 0);
        app.add(answerText, app.text(user.isEmpty() ? t("analysis.unanswered") : user, 15, secondary, false), 6);
        answerRow.addView(answerText, new LinearLayout.LayoutParams(0, WRAP, 1));
        // The verdict icon appears only when the user answered; both icons use the error red at
        // alpha 217.
        if (!user.isEmpty()) {
            FrameLayout verdict = new FrameLayout(app);
            verdict.addView(app.icon(isCorrect ? R.drawable.ic_grade_correct : R.drawable.ic_grade_wrong,
                    MainActivity.alpha(errorRed, 217)),
                    new FrameLayout.LayoutParams(app.dp(26), app.dp(26), Gravity.CENTER));
            verdict.setContentDescription(t(isCorrect ? "analysis.correct" : "analysis.wrong"));
            answerRow.addView(verdict, new LinearLayout.LayoutParams(app.dp(34), app.dp(34)));
        }
        app.add(answer, answerRow, 0);
        // 答错或已订正时显示正确答案/订正答案。
        String corrections = corrected.isEmpty() || corrected.equals(correct) ? correct : corrected;
        if ((!isCorrect || isCorrected) && !corrections.isEmpty()) {
            View rule = new View(app);
            rule.setBackgroundColor(MainActivity.alpha(secondary, 26));
            LinearLayout.LayoutParams ruleLp = new LinearLayout.LayoutParams(MATCH, app.dp(1));
            ruleLp.topMargin = app.dp(12);
            answer.addView(rule, ruleLp);
            app.add(answer, app.text(t(isCorrected ? "analysis.corrected.answer" : "analysis.correct.answer"),
                    12, errorRed, true), 12);
            app.add(answer, app.text(corrections, 15, errorRed, false), 6);
        }
        // Without question text the answer block starts flush at the top of the body.
        app.add(body, answer, questionText.isEmpty() ? 0 : 8);
        app.add(card, body, 0);

        // 解题思路：仅答错且有错误原因时显示。
        String solution = ApiClient.value(item, "errorReason").trim();
        // The solution section needs both a wrong verdict and a non-blank errorReason.
        if (!isCorrect && !solution.isEmpty()) {
            questionDivider(card, secondary);
            LinearLayout solutionBox = app.column();
            app.pad(solutionBox, 16, 12);
            app.add(solutionBox, app.text(t("analysis.solution.approach"), 15, ink, true), 0);
            TextView solutionText = app.text(solution, 15, secondary, false);
            solutionText.setLineSpacing(app.dp(6), 1);
            app.add(solutionBox, solutionText, 8);
            app.add(card, solutionBox, 0);
        }
        return card;
    }

    // 左缩进 16dp 的分隔线，右侧不缩进。
    private void questionDivider(LinearLayout parent, int secondary) {
        View rule = new View(app);
        rule.setBackgroundColor(MainActivity.alpha(secondary, 26));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, 1);
        lp.setMarginStart(app.dp(16));
        parent.addView(rule, lp);
    }

    // 全宽分隔线，上方留 8dp。
    private void divider(LinearLayout parent, int secondary) {
        View rule = new View(app);
        rule.setBackgroundColor(MainActivity.alpha(secondary, 26));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, app.dp(1));
        lp.topMargin = app.dp(8);
        parent.addView(rule, lp);
    }

    /**
     * Blank values add nothing, not even a heading. The icon is picked by comparing the title with
     * the translated summary title, so the summary gets the sparkles icon and every other title
     * (including the error and failure sections) gets the document icon.
     */
    private void section(LinearLayout column, String title, String value, int ink, int secondary) {
        if (value.trim().isEmpty()) {
            return;
        }
        int icon = title.equals(t("analysis.image.summary")) ? R.drawable.ic_sparkles : R.drawable.ic_document;
        app.add(column, sectionHeading(title, icon, ink), 28);
        TextView label = app.text(value, 17, ink, false);
        label.setLineSpacing(app.dp(6), 1);
        app.add(column, label, 28);
    }

    // 分析小节标题：主色图标 + 加粗标题。
    private View sectionHeading(String text, int icon, int ink) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(app.icon(icon, app.accent), new LinearLayout.LayoutParams(app.dp(16), app.dp(16)));
        TextView title = app.text(text, 15, ink, true);
        title.setPadding(app.dp(8), 0, 0, 0);
        row.addView(title);
        return row;
    }

    private TextView action(String text, Runnable click) {
        // Accent text on the accent colour at alpha 20.
        return app.button(text, app.accent, MainActivity.alpha(app.accent, 20), click);
    }

    /**
     * Used for every status comparison in this file, including the change check in load().
     */
    private static String status(JSONObject value) {
        return ApiClient.value(value, "analyseStatus");
    }

    // 更多操作弹出菜单：分享、保存、改科目、删除。
    private void menu() {
        // 先关掉已打开的菜单，避免叠出两层。
        if (menuPopup != null) menuPopup.dismiss();
        LinearLayout box = app.column();
        app.pad(box, 0, 8);
        // A focusable popup (third argument true) that is also outside-touchable, so a tap
        // elsewhere closes it.
        menuPopup = new PopupWindow(box, app.dp(260), WRAP, true);
        menuPopup.setBackgroundDrawable(app.rounded(app.surface, 22));
        menuPopup.setElevation(app.dp(12));
        menuPopup.setOutsideTouchable(true);
        menuRow(box, R.drawable.ic_share, t("detail.share.card"), app.accent, () -> share(false), true);
        menuRow(box, R.drawable.ic_download, t("detail.share.save"), app.accent,
                () -> app.withStoragePermission(() -> share(true)), true);
        menuSeparator(box);
        // Changing the subject stays disabled until an analysis has loaded, matching the null
        // check in chooseSubject().
        menuRow(box, R.drawable.ic_tag, t("analysis.subject.change"), app.accent, this::chooseSubject, analysis != null);
        menuSeparator(box);
        menuRow(box, R.drawable.ic_trash, t("detail.delete"), app.getColor(R.color.error),
                () -> BookScreen.delete(this, id, () -> { changed.run(); if (active()) app.navigateBack(); }), true);
        // Negative x offset pulls the popup in from the right edge of the anchor.
        menuPopup.showAsDropDown(menuAnchor, -app.dp(16), app.dp(4), Gravity.END);
    }

    /**
     * Icons are always accent-tinted. The label uses the given colour only when it equals the
     * error colour and ink otherwise, so only the delete row reads red.
     */
    private void menuRow(LinearLayout box, int icon, String text, int color, Runnable click, boolean enabled) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(app.dp(46));
        app.pad(row, 18, 10);
        row.addView(app.icon(icon, app.accent), new LinearLayout.LayoutParams(app.dp(21), app.dp(21)));
        TextView label = app.text(text, 16, color == app.getColor(R.color.error) ? color : app.ink, false);
        label.setPadding(app.dp(14), 0, 0, 0);
        row.addView(label, new LinearLayout.LayoutParams(0, WRAP, 1));
        row.setEnabled(enabled);
        // Disabled rows are shown at 40% opacity.
        row.setAlpha(enabled ? 1f : 0.4f);
        // The popup closes before the action runs, so an action that opens a screen or dialog does
        // not leave the menu above it.
        row.setOnClickListener(view -> { menuPopup.dismiss(); click.run(); });
        app.add(box, row, 0);
    }

    // 菜单分组分隔线（左右缩进 18dp）。
    private void menuSeparator(LinearLayout box) {
        View rule = new View(app);
        rule.setBackgroundColor(app.separator);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, 1);
        lp.setMargins(app.dp(18), app.dp(6), app.dp(18), app.dp(6));
        box.addView(rule, lp);
    }

    // 科目选择页；科目列表未加载时先请求，加载后再打开。
    private void chooseSubject() {
        if (analysis == null) {
            return;
        }
        // An empty map is treated like a missing one and fetched again.
        if (subjects == null || subjects.isEmpty()) {
            request(app.api::subjects, value -> {
                subjects = BookScreen.subjectNames(value, true);
                // It re-enters only with a non-empty result, so an empty server list cannot loop,
                // and only while this page is still active.
                if (active() && !subjects.isEmpty()) chooseSubject();
            });
            return;
        }
        // Codes and names come from the same unchanged map, so index i of one pairs with index i
        // of the other.
        String[] codes = subjects.keySet().toArray(new String[0]);
        String[] names = subjects.values().toArray(new String[0]);
        // indexOf gives -1 when the current subject is not in the list, and then no row gets the
        // check mark.
        int selected = Arrays.asList(codes).indexOf(ApiClient.value(analysis, "subject"));
        app.open(new Screen(app) {
            @Override View view() {
                LinearLayout column = content(20);
                LinearLayout card = app.card();
                for (int index = 0; index < names.length; index++) {
                    if (index > 0) DetailScreen.this.divider(card, app.secondary);
                    LinearLayout row = new LinearLayout(app);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    app.pad(row, 16, 12);
                    row.setMinimumHeight(app.dp(50));
                    row.addView(app.text(names[index], 17, app.ink, false),
                            new LinearLayout.LayoutParams(0, WRAP, 1));
                    if (index == selected) {
                        row.addView(app.text("\u2713", 18, app.accent, true));
                    }
                    int chosen = index;
                    row.setOnClickListener(view -> {
                        // The picker closes first, then the change runs through mutate(), which
                        // reloads the analysis on success.
                        app.navigateBack();
                        DetailScreen.this.mutate(() -> app.api.subject(DetailScreen.this.id, codes[chosen]));
                    });
                    app.add(card, row, 0);
                }
                app.add(column, card, 16);
                View view = page(t("analysis.subject.change"), false, app.scroll(column));
                toolbarLeading(t("common.cancel"), app::navigateBack);
                return view;
            }
        });
    }

    /**
     * Sets reanalyzing and redraws before the request, so the footer spinner appears immediately;
     * mutate() clears the flag in both outcomes.
     */
    private void reanalyze() {
        if (saving) return;
        reanalyzing = true;
        redraw();
        mutate(() -> app.api.reanalyze(id));
    }

    /**
     * Runs one server change, guarded by saving. On success it notifies the owner, reloads the
     * analysis visibly and restarts polling, because a change such as re-analysis usually makes
     * the analysis pending again. On failure it only shows a toast.
     */
    private void mutate(Mutation mutation) {
        if (saving) return;
        saving = true;
        // The Mutation is wrapped in a result-producing task returning null, so it can use the
        // same app.run as value requests.
        app.run(() -> { mutation.run(); return null; }, ignored -> {
            saving = false;
            // The extra redraw removes the footer spinner before the reload result arrives.
            if (reanalyzing) { reanalyzing = false; redraw(); }
            changed.run();
            load(true);
            if (active()) {
                schedule();
            }
        }, err -> {
            saving = false;
            if (reanalyzing) { reanalyzing = false; redraw(); }
            if (active()) app.toast(app.message(err));
        });
    }

    private void openImage() {
        // The decoded bitmap opens in the viewer only if this page is still active when decoding
        // ends.
        request(() -> Media.decode(app.media.imageBytes(path), 2_500), bitmap -> {
            if (active()) {
                app.open(new ImageViewer(app, bitmap, t("detail.title"), true));
            }
        });
    }

    /**
     * Sets saving here; every exit path of requestShareImage() clears it again.
     */
    private void share(boolean save) {
        if (saving) return;
        saving = true;
        requestShareImage(save);
    }

    /**
     * Two stages: decode the photo, render the card in the callback, then a second app.run either
     * builds a share intent or saves to the gallery. The null result is what tells the final
     * callback which outcome to report.
     */
    private void requestShareImage(boolean save) {
        app.run(() -> Media.decode(app.media.imageBytes(path), 1_400), photo -> {
            // If the page closed during decoding, the flag is released and nothing is rendered.
            if (!active()) {
                saving = false;
                return;
            }
            Bitmap output;
            try {
                // Rendering errors, including the too-tall check in renderShareCard(), end in a
                // failure toast rather than propagating.
                output = renderShareCard(photo);
            } catch (Exception error) {
                saving = false;
                app.toast(t("detail.share.failed"));
                return;
            }
            // 保存到相册时返回 null，分享时返回分享 Intent。
            app.run(() -> {
                if (!save) {
                    return app.media.shareImage(output);
                }
                // The file name uses the current epoch milliseconds, so repeated saves get
                // distinct names.
                app.media.saveToGallery(output, "ErrorBook_" + System.currentTimeMillis() + ".jpg");
                return null;
            }, shareIntent -> {
                saving = false;
                if (!active()) return;
                if (shareIntent == null) app.toast(t("detail.image.download.success"));
                else app.share(shareIntent);
            }, error -> {
                saving = false;
                if (active()) app.toast(t("detail.share.failed"));
            });
        }, error -> {
            saving = false;
            if (active()) app.toast(t("detail.share.failed"));
        });
    }

    // 分享卡片：品牌抬头 → 日期 → 原题图 → 分析内容 → 标语与二维码。
    // 卡片固定 420dp 宽；测得高度超过 16000dp 时抛 IllegalArgumentException，
    // 输出位图宽不超过 1200、高不超过 12000 像素。
    private Bitmap renderShareCard(Bitmap input) {
        // Example of the scaling below: at 3x density 420 dp is 1260 px, so the scale is min(1,
        // 1200/1260) ≈ 0.952 and a 4000 px tall card becomes 1200 × 3810. At 2x density (840 px)
        // the scale stays 1.
        int width = app.dp(420);
        LinearLayout card = content(20);
        card.setBackgroundColor(0xfff2f2f7);

        // 品牌抬头：logo + 标题 + 副标题。
        ImageView icon = new ImageView(app);
        icon.setImageResource(R.drawable.app_logo);
        card.addView(icon, new LinearLayout.LayoutParams(app.dp(56), app.dp(56)));
        app.add(card, app.text(t("detail.share.header.title"), 20, Color.BLACK, true), 8);
        app.add(card, app.text(t("detail.share.header.subtitle"), 14, 0xff56565e, false), 5);

        app.add(card, app.text(t("detail.title") + "  " + ApiClient.value(image, "createdAt"), 16, Color.BLACK, true), 18);

        // 原题图：整图不裁剪，最高 480dp。
        ImageView homework = new ImageView(app);
        homework.setImageBitmap(input);
        homework.setScaleType(ImageView.ScaleType.FIT_CENTER);
        homework.setAdjustViewBounds(true);
        homework.setMaxHeight(app.dp(480));
        app.add(card, homework, 12);

        // 分析已完成时附上截图版分析内容。
        if (analysis != null && "COMPLETED".equals(status(analysis))) {
            // Only a COMPLETED analysis is added; a pending or failed one leaves the card with the
            // header, photo and footer only.
            appendAnalysis(card, analysis, false);
        }

        // 标语 + 扫码提示 + 二维码。
        app.add(card, app.text(t("detail.share.tagline"), 16, Color.BLACK, true), 20);
        app.add(card, app.text(t("detail.share.scan"), 14, 0xff56565e, false), 6);
        ImageView qr = new ImageView(app);
        qr.setImageResource(R.drawable.share_qr);
        card.addView(qr, new LinearLayout.LayoutParams(app.dp(128), app.dp(128)));

        // An exact width and unspecified height give the card its natural height.
        card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int measuredHeight = card.getMeasuredHeight();
        if (measuredHeight <= 0 || measuredHeight > app.dp(16_000)) throw new IllegalArgumentException();
        // layout() must run before draw(), or the children would have no positions.
        card.layout(0, 0, width, measuredHeight);
        // The scale never enlarges, and it shrinks to whichever limit binds first: 1200 px wide or
        // 12000 px tall.
        float scale = Math.min(1f, Math.min(1_200f / width, 12_000f / measuredHeight));
        Bitmap output = Bitmap.createBitmap(Math.round(width * scale), Math.round(measuredHeight * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.scale(scale, scale);
        card.draw(canvas);
        return output;
    }

    /**
     * Caps the page content at 760 dp wide.
     */
    @Override int pageMaxWidthDp() { return 760; }

    /**
     * Lets mutation bodies throw checked exceptions, which mutate() passes to app.run's error
     * callback.
     */
    private interface Mutation { void run() throws Exception; }

    /**
     * Full-screen image viewer. With mistake true it is a black, immersive, status-bar-hidden
     * layout with close and download buttons overlaid at the top; otherwise it is a regular page
     * with a dark toolbar and a download entry in a popup.
     */
    static final class ImageViewer extends Screen {
        private final Bitmap image;
        private final String title;
        private final boolean mistake;
        private PopupWindow downloadMenu;

        ImageViewer(MainActivity app, Bitmap image, String title, boolean mistake) { super(app); this.image = image; this.title = title; this.mistake = mistake; }
        @Override boolean immersive() { return true; }
        @Override boolean hidesStatusBar() { return mistake; }
        @Override void leave() { if (downloadMenu != null) downloadMenu.dismiss(); }
        @Override View view() {
            // Saving always asks for storage permission first, then writes the bitmap already
            // shown rather than fetching it again.
            Runnable save = () -> app.withStoragePermission(() -> request(() -> {
                app.media.saveToGallery(image, "ErrorBook_" + System.currentTimeMillis() + ".jpg");
                return null;
            }, ignored -> app.toast(t("detail.image.download.success"))));
            if (mistake) {
                FrameLayout layout = new FrameLayout(app);
                layout.setBackgroundColor(Color.BLACK);
                // 图片铺满，关闭和下载按钮叠加在顶部。
                layout.addView(new ZoomImage(app, image, false), new FrameLayout.LayoutParams(MATCH, MATCH));

                LinearLayout controls = new LinearLayout(app);
                controls.setGravity(Gravity.CENTER_VERTICAL);
                controls.setPadding(app.dp(16), app.dp(12), app.dp(16), 0);
                controls.addView(viewerButton(R.drawable.ic_close, t("common.close"), app::navigateBack),
                        new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
                View fill = new View(app);
                // The weight-1 filler pushes the download button to the right end.
                controls.addView(fill, new LinearLayout.LayoutParams(0, 1, 1));
                controls.addView(viewerButton(R.drawable.ic_download, t("detail.image.download"), save),
                        new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
                layout.addView(controls, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP));
                return layout;
            }
            LinearLayout layout = app.column();
            layout.setBackgroundColor(Color.BLACK);
            layout.addView(new ZoomImage(app, image, false), new LinearLayout.LayoutParams(MATCH, 0, 1));
            View page = page(title, true, layout);
            darkToolbar();
            // 下载入口放在工具栏的更多菜单中。
            String menuTitle = t("detail.image.download");
            // Registered with a no-op and then given a real listener, because the listener needs
            // the returned anchor view itself.
            View anchor = toolbarIcon(R.drawable.ic_more, menuTitle, () -> {});
            anchor.setOnClickListener(view -> {
                // Any earlier popup is closed before a new one is built, so repeated taps never
                // stack two menus.
                if (downloadMenu != null) downloadMenu.dismiss();
                // The item closes the popup before saving, so the permission prompt is not covered
                // by it.
                TextView item = app.button(menuTitle, Color.WHITE, 0xff27272a, () -> { downloadMenu.dismiss(); save.run(); });
                downloadMenu = new PopupWindow(item, app.dp(224), WRAP, true);
                downloadMenu.setBackgroundDrawable(app.rounded(0xff27272a, 20));
                downloadMenu.setElevation(app.dp(8));
                downloadMenu.setOutsideTouchable(true);
                downloadMenu.showAsDropDown(anchor, -app.dp(12), app.dp(4), Gravity.END);
            });
            return page;
        }

        private View viewerButton(int iconId, String description, Runnable click) {
            FrameLayout button = new FrameLayout(app);
            button.setBackground(app.rounded(0x59000000, 100));
            button.addView(app.icon(iconId, Color.WHITE), new FrameLayout.LayoutParams(app.dp(20), app.dp(20), Gravity.CENTER));
            button.setContentDescription(description);
            button.setOnClickListener(view -> click.run());
            return button;
        }
    }

    /**
     * Edits the user's corrected answer for one question: it shows the question, the user's answer
     * and the correct answer read-only, with an input prefilled from the existing correction.
     */
    private static final class CorrectionScreen extends Screen {
        private final JSONObject question;
        private boolean saving;
        CorrectionScreen(MainActivity app, JSONObject question) { super(app); this.question = question; }

        @Override View view() {
            LinearLayout column = content(20);
            String[] keys = {"questionText", "userAnswer", "correctAnswer"};
            String[] names = {"analysis.correction.question", "analysis.your.answer", "analysis.correction.ai.answer"};
            for (int index = 0; index < keys.length; index++) {
                TextView label = app.text(t(names[index]), 14, app.getColor(R.color.tertiary_ink), false);
                app.add(column, label, index == 0 ? 0 : 20);
                TextView value = app.text(ApiClient.value(question, keys[index]), 17, app.ink, false);
                app.pad(value, 12, 12);
                value.setBackground(app.rounded(app.surface, 12));
                app.add(column, value, 8);
            }
            app.add(column, app.text(t("analysis.correction.input.title"), 14, app.secondary, false), 20);
            EditText input = app.input(t("analysis.correction.placeholder"), ApiClient.value(question, "userCorrectAnswer"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinHeight(app.dp(148));
            input.setGravity(Gravity.TOP | Gravity.START);
            app.add(column, input, 8);
            app.add(column, app.text(t("analysis.correction.note"), 13, app.secondary, false), 10);
            TextView save = app.primary(t("analysis.correction.save"), () -> {
                // The saving flag blocks a second submit while the request is in flight.
                if (saving) return;
                String answer = input.getText().toString().trim();
                // Blank input is rejected locally; surrounding whitespace is trimmed before
                // sending.
                if (answer.isEmpty()) { app.toast(t("analysis.correction.empty")); return; }
                saving = true;
                // The question's own id is sent, not the image id. On success the screen closes
                // and then shows the saved toast, but only if it is still active.
                app.run(() -> { app.api.correct(question.optLong("id"), answer); return null; }, ignored -> { saving = false; if (active()) { app.navigateBack(); app.toast(t("analysis.correction.saved")); } }, error -> { saving = false; if (active()) app.toast(app.message(error)); });
            });
            app.add(column, save, 20);
            return page(t("analysis.correction.title"), true, app.scroll(column));
        }
    }
}
