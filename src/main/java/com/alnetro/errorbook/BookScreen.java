/*
 * The book tab: the user's mistake questions page by page with a subject filter and stats, or,
 * with ordinary set, the ordinary images, or, with today set, everything added today. Pulling
 * down refreshes and scrolling to the end loads the next page. The first page of the book and of
 * the ordinary images is saved through Media and shown as an offline copy when the network is
 * gone; MainActivity refreshes an offline book when a network returns or the app resumes.
 * The static helpers are shared with the detail, upload and profile screens.
 */
package com.alnetro.errorbook;

import static com.alnetro.errorbook.MainActivity.WRAP;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves one of three modes fixed at construction, either the book, the ordinary
 * images or today's additions. The fields below are shared by load, show and view: load sets
 * loading, its callbacks clear it and fill items, and every redraw rebuilds the whole page from
 * these fields.
 */
final class BookScreen extends Screen {
    /**
     * Code and display name pairs that subjectName falls back on when the server gives no name; a
     * code missing here is shown as the code itself.
     */
    private static final String[][] SUBJECTS = {
            {"CHINESE", "语文"}, {"MATH", "数学"}, {"ENGLISH", "英语"}, {"PHYSICS", "物理"},
            {"CHEMISTRY", "化学"}, {"BIOLOGY", "生物"}, {"HISTORY", "历史"}, {"GEOGRAPHY", "地理"},
            {"POLITICS", "政治"}, {"OTHER", "其他"}};
    /**
     * Reads the first 19 characters of createdAt in relative and writes today's bounds in
     * dateRange, so both use the same format.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final boolean ordinary;
    private final boolean today;
    /** True while the list on display is the saved copy, shown because the network was gone. */
    boolean offline;
    /** Set when uploads or deletions changed the book; the next entry reloads it. */
    boolean dirty;
    /**
     * Stays null until a first page arrives, and a subject chip sets it back to null; view shows
     * the loading or error message while it is null.
     */
    private List<JSONObject> items;
    private JSONObject stats;
    private Map<String, String> subjects = new LinkedHashMap<>();
    /** The subject filter; null shows every subject. */
    private String subject;
    /**
     * The last page that returned records. more() counts 20 records per page: with total 45, after
     * page 2 it has 40 < 45 and loads page 3, and after page 3 it has 60 ≥ 45 and stops.
     */
    private int pageNumber;
    private long total;
    /**
     * Guards against a scroll, a pull and a chip tap starting loads that overlap.
     */
    private boolean loading;
    private String error = "";
    /**
     * Kept because each redraw builds a new ScrollView, which starts at the top; show resets it to
     * 0 for a first page.
     */
    private int scrollY;

    BookScreen(MainActivity app, boolean ordinary) { this(app, ordinary, false); }

    BookScreen(MainActivity app, boolean ordinary, boolean today) {
        super(app);
        this.ordinary = ordinary;
        this.today = today;
    }

    /**
     * Loads only on the first entry or after a change, so switching tabs keeps the loaded pages
     * and the scroll position.
     */
    @Override void enter() {
        if (items == null || dirty) refresh();
    }

    /** Loads the first page again, with the stats, and the subjects while they are missing. */
    void refresh() {
        // Cleared before loading, so a change that arrives during this load marks the book again
        // for the next entry.
        dirty = false;
        load(1);
        // Only the main book shows filters, so only it asks for subjects, once; a failed call is
        // ignored and the filter row stays hidden.
        if (!ordinary && !today && subjects.isEmpty())
            app.run(app.api::subjects, value -> { subjects = subjectNames(value, false); redraw(); }, failure -> {});
    }

