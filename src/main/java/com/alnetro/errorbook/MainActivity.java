/*
 * Runs the whole app UI inside one activity: screens are plain objects whose views are swapped
 * into a single page frame, while a bottom capsule tab bar switches between three lazily built tab
 * roots. Navigation history lives in one back stack per tab plus a separate guest stack used
 * before login, and tabTops remembers where each tab was left. Background work goes through run(),
 * which runs on a four-thread pool and posts results to the main thread only while the session
 * revision and API token are unchanged. The activity also relays picker, camera and
 * storage-permission results, tracks connectivity, applies window insets and offers small
 * view-building helpers that screens share.
 */
package com.alnetro.errorbook;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Equal to the framework's MATCH_PARENT (-1) and WRAP_CONTENT (-2) layout sizes, shortened for
     * the many layout params built in code.
     */
    static final int MATCH = -1;
    static final int WRAP = -2;
    /**
     * Opacity of the tab pill at rest; a press raises it to 1 and release eases it back to this
     * value.
     */
    private static final float TAB_PILL_REST_ALPHA = 0.78f;
    /**
     * Parallel to TAB_LABELS and indexed by tab number 0 to 2, the same indices selectTab uses to
     * pick the book, upload and profile screens.
     */
    private static final int[] TAB_ICONS = {R.drawable.ic_book, R.drawable.ic_upload_tab, R.drawable.ic_profile};
    private static final String[] TAB_LABELS = {"tab.images", "tab.upload", "tab.profile"};
    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult ignore results they
     * did not start.
     */
    private static final int PICK = 10;
    private static final int CAMERA = 11;
    private static final int STORAGE = 12;

    /**
     * Main-thread handler that run() and the network callback use to deliver work; onDestroy drops
     * anything still queued on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final ConfirmationDialog confirmation = new ConfirmationDialog(this);
    final ToastBanner toastBanner = new ToastBanner(this);
    /**
     * Background pool for run(); shutdownNow in onDestroy interrupts whatever is still running.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(4);
    /**
     * History used while nobody is logged in; stack() switches to tabStacks as soon as the session
     * has a user.
     */
    private final ArrayDeque<Screen> guestStack = new ArrayDeque<>();
    private final List<ArrayDeque<Screen>> tabStacks = Arrays.asList(
            new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>());
    /**
     * Root screen of each tab, created on first selection and dropped on sign-out; showsTabBar is
     * true only for these exact instances.
     */
    private final Screen[] tabs = new Screen[3];
    /**
     * Last screen displayed in each tab, so selecting a tab again returns to the pushed screen it
     * was left on instead of its root.
     */
    private final Screen[] tabTops = new Screen[3];
    /**
     * Tiles of the current tab bar; tabBar() replaces them whenever the bar is rebuilt.
     */
    private final LinearLayout[] tabItems = new LinearLayout[3];
    /**
     * The visible pill drawn behind the selected tile; compared by identity in the tiles' press
     * handler to tell whether their bar is still the current one.
     */
    private View tabPill;
    /**
     * Frame that carries the pill and is resized and moved under the selected tile; null whenever
     * the displayed layout has no tab bar, which makes updateTabSelection do nothing.
     */
    private View tabIndicator;
    private ValueAnimator tabSlideAnimator;
    private ValueAnimator tabTintAnimator;
    private int selectedTab;
    private FrameLayout root;
    /**
     * Frame inside root that holds the current screen's view; render() refills it and navigation
     * animations move it.
     */
    private FrameLayout page;
    private Screen screen;
    private Runnable unregisterBack;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback connectivityCallback;
    /**
     * Pending callback for the single picker or camera launch in progress; a new launch replaces
     * it.
     */
    private Result<Intent> mediaResult;
    /**
     * Action waiting on the storage permission prompt, run only if the permission is granted.
     */
    private Runnable storageResult;
    /**
     * Incremented on login and sign-out; volatile because run() reads it on worker threads to
     * discard work that began under an earlier session.
     */
    private volatile int sessionRevision;
    /**
     * Incremented by every setUser call so a profile fetch started earlier cannot overwrite newer
     * user data.
     */
    private int profileRevision;
    /**
     * Keeps at most one refreshUser request in flight.
     */
    private boolean refreshingUser;
    boolean resumed;

    /**
     * Palette read from resources in onCreate; tabBar and the view helpers below read these
     * fields.
     */
    int accent;
    int surface;
    int background;
    int ink;
    int secondary;
    int warm;
    int separator;
    ApiClient api;
    Session session;
    Media media;
    UploadQueue uploads;
    StoreServices store;

    @Override
    protected void onCreate(Bundle state) {
        // Colours and services are set up before the first display call, since building screens
        // and the tab bar reads them.
        super.onCreate(state);
        accent = getColor(R.color.accent);
        surface = getColor(R.color.surface);
        background = getColor(R.color.background);
        ink = getColor(R.color.ink);
        secondary = getColor(R.color.secondary_ink);
        warm = getColor(R.color.warm);
        separator = getColor(R.color.separator);
        api = new ApiClient(this);
        session = new Session(this, api);
        media = new Media(this);
        uploads = new UploadQueue(this);
        store = new StoreServices(this);
        // From API 33 back navigation arrives through the registered callback when the manifest
        // opts in; otherwise it still reaches onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) unregisterBack = BackGesture.register(this);
        watchNetwork();

        // Without a stored user only the login screen is shown; otherwise the saved tab (0 on a
        // fresh start) is restored and the profile is refetched in the background.
        if (session.user() == null) display(new LoginScreen(this));
        else {
            selectTab(state == null ? 0 : state.getInt("selectedTab"));
            refreshUser();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Read back in onCreate so a recreated activity reopens the same tab.
        state.putInt("selectedTab", selectedTab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Returning to a book screen that loaded while offline reloads it once a network is
        // available.
        if (screen instanceof BookScreen) {
            BookScreen book = (BookScreen) screen;
            if (book.offline && online()) book.refresh();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the flag is already false during the rest of the pause.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        toastBanner.clear();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the current screen leaves, the back and network callbacks are
        // unregistered, the upload queue closes, queued main-thread posts are dropped and worker
        // threads are interrupted.
        toastBanner.clear();
        confirmation.dismiss();
        cancelTabAnimations();
        if (screen != null) screen.leave();
        if (unregisterBack != null) unregisterBack.run();
        if (connectivityCallback != null) connectivity.unregisterNetworkCallback(connectivityCallback);
        uploads.close();
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * session.login can throw to the caller, in which case the revision is not bumped and the
     * guest history stays intact.
     */
    void didLogin(JSONObject user) throws Exception {
        session.login(user);
        // Bumping the revision makes run() discard any result from work started before login.
        sessionRevision++;
        // Clearing the guest history keeps back from returning to the login screen once logged in.
        guestStack.clear();
        if (getCurrentFocus() != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        // The session now has a user, so the first tab is built and shown with the tab bar.
        selectTab(0);
        // The device report is best-effort; its result and failures are ignored.
        run(() -> {
            api.reportDevice();
            return null;
        }, success -> {}, failure -> {});
    }

    /**
     * Captures profileRevision before fetching; if setUser runs meanwhile, for example taking it
     * from 4 to 5, the response tagged 4 is dropped rather than overwriting the newer data.
     */
    void refreshUser() {
        if (refreshingUser) return;
        refreshingUser = true;
        int expectedRevision = profileRevision;
        run(api::user, fresh -> {
            // The flag is reset in both callbacks; a result that run() discards reaches neither,
            // which is why signOut resets it as well.
            refreshingUser = false;
            if (expectedRevision != profileRevision) return;
            setUser(fresh);
            // The profile tab is re-rendered only when it is the screen on display; other screens
            // read the session the next time they render.
            if (screen instanceof ProfileScreen) render();
        }, failure -> refreshingUser = false);
    }

    void setUser(JSONObject fresh) {
        // The revision is bumped before session.update, so it advances even when the update fails
        // and only a toast is shown.
        profileRevision++;
        try { session.update(fresh); } catch (Exception e) { toast(message(e)); }
    }

    void signOut() {
        refreshingUser = false;
        // Bumped before anything is cleared so in-flight run() results from the old session are
        // discarded instead of reaching cleared state.
        sessionRevision++;
        session.clear();
        uploads.clear();
        media.clear();
        // Dropping the tab roots and tops means the next login builds fresh screens rather than
        // reusing ones filled with the previous user's data.
        for (int index = 0; index < tabs.length; index++) {
            tabs[index] = null;
            tabTops[index] = null;
            tabStacks.get(index).clear();
        }
        guestStack.clear();
        display(new LoginScreen(this));
    }

    /**
     * Reselecting the tab already on display changes nothing, because the target is the current
     * screen and display is skipped.
     */
    void selectTab(int tab) {
        selectedTab = tab;
        if (tabs[tab] == null) {
            // Tab 0 gets the book screen, tab 1 the upload screen and every other index the
            // profile screen.
            tabs[tab] = tab == 0 ? new BookScreen(this, false)
                    : tab == 1 ? new UploadScreen(this) : new ProfileScreen(this);
        }
        Screen target = tabTops[tab] == null ? tabs[tab] : tabTops[tab];
        if (screen != target) {
            // Passing true lets display keep the existing bar and swap only the page when the
            // target is a tab root; the tile tint and pill then move in updateTabSelection.
            display(target, true);
            updateTabSelection(true);
        }
    }

    private ArrayDeque<Screen> stack() {
        // The guest stack is used while logged out and the selected tab's own stack otherwise, so
        // each tab keeps separate history.
        return session.user() == null ? guestStack : tabStacks.get(selectedTab);
    }

    void open(Screen next) {
        // The current screen is pushed before display replaces it, so navigateBack can pop it
        // later.
        stack().push(screen);
        display(next);
        animateNavigation(1);
    }

    /**
     * Called after display, so it moves the page frame of the new layout; a drift of 1 starts the
     * page 28dp to the right (84px at density 3) at 85 percent opacity, and -1 starts it to the
     * left, both settling over 220ms.
     */
    private void animateNavigation(int driftDirection) {
        page.setTranslationX(driftDirection * dp(28));
        page.setAlpha(0.85f);
        page.animate().translationX(0f).alpha(1f).setDuration(220)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    @Override
    public void onBackPressed() {
        // With the manifest's enableOnBackInvokedCallback opt-in, BackGesture's callback takes
        // back first on API 33 and above and this is not called, so nothing is handled twice.
        navigateBack();
    }

    void navigateBack() {
        // The screen gets first refusal, for example to close something of its own, by returning
        // true.
        if (screen.back()) return;
        ArrayDeque<Screen> history = stack();
        // Falls back in order: pop this tab's history, then return to the first tab, and only then
        // send the task to the background, finishing the activity if that fails.
        if (!history.isEmpty()) {
            display(history.pop());
            animateNavigation(-1);
        } else if (session.user() != null && selectedTab != 0) selectTab(0);
        else if (!moveTaskToBack(false)) finish();
    }

    private void display(Screen next) {
        display(next, false);
    }

    private void display(Screen next, boolean smoothlySwitchTabs) {
        // Decided before the screen changes, using the bar of the current layout: a slide is
        // possible only when a bar exists and the new screen is the selected tab's root.
        boolean canSlideTabs = smoothlySwitchTabs
                && tabIndicator != null && showsTabBar(next);
        toastBanner.clear();
        confirmation.dismiss();
        // The outgoing screen leaves before the new one is assigned, and enter() is called on the
        // new screen only after its view has been rendered.
        if (screen != null) screen.leave();
        screen = next;
        // Recorded only while logged in, since guest screens belong to no tab.
        if (session.user() != null) tabTops[selectedTab] = next;
        if (canSlideTabs) {
            // Fast path: root and bar stay as they are, any running navigation animation on the
            // page is cancelled and reset, and only the page content is replaced.
            page.animate().cancel();
            page.setTranslationX(0f);
            page.setAlpha(1f);
            render();
            screen.enter();
            return;
        }
        // Full rebuild: the old bar's animators are cancelled and its references dropped; tabBar()
        // sets them again only if the new screen shows a bar.
        cancelTabAnimations();
        tabIndicator = null;
        tabPill = null;
        root = new FrameLayout(this);
        // Immersive screens get black behind them, the login screen the surface colour and
        // everything else the background colour.
        root.setBackgroundColor(next.immersive() ? Color.BLACK
                : next instanceof LoginScreen ? surface : background);
        page = new FrameLayout(this);
        root.addView(page, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The bar overlays the bottom of the page rather than shrinking it; screens leave room
        // through tabBarContentInset.
        if (showsTabBar(screen)) root.addView(tabBar(), new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
        setContentView(root);
        // applyInsets reads the new screen's immersive and status-bar choices, so it must run
        // after screen is assigned.
        applyInsets(root);
        render();
        screen.enter();
    }

    /**
     * Lets screens check, before touching views from an asynchronous callback, that they are still
     * on display and the activity is alive.
     */
    boolean active(Screen instance) {
        return screen == instance && !isFinishing() && !isDestroyed();
    }

    /**
     * Rebuilds the whole page from screen.view() each time, so any view state the screen does not
     * rebuild is lost on re-render.
     */
    void render() {
        if (isDestroyed()) return;
        page.removeAllViews();
        page.addView(screen.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    void invalidateBook() {
        // Only marks the book tab if it has been created; the flag is left for the book screen to
        // act on.
        if (tabs[0] instanceof BookScreen) ((BookScreen) tabs[0]).dirty = true;
    }

    void uploadsCompleted() {
        // Only reaches the upload tab if it has been created.
        if (tabs[1] instanceof UploadScreen) ((UploadScreen) tabs[1]).refreshCount();
    }

    void uploadsChanged() {
        // Re-renders only when the upload screen or its queue screen is on display.
        if (screen instanceof UploadScreen || screen instanceof UploadScreen.QueueScreen) render();
    }

    void uploadProgressChanged(UploadQueue.Job job) {
        // Progress goes straight to the queue screen's own update method instead of a full
        // re-render.
        if (screen instanceof UploadScreen.QueueScreen) ((UploadScreen.QueueScreen) screen).updateProgress(job);
    }

    interface Result<T> { void accept(T value); }
    <T> void run(Callable<T> work, Result<T> success, Result<Exception> failure) {
        String expectedToken = api.token();
        int expectedRevision = sessionRevision;
        worker.execute(() -> {
            try {
                if (expectedRevision != sessionRevision || !Objects.equals(expectedToken, api.token())) return;
                // inSession receives the token captured at call time, not whatever token the
                // client holds when the worker runs.
                T result = api.inSession(expectedToken, work);
                handler.post(() -> {
                    if (isDestroyed() || expectedRevision != sessionRevision
                            || !Objects.equals(expectedToken, api.token())) return;
                    success.accept(result);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (isDestroyed() || expectedRevision != sessionRevision
                            || !Objects.equals(expectedToken, api.token())) return;
                    if (expectedToken != null && e instanceof ApiClient.Failure
                            && ((ApiClient.Failure) e).sessionExpired()) {
                        signOut();
                        confirmation.showNotice(t("auth.session.expired"), "",
                                getString(android.R.string.ok));
                    } else failure.accept(e);
                });
            }
        });
    }

    private void watchNetwork() {
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity == null) return;
        // The callback runs off the main thread, so it only posts to the handler, where screen can
        // be read.
        connectivityCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                handler.post(() -> {
                    // An offline book screen reloads as soon as a network becomes available.
                    if (screen instanceof BookScreen && ((BookScreen) screen).offline && online())
                        ((BookScreen) screen).refresh();
                });
            }
        };
        // API 24 and above follow the system default network; older versions register for any
        // network with internet capability.
        if (Build.VERSION.SDK_INT >= 24) connectivity.registerDefaultNetworkCallback(connectivityCallback);
        else connectivity.registerNetworkCallback(
                new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                connectivityCallback);
    }

    boolean online() {
        // A missing connectivity service counts as online, so callers never block on it; otherwise
        // online means a default network currently exists.
        return connectivity == null || connectivity.getActiveNetwork() != null;
    }

    void pick(boolean multiple, Result<Intent> result) {
        // Uses the document picker limited to images; multiple only allows more than one pick and
        // the caller reads the returned intent.
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        launch(picker, PICK, result);
    }

    void camera(Result<Uri> result) {
        try {
            // The photo goes to a temporary file in media.transfers, exposed to the camera app
            // through the URI that media.uri returns.
            File file = File.createTempFile("camera_", ".jpg", media.transfers);
            Uri uri = media.uri(file);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // ClipData carries the URI grant to the camera app alongside the extras.
            camera.setClipData(ClipData.newRawUri("photo", uri));
            launch(camera, CAMERA, intent -> {
                // The grants are revoked whatever the outcome; a cancelled capture (null intent)
                // or an empty file deletes the temporary file and never calls result.
                revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (intent == null || file.length() == 0) { file.delete(); return; }
                result.accept(uri);
            });
        } catch (IOException e) { toast(message(e)); }
    }

    /**
     * The callback is stored before starting; when no app can handle the intent it is cleared and
     * called with null, so callers treat it like a cancellation.
     */
    private void launch(Intent intent, int request, Result<Intent> result) {
        mediaResult = result;
        try { startActivityForResult(intent, request); }
        catch (ActivityNotFoundException e) {
            mediaResult = null;
            result.accept(null);
            toast("没有可用的应用");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes are left to super only.
        if (request != PICK && request != CAMERA) return;
        Result<Intent> pending = mediaResult;
        // Cleared before the callback runs so the callback may start another pick or capture.
        mediaResult = null;
        // Success with no data becomes an empty Intent, so null always means cancelled or failed;
        // the camera path relies on this because a capture written to EXTRA_OUTPUT may return no
        // data.
        if (pending != null) pending.accept(result == RESULT_OK ? (data == null ? new Intent() : data) : null);
    }

    void withStoragePermission(Runnable action) {
        // The write-storage permission is checked only up to API 28; later versions run the action
        // immediately.
        if (Build.VERSION.SDK_INT > 28 || checkSelfPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            action.run();
        } else {
            storageResult = action;
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request != STORAGE) return;
        Runnable pending = storageResult;
        storageResult = null;
        // The action runs only when the first result is granted; a denial, an empty result array
        // or a lost action shows the retry toast instead.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && pending != null) pending.run();
        else toast("请允许访问相册后重试");
    }

    void share(Intent intent) {
        // Wrapped in a chooser with no title; a missing handler shows a toast rather than
        // crashing.
        try { startActivity(Intent.createChooser(intent, null)); }
        catch (ActivityNotFoundException ignored) { toast("没有可用的应用"); }
    }

    void external(String url) {
        // The URL is parsed as given; a missing handler shows the same toast.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException ignored) { toast("没有可用的应用"); }
    }

    private boolean showsTabBar(Screen next) {
        // True only while logged in and for the selected tab's root screen, so pushed screens hide
        // the bar.
        return session.user() != null && next != null && next == tabs[selectedTab];
    }

    int tabBarContentInset() {
        // 74dp is the full bar height: a 54dp tile, 4dp content padding above and below, and 4dp
        // top plus 8dp bottom outer padding (54 + 8 + 12).
        return showsTabBar(screen) ? dp(74) : 0;
    }

    /**
     * Layers the bar as a frame holding the indicator track behind the row of tiles, with the
     * capsule shape as background clipped to its outline, then wrapped with 16dp side padding.
     */
    private View tabBar() {
        LinearLayout content = new LinearLayout(this);
        content.setPadding(dp(4), dp(4), dp(4), dp(4));
        GradientDrawable shape = rounded(surface, 100);
        shape.setStroke(dp(1), separator);

        // Clipping the indicator to the rounded capsule prevents its squash
        // animation from ever painting outside the glass chrome.
        FrameLayout tabStack = new FrameLayout(this);
        tabStack.setClipChildren(false);
        FrameLayout indicatorTrack = new FrameLayout(this);
        indicatorTrack.setClipChildren(false);
        tabIndicator = indicatorTrack;
        // The background animates translation/squash only. Keeping it out of the
        // accessibility tree and selected-item contract avoids TalkBack reading a
        // second decorative tab for every horizontal hop.
        indicatorTrack.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        View indicator = new View(this);
        tabPill = indicator;
        // The pill fill is the secondary colour at alpha 48 out of 255.
        indicator.setBackground(rounded(alpha(secondary, 48), 100));
        indicator.setAlpha(TAB_PILL_REST_ALPHA);
        indicatorTrack.addView(indicator, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The track starts 0 wide; updateTabSelection sizes it to the selected tile once tiles
        // have been measured.
        tabStack.addView(tabIndicator, new FrameLayout.LayoutParams(0, dp(54)));
        tabStack.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
        tabStack.setBackground(shape);
        tabStack.setClipToOutline(true);

        // Fires after the first layout, when tile widths change from 0, and whenever the row is
        // resized, placing the pill without animation.
        content.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                updateTabSelection(false);
        });

        for (int index = 0; index < TAB_ICONS.length; index++) {
            // Starting tint only; updateTabSelection animates colours from whatever the tiles
            // show.
            int color = selectedTab == index ? accent : ink;
            // The press hook animates only on a real change of pressed state, and only while this
            // bar's pill is still the current tabPill; pressing any tile squeezes the single
            // shared pill.
            LinearLayout tile = new LinearLayout(this) {
                @Override public void setPressed(boolean value) {
                    boolean changed = value != isPressed();
                    super.setPressed(value);
                    if (changed && indicator == tabPill) animateTabPress(indicator, value);
                }
            };
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER);
            // Symbol stacked above its caption.
            tile.setMinimumHeight(dp(54));
            tabItems[index] = tile;
            tile.setSelected(selectedTab == index);
            String label = t(TAB_LABELS[index]);
            tile.setContentDescription(label);
            tile.addView(icon(TAB_ICONS[index], color), new LinearLayout.LayoutParams(dp(25), dp(25)));
            TextView title = text(label, 11, color, true);
            title.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(WRAP, WRAP);
            labelParams.topMargin = dp(3);
            tile.addView(title, labelParams);
            // Copied into an effectively final local for the click lambda.
            int selected = index;
            tile.setOnClickListener(v -> selectTab(selected));
            // Equal weight gives each of the three tiles a third of the row width.
            content.addView(tile, new LinearLayout.LayoutParams(0, MATCH, 1));
        }

        View widthLimit = new WidthLimitedLayout(this, tabStack, 320, WRAP);
        widthLimit.setPadding(dp(16), dp(4), dp(16), dp(8));
        return widthLimit;
    }

    private void cancelTabAnimations() {
        // Stops the press animation, the slide and the tint so none of them touch views of a bar
        // that is being replaced.
        if (tabPill != null) tabPill.animate().cancel();
        if (tabSlideAnimator != null) tabSlideAnimator.cancel();
        if (tabTintAnimator != null) tabTintAnimator.cancel();
    }

    boolean animationsEnabled() {
        // From Android 8.0 the system animation scale can switch animators off.
        return Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * A press squeezes the pill to 0.85 by 0.75 at full opacity in 75ms; release springs it back
     * to rest size and opacity over 280ms with overshoot.
     */
    private void animateTabPress(View indicator, boolean down) {
        indicator.animate().cancel();
        if (!animationsEnabled()) {
            indicator.setScaleX(1f);
            indicator.setScaleY(1f);
            indicator.setAlpha(TAB_PILL_REST_ALPHA);
            return;
        }
        if (down) {
            indicator.animate().scaleX(0.85f).scaleY(0.75f).alpha(1f)
                    .setDuration(75).setInterpolator(new DecelerateInterpolator()).start();
        } else {
            // A quick tap can release before phase one commits. Preserve that
            // commanded state rather than jumping finger-down to full and back.
            indicator.setScaleX(Math.min(indicator.getScaleX(), 0.88f));
            // Example: released at scale 0.95 by 0.90, the pill is set to 0.88 by 0.80 and alpha
            // of at least 0.94 before springing back, so even a quick tap shows a squeeze.
            indicator.setScaleY(Math.min(indicator.getScaleY(), 0.80f));
            indicator.setAlpha(Math.max(indicator.getAlpha(), 0.94f));
            indicator.animate().scaleX(1f).scaleY(1f).alpha(TAB_PILL_REST_ALPHA)
                    .setDuration(280).setInterpolator(new OvershootInterpolator(2.3f)).start();
        }
    }

    /**
     * A jump, or a move to where the pill already is, also resets its scale to 1; otherwise a
     * 400ms slide eases the position and blends out the pill's starting scale.
     */
    private void moveTabIndicator(View indicator, float targetLeft, boolean animate) {
        if (tabSlideAnimator != null) tabSlideAnimator.cancel();
        float startLeft = indicator.getTranslationX();
        if (!animate || startLeft == targetLeft) {
            indicator.setTranslationX(targetLeft);
            indicator.setScaleX(1f);
            indicator.setScaleY(1f);
            return;
        }

        float startScaleX = indicator.getScaleX();
        float startScaleY = indicator.getScaleY();
        DecelerateInterpolator position = new DecelerateInterpolator();
        tabSlideAnimator = ValueAnimator.ofFloat(0f, 1f);
        tabSlideAnimator.setDuration(400);
        // The clock is linear; position is eased inside the update listener.
        tabSlideAnimator.setInterpolator(new LinearInterpolator());
        tabSlideAnimator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            float relax = 1f - progress;
            // Damped sine wave that squashes the pill while it moves.
            float follow = (float) Math.sin(progress * Math.PI * 2f) * relax;
            indicator.setTranslationX(startLeft + (targetLeft - startLeft)
                    * position.getInterpolation(progress));
            indicator.setScaleX((startScaleX - 1f) * relax + 1f + 0.30f * follow);
            indicator.setScaleY((startScaleY - 1f) * relax + 1f - 0.18f * follow);
        });
        tabSlideAnimator.start();
    }

    /**
     * Returns quietly until the bar exists and the selected tile has a width; the layout listener
     * calls again once it does.
     */
    private void updateTabSelection(boolean animate) {
        if (tabIndicator == null) return;
        LinearLayout selectedTile = tabItems[selectedTab];
        if (selectedTile == null || selectedTile.getWidth() == 0) return;
        boolean motion = animate && animationsEnabled();
        // The track takes the selected tile's size and top, and only its left edge is animated.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabIndicator.getLayoutParams();
        params.width = selectedTile.getWidth();
        params.height = selectedTile.getHeight();
        params.topMargin = selectedTile.getTop();
        tabIndicator.setLayoutParams(params);
        moveTabIndicator(tabIndicator, selectedTile.getLeft(), motion);

        // Start colours are read from the tiles' current text, so a tint interrupted by a quick
        // second switch continues from where it stopped.
        if (tabTintAnimator != null) tabTintAnimator.cancel();
        int[] startColors = new int[tabItems.length];
        for (int index = 0; index < tabItems.length; index++) {
            LinearLayout tile = tabItems[index];
            tile.setSelected(index == selectedTab);
            startColors[index] = ((TextView) tile.getChildAt(1)).getCurrentTextColor();
            View symbol = tile.getChildAt(0);
            symbol.animate().cancel();
            // With motion on, the newly selected symbol starts at 0.9 and pops back to 1; every
            // other symbol is reset to 1.
            symbol.setScaleX(motion && index == selectedTab ? 0.9f : 1f);
            symbol.setScaleY(motion && index == selectedTab ? 0.9f : 1f);
            if (motion && index == selectedTab) {
                // One short overshoot on the newly selected symbol.
                symbol.animate().scaleX(1f).scaleY(1f).setDuration(300)
                        .setInterpolator(new OvershootInterpolator(1.2f)).start();
            }
        }
        ArgbEvaluator color = new ArgbEvaluator();
        tabTintAnimator = ValueAnimator.ofFloat(0f, 1f);
        // A zero duration runs the same listener without visible fading, so the instant and
        // animated paths share one code path.
        tabTintAnimator.setDuration(motion ? 180 : 0);
        tabTintAnimator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            for (int index = 0; index < tabItems.length; index++) {
                int target = index == selectedTab ? accent : ink;
                int intermediate = (int) color.evaluate(progress, startColors[index], target);
                ((ImageView) tabItems[index].getChildAt(0)).setColorFilter(intermediate);
                ((TextView) tabItems[index].getChildAt(1)).setTextColor(intermediate);
            }
        });
        tabTintAnimator.start();
    }

    private void applyInsets(View view) {
        // Immersive screens and night mode count as dark, which clears the light-bar flags so
        // system bar icons are drawn light.
        boolean dark = screen.immersive()
                || (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 the layout is drawn edge to edge and the root view pads itself by the
            // system bar and display cutout insets.
            getWindow().setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                int lightBars = android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                controller.setSystemBarsAppearance(dark ? 0 : lightBars, lightBars);
                // Only the status bar is hidden; navigation stays visible.
                if (screen.hidesStatusBar()) controller.hide(android.view.WindowInsets.Type.statusBars());
                else controller.show(android.view.WindowInsets.Type.statusBars());
            }
            view.setOnApplyWindowInsetsListener((target, insets) -> {
                android.graphics.Insets bars = insets.getInsets(android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.displayCutout());
                android.graphics.Insets keyboard = insets.getInsets(android.view.WindowInsets.Type.ime());
                // The bottom padding is the larger of the navigation bar and the keyboard.
                target.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                // Consumed here so the page and tab bar inside root do not add the same insets
                // again.
                return android.view.WindowInsets.CONSUMED;
            });
        } else {
            // Before Android 11 the layout is drawn behind the status bar via
            // system UI flags, with an opaque black navigation bar.
            int visibility = dark ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (screen.hidesStatusBar()) visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().setNavigationBarColor(Color.BLACK);
            getWindow().getDecorView().setSystemUiVisibility(visibility);
            view.setOnApplyWindowInsetsListener((target, insets) -> {
                // Here the bottom padding stays 0 and only the top and sides are padded.
                target.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), 0);
                return insets.consumeSystemWindowInsets();
            });
        }
        // Triggers the listener now, since the root is new on every full rebuild.
        view.requestApplyInsets();
    }

    /**
     * Rounds to whole pixels, for example dp(74) at density 2.625 is 194.25, giving 194.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    String t(String key, Object... arguments) {
        // Keys map to resource names by prefixing ios_ and replacing dots, so tab.images looks up
        // ios_tab_images; a missing resource returns the key itself.
        int id = getResources().getIdentifier("ios_" + key.replace('.', '_'), "string", getPackageName());
        String value = id == 0 ? key : getString(id);
        // Formatting uses the China locale and happens only when arguments are passed.
        return arguments.length == 0 ? value : String.format(Locale.CHINA, value, arguments);
    }

    LinearLayout column() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value; }
    /**
     * Children span the parent's width with the top gap given in dp.
     */
    void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }
    void pad(View view, int horizontal, int vertical) {
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }
    /**
     * The radius is in dp; 100 turns any view shorter than 200dp into a capsule.
     */
    GradientDrawable rounded(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }
    TextView text(String value, int sp, int color, boolean medium) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (medium) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }
    TextView button(String value, int foreground, int background, Runnable action) {
        TextView view = text(value, 15, foreground, true);
        view.setGravity(Gravity.CENTER);
        view.setMinimumHeight(dp(48));
        pad(view, 12, 8);
        // The ripple is the foreground colour at alpha 36, and the white rounded mask keeps it
        // inside the same 13dp corners.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(alpha(foreground, 36)), rounded(background, 13), rounded(Color.WHITE, 13)));
        view.setOnClickListener(v -> action.run());
        return view;
    }
    TextView primary(String value, Runnable action) { return button(value, Color.WHITE, accent, action); }
    TextView toolbarCapsule(String value, boolean filledForAI, Runnable action) {
        int foreground = filledForAI ? Color.WHITE : accent;
        TextView view = text(value, 16, foreground, true);
        // Disabled capsules show dimmed text; the filled style uses white at alpha 102, the plain
        // style the tertiary ink colour.
        view.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[0]
        }, new int[]{filledForAI ? alpha(Color.WHITE, 102) : getColor(R.color.tertiary_ink), foreground}));
        view.setGravity(Gravity.CENTER);
        // Toolbar controls use a 44dp touch target, not the 48dp
        // filled buttons used by forms.
        view.setMinimumHeight(dp(44));
        GradientDrawable shape = rounded(filledForAI ? 0xFF262626 : surface, 100);
        // The stroke is 1 raw pixel, not dp.
        shape.setStroke(1, alpha(filledForAI ? Color.WHITE : secondary, 42));
        ColorStateList ripple = ColorStateList.valueOf(alpha(foreground, 28));
        RippleDrawable feedback = new RippleDrawable(ripple, shape, null);
        // The inset draws the capsule 2dp shorter at top and bottom while the view keeps its full
        // touch height.
        view.setBackground(new android.graphics.drawable.InsetDrawable(feedback, 0, dp(2), 0, dp(2)));
        pad(view, 16, 6);
        view.setOnClickListener(v -> action.run());
        return view;
    }
    EditText input(String hint, String value, int type) {
        EditText view = new EditText(this);
        view.setTextColor(ink);
        view.setHintTextColor(secondary);
        view.setHint(hint);
        view.setText(value);
        view.setTextSize(16);
        view.setInputType(type);
        view.setBackground(rounded(surface, 13));
        pad(view, 14, 12);
        return view;
    }
    ImageView icon(int resource, int color) {
        ImageView view = new ImageView(this);
        view.setImageResource(resource);
        view.setColorFilter(color);
        // Icons are decorative; tiles and buttons carry the description instead.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    ImageView remote(String url, int height) {
        ImageView view = new ImageView(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(MATCH, dp(height)));
        view.setBackground(rounded(surface, 14));
        view.setClipToOutline(true);
        // Scaled to fit by default; showRemote switches to cropping for portrait and square
        // images.
        bindRemote(view, url, false);
        return view;
    }

    void bindRemote(ImageView view, String url, boolean fill) {
        // A fresh tag token per bind lets a later bind on the same view, or an earlier bind's late
        // result, be told apart: only the load whose token is still on the view may set its image.
        Object token = new Object();
        view.setTag(token);
        view.setImageDrawable(null);
        view.setScaleType(fill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // An empty URL leaves the view blank with no load.
        if (url.isEmpty()) return;

        // A cached preview is shown synchronously and skips the background load.
        Bitmap cached = media.preview(url);
        if (cached != null) {
            showRemote(view, cached, fill);
            return;
        }
        // Loading goes through run(), so results from before a sign-out are also discarded.
        run(() -> media.load(url), loaded -> {
            if (view.getTag() == token) showRemote(view, loaded, fill);
        }, failed -> {
            if (view.getTag() == token) view.setImageDrawable(getDrawable(R.drawable.ic_empty));
        });
    }

    private void showRemote(ImageView view, Bitmap bitmap, boolean fill) {
        // Portrait and square images are cropped to the frame; landscape ones
        // keep the scale type chosen in bindRemote.
        if (fill || bitmap.getWidth() <= bitmap.getHeight()) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(bitmap);
    }
    LinearLayout card() {
        LinearLayout value = column();
        value.setBackground(rounded(surface, 16));
        // Clipping to the outline keeps children inside the 16dp corners.
        value.setClipToOutline(true);
        return value;
    }
    ScrollView scroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        // Bottom padding equal to the tab bar inset, with clipToPadding off, lets content scroll
        // beneath the floating bar yet end above it.
        scroll.setPadding(0, 0, 0, tabBarContentInset());
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
        return scroll;
    }
    /**
     * The banner is placed in the current root and lifted by the bar height when a bar is shown.
     */
    void toast(String value) { toastBanner.show(root, value, tabBarContentInset()); }
    String message(Exception exception) {
        // API failures keep their own message; timeouts and I/O errors while offline get
        // translated text; otherwise the exception message, or a generic fallback when it has
        // none.
        if (exception instanceof ApiClient.Failure) return exception.getMessage();
        if (exception instanceof SocketTimeoutException) return t("login.error.timeout");
        if (exception instanceof IOException && !online()) return t("login.error.network");
        return exception.getMessage() == null ? "操作失败，请重试" : exception.getMessage();
    }
    /**
     * Replaces the alpha byte and expects 0 to 255, for example alpha(0xFF3366CC, 48) is
     * 0x303366CC.
     */
    static int alpha(int color, int value) { return (color & 0x00FFFFFF) | (value << 24); }

    /**
     * Called only behind the API 33 check in onCreate.
     */
    private static final class BackGesture {
        static Runnable register(MainActivity activity) {
            android.window.OnBackInvokedDispatcher dispatcher =
                    activity.getOnBackInvokedDispatcher();
            // System back gestures go through the same navigateBack as the legacy back key.
            android.window.OnBackInvokedCallback callback = activity::navigateBack;
            dispatcher.registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            // The returned runnable unregisters the same callback instance; onDestroy runs it.
            return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
        }
    }
}
