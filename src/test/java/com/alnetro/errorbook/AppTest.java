/*
 * Drives MainActivity end to end under Robolectric against the StubServer that Host.stub starts
 * once for the whole JVM, building a fresh activity for each test in launch and tearing it down in
 * close. Tests mostly work through what is visible: text finds a view by its text or content
 * description, click climbs to the nearest clickable ancestor and idles the main looper, and
 * waitFor polls a condition while idling, because the HTTP calls answer on other threads. The
 * private screen field of MainActivity is read by reflection to check which screen is current.
 * Each sign-in uses a new phone number, so users left on the shared StubServer by earlier tests do
 * not carry over.
 */
package com.alnetro.errorbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import stubs.StubServer;

/** The jobs, each driven through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    /**
     * Static so that every AppTest instance, one per test under JUnit, draws from the same counter
     * and phone() never repeats a number within the run.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();
    private StubServer stub;
    private ActivityController<MainActivity> controller;
    private MainActivity app;

    @Before
    public void launch() throws Exception {
        // Host.stub only creates the server on its first call, so later tests and a second launch
        // reuse it with all its users and images.
        stub = Host.stub();
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views are attached to a window that roots() can reach.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        // Lets the work posted during start-up run before the test reads the screen.
        idle();
    }

    @After
    public void close() { controller.pause().stop().destroy(); }

    /**
     * Asking for a code with the agreement box unchecked must only bring up the agreement notice;
     * signIn then checks the box and finishes the code flow.
     */
    @Test
    public void signInNeedsAgreementThenLogsInWithTheSmsCode() {
        String phone = phone();
        ((EditText) find(EditText.class)).setText(phone);
        click(app.t("login.get.code"));
        idle();
        assertNotNull(text(app.t("login.agreement.required")));
        signIn(phone);
        assertTrue(screen() instanceof BookScreen);
        assertNotNull(text(app.t("tab.profile")));
    }

    /**
     * Clicks the first clickable span in any visible spanned text and expects a DocumentScreen
     * whose text contains 服务; back must return to the LoginScreen.
     */
    @Test
    public void readsTheTermsFromAssets() {
        for (TextView view : all(TextView.class)) {
            if (!(view.getText() instanceof Spanned)) continue;
            Spanned text = (Spanned) view.getText();
            ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
            // Stops after the first span, so only one document is opened.
            if (spans.length > 0) { spans[0].onClick(view); break; }
        }
        waitFor(() -> screen() instanceof DocumentScreen);
        assertNotNull(text("服务"));
        app.onBackPressed();
        waitFor(() -> screen() instanceof LoginScreen);
    }

    /**
     * Settings is opened on the profile tab and back must return to the very same ProfileScreen;
     * leaving for the images tab and coming back must also restore it, and back from the profile
     * root must land on the BookScreen.
     */
    @Test
    public void tabsKeepTheirOwnBackStacksAndBackReturnsThroughThem() {
        signIn(phone());
        click(app.t("tab.profile"));
        Screen profile = screen();
        assertTrue(profile instanceof ProfileScreen);
        click(app.t("profile.settings"));
        app.onBackPressed();
        idle();
        // assertEquals here holds only when the screen object itself is brought back, since
        // Screen's equals is not shown to be overridden.
        assertEquals(profile, screen());
        click(app.t("tab.images"));
        assertTrue(screen() instanceof BookScreen);
        click(app.t("tab.profile"));
        assertEquals(profile, screen());
        app.onBackPressed();
        idle();
        assertTrue(screen() instanceof BookScreen);
    }

    /**
     * Checks two paths to expiry: a user refresh and a nickname save. Each time expireSessions
     * clears the server's tokens, so the next authorised request gets the 401 AUTH_REQUIRED answer
     * from the StubServer's route.
     */
    @Test
    public void expiredSessionShowsTheNoticeAndReturnsToSignIn() {
        signIn(phone());
        stub.expireSessions();
        app.refreshUser();
        waitFor(() -> screen() instanceof LoginScreen);
        assertNotNull(text(app.t("auth.session.expired")));
        // openSettings signs in again with a new number, so the second expiry starts from a live
        // session.
        openSettings();
        editNickname("小明");
        stub.expireSessions();
        click(app.t("common.save"));
        waitFor(() -> screen() instanceof LoginScreen);
        assertNotNull(text(app.t("auth.session.expired")));
    }

    /**
     * Uploads a black 300×400 portrait picture and follows it through the book list, the detail
     * screen, a subject change, the image download and deletion. The stub averages brightness 0
     * for it and picks SUBJECTS[0 % 5], MATH, which is why the question text ends in
     * 数学练习题（300×400）.
     */
    @Test
    public void uploadedQuestionIsAnalysedListedRefiledAndDeleted() throws Exception {
        signIn(phone());
        upload(picture(300, 400));
        // The upload runs on background threads, so the test waits for the queue's own count
        // rather than the screen.
        waitFor(() -> app.uploads.count(UploadQueue.State.FINISHED) == 1);
        app.onBackPressed();
        idle();
        assertTrue(screen() instanceof UploadScreen);
        click(app.t("tab.images"));
        // 今天 followed by a space is the label BookScreen.relative gives to items created today, as
        // RulesTest checks.
        waitFor(() -> text("今天 ") != null);
        click("今天 ");
        assertTrue(screen() instanceof DetailScreen);
        // The stub only copies the analysis into the image after ANALYSIS_MILLIS (1.5 s), so the
        // question text can appear some rounds of waitFor later.
        waitFor(() -> text("数学练习题（300×400）") != null);
        click("更多操作");
        click(app.t("analysis.subject.change"));
        click("物理");
        // The subject change must leave the detail screen current and show the new subject.
        waitFor(() -> screen() instanceof DetailScreen && text("物理") != null);
        click(app.t("detail.image.zoom.hint"));
        waitFor(() -> text(app.t("detail.image.download")) != null);
        click(app.t("detail.image.download"));
        waitFor(() -> text(app.t("detail.image.download.success")) != null);
        app.onBackPressed();
        idle();
        click("更多操作");
        click(app.t("detail.delete"));
        click(app.t("common.delete"));
        waitFor(() -> screen() instanceof BookScreen);
        // Waits for the list entry itself to go, not only for the switch back to the book.
        waitFor(() -> text("今天 ") == null);
        assertNotNull(text(app.t("image.delete.success")));
    }

    /**
     * Replaces the picture's bytes with text so that reading it in the upload job fails, checks
     * the error is shown, puts the JPEG back and retries every failed job.
     */
    @Test
    public void failedUploadShowsItsErrorAndRetries() throws Exception {
        signIn(phone());
        Uri picture = picture(200, 300);
        // Keeps the real JPEG bytes so they can be written back before the retry.
        byte[] image = java.nio.file.Files.readAllBytes(new File(picture.getPath()).toPath());
        java.nio.file.Files.write(new File(picture.getPath()).toPath(), "不是图片".getBytes("UTF-8"));
        upload(picture);
        waitFor(() -> app.uploads.count(UploadQueue.State.FAILED) == 1);
        // This is not the stub's message for an unreadable picture, so the test expects the
        // failure before the file reaches the server.
        assertNotNull(text("图片无法读取"));
        java.nio.file.Files.write(new File(picture.getPath()).toPath(), image);
        click(app.t("upload.progress.retry.all"));
        waitFor(() -> app.uploads.count(UploadQueue.State.FINISHED) == 1);
    }

    @Test
    public void personalInfoSavesTheNickname() {
        openSettings();
        editNickname("小明");
        click(app.t("common.save"));
        waitFor(() -> text(app.t("profile.edit.saved")) != null);
        assertNotNull(text("小明"));
    }

    /**
     * Writes a 2048-byte file into cacheDir/images so there is something to clear; the settings
     * label is then clicked twice and cacheSize must read 0 with the empty-cache text showing.
     */
    @Test
    public void clearingTheCacheEmptiesTheImageCache() throws Exception {
        File images = new File(app.getCacheDir(), "images");
        images.mkdirs();
        java.nio.file.Files.write(new File(images, "cached").toPath(), new byte[2048]);
        openSettings();
        click(app.t("settings.clear.cache"));
        click(app.t("settings.clear.cache"));
        assertEquals(0, app.media.cacheSize());
        assertNotNull(text(app.t("settings.clear.cache.empty")));
    }

    /**
     * The logout label is clicked twice before the app must be back at sign-in with no user in the
     * session.
     */
    @Test
    public void logOutFromSettingsReturnsToSignIn() {
        openSettings();
        click(app.t("settings.logout"));
        click(app.t("settings.logout"));
        waitFor(() -> screen() instanceof LoginScreen);
        assertEquals(null, app.session.user());
    }

    /**
     * Signs in and waits for the loaded book, ends that activity, takes away the network in the
     * ConnectivityManager shadow and stops the server, then launches again: the new book must show
     * the offline banner and no subject filter. After the server and network return, each
     * registered network callback is told by hand, and the banner must go and the subjects come
     * back.
     */
    @Test
    public void bookStartedOfflineShowsItsCopyAndReloadsWithSubjectsWhenTheNetworkReturns() throws Exception {
        signIn(phone());
        waitFor(() -> text(app.t("image.subject.all")) != null && text(app.t("image.empty.title")) != null);
        close();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // restart sits in finally so the shared server is listening again for later tests even if
        // the offline checks fail.
        stub.stop();
        try {
            launch();
            waitFor(() -> text(app.t("offline.banner")) != null);
            assertEquals(null, text(app.t("image.subject.all")));
        } finally {
            stub.restart();
        }
        connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The callbacks are invoked directly so the app hears that the network came back.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(connectivity.getActiveNetwork());
        waitFor(() -> text(app.t("offline.banner")) == null);
        assertTrue(screen() instanceof BookScreen);
        assertNotNull(text(app.t("image.subject.all")));
    }

    /**
     * Uploads a portrait picture and a landscape one; the StubServer files a picture wider than
     * tall as an ORDINARY image. The profile counters must equal the server's stats and the
     * ordinary list must hold one entry.
     */
    @Test
    public void profileCountsTheBookAndListsTheOrdinaryImages() throws Exception {
        signIn(phone());
        upload(picture(300, 400), picture(400, 300));
        waitFor(() -> app.uploads.count(UploadQueue.State.FINISHED) == 2);
        JSONObject[] settled = new JSONObject[1];
        // Calls the API on the test thread until the server has settled both analyses, so the
        // numbers compared below no longer change.
        waitFor(() -> {
            try { settled[0] = app.api.stats(null); } catch (Exception e) { throw new AssertionError(e); }
            return settled[0].optInt("pendingAnalysis") == 0;
        });
        JSONObject stats = settled[0];
        app.onBackPressed();
        idle();
        click(app.t("tab.profile"));
        waitFor(() -> text("--") == null);
        // Each pair names a stats key and the label whose parent holds that number as its first
        // child.
        for (String[] cell : new String[][] {{"collected", "profile.total"}, {"pendingAnalysis", "profile.this.month"},
                {"weeklyNew", "profile.streak"}}) {
            ViewGroup shown = (ViewGroup) text(app.t(cell[1])).getParent();
            assertEquals(String.valueOf(stats.getInt(cell[0])), ((TextView) shown.getChildAt(0)).getText().toString());
        }
        // Only the portrait counts, because the stub's stats skip ORDINARY images.
        assertEquals(1, stats.getInt("collected"));
        click(app.t("profile.ordinary.images"));
        waitFor(() -> text("今天 ") != null);
        int listed = 0;
        for (TextView view : all(TextView.class)) if (view.getText().toString().startsWith("今天 ")) listed++;
        assertEquals(1, listed);
    }

    /**
     * The delete action starts disabled and checking the acknowledgement box enables it; after the
     * confirm step the app must be back at sign-in.
     */
    @Test
    public void deletingTheAccountNeedsTheAcknowledgement() {
        openSettings();
        click(app.t("settings.delete.account"));
        assertFalse(text(app.t("delete.account.action")).isEnabled());
        find(CheckBox.class).performClick();
        click(app.t("delete.account.action"));
        click(app.t("delete.account.confirm.action"));
        waitFor(() -> screen() instanceof LoginScreen);
    }

    /**
     * Writes a black JPEG of the given size into the cache dir and returns its file Uri; the name
     * carries the size, so two sizes do not overwrite each other, while a second call with the
     * same size does.
     */
    private Uri picture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        File file = new File(app.getCacheDir(), "picture-" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return Uri.fromFile(file);
    }

    /** Picks the pictures in the upload tab's album. */
    private void upload(Uri... pictures) {
        click(app.t("tab.upload"));
        click(app.t("upload.cameraFirst.album"));
        // The first pick goes both into the ClipData and into the intent's data, like a
        // multi-select picker result.
        ClipData picks = ClipData.newRawUri(null, pictures[0]);
        for (int index = 1; index < pictures.length; index++) picks.addItem(new ClipData.Item(pictures[index]));
        Intent result = new Intent().setData(pictures[0]);
        result.setClipData(picks);
        // Answers the activity the album click started for a result with RESULT_OK and these
        // picks; when the click started none, getNextStartedActivityForResult gives null and the
        // test fails.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    /**
     * 1390000 plus the counter padded to four digits, so the 7th call gives 13900000007, eleven
     * digits that pass the stub's 1\d{10} check; past 9999 the number would grow too long.
     */
    private static String phone() { return "1390000" + String.format("%04d", PHONES.incrementAndGet()); }

    /**
     * Enters the number, ticks the agreement box only when unticked, asks for a code and types the
     * code the StubServer recorded; entering the code alone must lead to the BookScreen.
     */
    private void signIn(String phone) {
        ((EditText) find(EditText.class)).setText(phone);
        if (!((CheckBox) find(CheckBox.class)).isChecked()) find(CheckBox.class).performClick();
        click(app.t("login.get.code"));
        // The code is stored on the server's thread, so the test waits for it and for the code
        // entry screen before reading it.
        waitFor(() -> stub.codes.containsKey(phone) && find(EditText.class) != null && text(app.t("login.enter.app")) != null);
        ((EditText) find(EditText.class)).setText(stub.codes.get(phone));
        waitFor(() -> screen() instanceof BookScreen);
    }

    private void openSettings() {
        signIn(phone());
        click(app.t("tab.profile"));
        click(app.t("profile.settings"));
    }

    private void editNickname(String name) {
        click(app.t("settings.profile"));
        click(app.t("profile.personal.name"));
        ((EditText) find(EditText.class)).setText(name);
    }

    /**
     * Reads the private screen field of MainActivity; the test fails if the field is absent or
     * cannot be read.
     */
    private Screen screen() {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("screen");
            field.setAccessible(true);
            return (Screen) field.get(app);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * Advances the main looper's clock by 50 ms and runs the tasks that fall due, so delayed posts
     * only run once enough idles add up.
     */
    private void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }

    /**
     * Polls for at most 10 s of wall time; each round idles the main looper and sleeps 20 ms so
     * background threads and the server can answer.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Reversed so that the most recently added window, such as a dialog, is searched before the
     * activity behind it.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        Collections.reverse(roots);
        return roots;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        List<View> queue = roots();
        while (!queue.isEmpty()) {
            View view = queue.remove(0);
            if (!view.isShown()) continue;
            if (type.isInstance(view)) found.add((T) view);
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) queue.add(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /**
     * The first visible view of that type, in the window and breadth-first order of all, or null.
     */
    private View find(Class<? extends View> type) { List<? extends View> views = all(type); return views.isEmpty() ? null : views.get(0); }

    /** A button showing or described by exactly the text, else any such view, else the first that contains it. */
    private View text(String part) {
        View exact = null, partial = null;
        for (View view : all(View.class)) {
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            if (shown != null && shown.toString().equals(part)) {
                if (view.hasOnClickListeners()) return view;
                if (exact == null) exact = view;
            }
            if (partial == null && shown != null && shown.toString().contains(part)) partial = view;
        }
        return exact != null ? exact : partial;
    }

    /**
     * Climbs from the matched view to the first ancestor with a click listener, so a label inside
     * a clickable row clicks the row; fails with "no <text>" when nothing matches.
     */
    private void click(String part) {
        View view = text(part);
        assertNotNull("no " + part, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }
}