    private void load(int number) {
        loading = true;
        String[] range = dateRange(today);
        // Both values are captured here, so a chip tap during the call does not change what this
        // request asked for or whether its result is saved.
        String filter = subject;
        request(() -> {
            JSONObject result = new JSONObject();
            // Ordinary mode fetches every image in one call and filters on the device, so total
            // equals the number of records and there is no second page.
            if (ordinary) {
                JSONArray records = new JSONArray();
                for (JSONObject image : objects(app.api.images(null, null, null, null)))
                    if (isOrdinary(image)) records.put(image);
                return result.put("records", records).put("total", records.length());
            }
            JSONObject page = app.api.page(number, filter, null, range[0], range[1]);
            // Stats come only with the first page of the book; later pages leave them alone
            // because show keeps the old stats when a result has none.
            if (!today && number == 1) result.put("stats", app.api.stats(filter));
            return result.put("records", page.optJSONArray("records")).put("total", page.optLong("total"));
        }, result -> {
            loading = false;
            error = "";
            if (offline) app.toast(t("offline.connectivity.restored"));
            offline = false;
            // Only an unfiltered first page is saved, so the offline copy is always the start of
            // the full list.
            if (number == 1 && !today && filter == null) app.media.writeList(ordinary, result);
            show(result, number);
        }, failure -> {
            loading = false;
            // The saved copy is used only for an IOException while the device reports no network,
            // on a first page outside today mode; other failures set error.
            JSONObject saved = failure instanceof IOException && !app.online() && !today && number == 1
                    ? app.media.readList(ordinary) : null;
            if (saved != null) {
                offline = true;
                // The saved copy is unfiltered, so the filter is reset to match what is shown.
                subject = null;
                show(saved, 1);
                app.toast(t("offline.loaded.from.cache"));
            } else {
                error = app.message(failure);
                redraw();
            }
        });
    }

    private void show(JSONObject result, int number) {
        List<JSONObject> records = objects(result.optJSONArray("records"));
        // A first page replaces the list and any later page appends to it.
        if (number == 1) items = new ArrayList<>();
        if (result.has("stats")) stats = result.optJSONObject("stats");
        // Ordinary images are listed on their own page, not in the book.
        for (JSONObject record : records) if (ordinary || today || !isOrdinary(record)) items.add(record);
        total = result.optLong("total");
        // An empty page leaves pageNumber at the last page that had records, for example 2 after
        // an empty page 3.
        pageNumber = records.isEmpty() ? number - 1 : number;
        if (number == 1) scrollY = 0;
        redraw();
    }

    /**
     * Ordinary lists arrive in one piece and the offline copy holds only page one, so neither
     * loads further pages.
     */
    private boolean more() { return !ordinary && !offline && pageNumber * 20L < total; }

    @Override View view() {
        LinearLayout body = content(16);
        if (offline) {
            TextView banner = app.text(t("offline.banner"), 13, Color.WHITE, true);
            banner.setBackground(app.rounded(app.warm, 12));
            app.pad(banner, 14, 10);
            app.add(body, banner, 0);
        }
        if (!ordinary && !today && !subjects.isEmpty() && !offline) app.add(body, filters(), 8);
        app.add(body, dashboard(), 12);
        // The message shows before anything is loaded, or while a refresh runs on an empty list;
        // the retry button appears only once an error is set.
        if (items == null || (items.isEmpty() && loading)) {
            TextView message = app.text(error.isEmpty() ? t("common.loading") : error, 14, app.secondary, false);
            message.setGravity(Gravity.CENTER);
            app.add(body, message, 40);
            if (!error.isEmpty()) app.add(body, app.primary(t("common.retry"), this::refresh), 16);
        } else if (items.isEmpty()) {
            // The key is chosen with today first, then ordinary, then a filtered book, then the
            // whole book; title and hint add their suffix to it.
            String key = today ? "upload.todayAdded.empty" : ordinary ? "ordinary.empty"
                    : subject != null ? "image.subject.empty" : "image.empty";
            TextView title = app.text(t(key + ".title"), 16, app.ink, true);
            title.setGravity(Gravity.CENTER);
            app.add(body, title, 48);
            TextView hint = app.text(t(key + ".hint"), 13, app.secondary, false);
            hint.setGravity(Gravity.CENTER);
            app.add(body, hint, 8);
        } else {
            for (JSONObject item : items) app.add(body, item(item), 12);
            // An error from a later page shows under the items already loaded instead of replacing
            // them.
            if (!error.isEmpty()) app.add(body, app.text(error, 13, app.secondary, false), 12);
        }
        ScrollView scroll = app.scroll(body);
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            scrollY = y;
            // Near the end the next page is loaded.
            if (!loading && more() && y + view.getHeight() >= body.getHeight() - app.dp(200)) load(pageNumber + 1);
        });
        int restoreY = scrollY;
        // Copied into a local because the scroll listener keeps changing scrollY; post waits for
        // layout, so the content is tall enough to scroll to.
        if (restoreY != 0) scroll.post(() -> scroll.scrollTo(0, restoreY));
        // Returns false and does nothing while a load runs; otherwise it refreshes and returns
        // true.
        ElasticPullLayout pull = new ElasticPullLayout(app, scroll, () -> {
            if (loading) return false;
            refresh();
            return true;
        });
        String title = today ? t("upload.todayAdded.list.title") : ordinary ? t("ordinary.title") : t("image.title");
        // Only the ordinary and today pages get a back button.
        return page(title, ordinary || today, pull);
    }

    private View filters() {
        LinearLayout row = new LinearLayout(app);
        Map<String, String> options = new LinkedHashMap<>();
        // LinkedHashMap accepts a null key, so the all chip comes first and matches a null
        // subject.
        options.put(null, t("image.subject.all"));
        options.putAll(subjects);
        for (Map.Entry<String, String> option : options.entrySet()) {
            boolean selected = option.getKey() == null ? subject == null : option.getKey().equals(subject);
            TextView chip = app.text(option.getValue(), 14, selected ? Color.WHITE : app.ink, selected);
            chip.setBackground(app.rounded(selected ? app.accent : app.surface, 50));
            app.pad(chip, 14, 7);
            chip.setOnClickListener(view -> {
                // A tap on the selected chip, or during a load, does nothing; otherwise clearing
                // items brings back the loading message while the filtered first page loads.
                if (selected || loading) return;
                subject = option.getKey();
                items = null;
                redraw();
                refresh();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP, WRAP);
            params.setMarginEnd(app.dp(8));
            row.addView(chip, params);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(app);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        return scroll;
    }

    private View dashboard() {
        LinearLayout card = new LinearLayout(app);
        card.setBackground(app.rounded(app.surface, 14));
        app.pad(card, 8, 14);
        String prefix = ordinary ? "ordinary.dashboard." : "image.dashboard.";
        int todayCount = 0;
        // Counts loaded items whose label starts with today's prefix, so it covers only the pages
        // loaded so far.
        if (items != null) for (JSONObject item : items) if (relative(ApiClient.value(item, "createdAt")).startsWith("今天")) todayCount++;
        // Server stats are used when present outside today mode; ordinary mode never requests
        // them, so it and today mode count locally, where -1 stands for not loaded yet.
        if (stats != null && !today) {
            cell(card, t(prefix + "total"), stats.optLong("collected"));
            cell(card, t(prefix + "today"), stats.optLong("todayNew"));
            cell(card, t(prefix + "pending"), stats.optLong("pendingAnalysis"));
        } else {
            cell(card, t(prefix + "total"), items == null ? -1 : total);
            cell(card, t(prefix + "today"), items == null ? -1 : todayCount);
        }
        return card;
    }

    private void cell(LinearLayout card, String label, long value) {
        LinearLayout cell = app.column();
        cell.setGravity(Gravity.CENTER);
        // A negative value shows as a dash pair, for counts not known yet.
        cell.addView(app.text(value < 0 ? "--" : String.valueOf(value), 20, app.ink, true));
        app.add(cell, app.text(label, 12, app.secondary, false), 4);
        card.addView(cell, new LinearLayout.LayoutParams(0, WRAP, 1));
    }

    private View item(JSONObject item) {
        LinearLayout card = app.card();
        ImageView image = app.remote(ApiClient.value(item, "imageUrl"), 150);
        card.addView(image);
        LinearLayout meta = new LinearLayout(app);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        app.pad(meta, 14, 10);
        // The first match wins: ordinary badge, then processing, then failed, and only then the
        // subject name.
        String label = isOrdinary(item) ? t("analysis.ordinary.badge")
                : pending(item) ? t("analysis.status.processing")
                : "FAILED".equals(ApiClient.value(item, "analyseStatus")) ? t("analysis.status.failed")
                : subjectName(ApiClient.value(item, "subject"));
        meta.addView(app.text(label, 14, app.accent, true), new LinearLayout.LayoutParams(0, WRAP, 1));
        meta.addView(app.text(relative(ApiClient.value(item, "createdAt")), 12, app.secondary, false));
        card.addView(meta);
        card.setContentDescription(t("image.tap.hint"));
        // The detail screen gets a callback that marks the book dirty, so the next entry reloads
        // it.
        card.setOnClickListener(view -> app.open(new DetailScreen(app, item, () -> dirty = true)));
        return card;
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();
        // A null array gives an empty list, and entries that are not objects are skipped.
        if (array != null) for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object != null) objects.add(object);
        }
        return objects;
    }

    /** True while the analysis has not settled as COMPLETED or FAILED. */
    static boolean pending(JSONObject analysis) {
        String status = ApiClient.value(analysis, "analyseStatus");
        // Any other status, a missing one included, counts as pending.
        return !"COMPLETED".equals(status) && !"FAILED".equals(status);
    }

    /** An ordinary image is a photo without questions, such as a page of notes. */
    static boolean isOrdinary(JSONObject analysis) { return "ORDINARY".equals(ApiClient.value(analysis, "imageType")); }

    /**
     * Subject codes and names in the server's order; entries may be codes or objects with code and
     * name. OTHER is kept only with includeOther.
     */
    static Map<String, String> subjectNames(JSONArray array, boolean includeOther) {
        Map<String, String> names = new LinkedHashMap<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject entry = array.optJSONObject(index);
            // A plain string entry is taken as the code with no name, so subjectName supplies the
            // name.
            String code = entry == null ? array.optString(index) : ApiClient.value(entry, "code");
            String name = entry == null ? "" : ApiClient.value(entry, "name");
            // Entries with an empty code are dropped, and OTHER is dropped unless includeOther is
            // set; the book passes false.
            if (code.isEmpty() || (!includeOther && "OTHER".equals(code))) continue;
            names.put(code, name.isEmpty() ? subjectName(code) : name);
        }
        return names;
    }

    static String subjectName(String code) {
        for (String[] subject : SUBJECTS) if (subject[0].equals(code)) return subject[1];
        // An empty code is shown as the other subject's name, and an unknown code as it is.
        return code.isEmpty() ? "其他" : code;
    }

    /** "今天 09:30", "昨天 21:05", "3月2日" or "2025年3月2日"; text that is no time stays as it is. */
    static String relative(String createdAt) {
        LocalDateTime time;
        // Longer stamps are cut to 19 characters first, so a value ending in ":15.123" still
        // parses to the minute; text that does not parse is returned unchanged.
        try { time = LocalDateTime.parse(createdAt.length() > 19 ? createdAt.substring(0, 19) : createdAt, STAMP); }
        catch (RuntimeException invalid) { return createdAt; }
        LocalDate day = time.toLocalDate();
        LocalDate now = LocalDate.now();
        String clock = String.format(java.util.Locale.CHINA, "%02d:%02d", time.getHour(), time.getMinute());
        if (day.equals(now)) return "今天 " + clock;
        if (day.equals(now.minusDays(1))) return "昨天 " + clock;
        // A day earlier than yesterday in the current year is shown without its year.
        if (day.getYear() == now.getYear()) return day.getMonthValue() + "月" + day.getDayOfMonth() + "日";
        return day.getYear() + "年" + day.getMonthValue() + "月" + day.getDayOfMonth() + "日";
    }

    /** Asks first, then deletes the image; done runs after the deletion. */
    static void delete(Screen owner, long id, Runnable done) {
        // Nothing is deleted until the user confirms; the result only reaches the owner while it
        // is the screen on display.
        MainActivity app = owner.app;
        app.confirmation.showDestructive(owner.t("detail.delete.confirm"), "", owner.t("common.delete"),
                () -> owner.request(() -> {
                    app.api.deleteImage(id);
                    return null;
                }, ignored -> {
                    // The book is invalidated before done runs, so any book screen reloads on its
                    // next entry.
                    app.invalidateBook();
                    done.run();
                    app.toast(owner.t("image.delete.success"));
                }));
    }

    /** createdAfter and createdBefore bounding today, or two nulls for no bound. */
    static String[] dateRange(boolean today) {
        // Two nulls, so the page request has no date bounds.
        if (!today) return new String[2];
        LocalDate day = LocalDate.now();
        // The upper bound is the start of the next day, so the range covers every time of the
        // current day.
        return new String[]{day.atStartOfDay().format(STAMP), day.plusDays(1).atStartOfDay().format(STAMP)};
    }
}
