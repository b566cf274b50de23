/*
 * Builds the profile tab and every screen reached from it: the stats card, settings, personal
 * details, account deletion, avatar cropping and the About page. ProfileScreen loads counters on
 * enter and rebuilds its view from them. PersonalScreen opens ProfileSheet dialogs that host the
 * text editor, RegionPicker or GradePicker. Each profile edit sends one field through
 * app.api.profile inside app.run, stores the returned user with app.setUser and redraws the owner.
 * Async callbacks check active() or isShowing() before touching views, so late results after a
 * screen or sheet has closed make no UI changes.
 */
package com.alnetro.errorbook;

import static com.alnetro.errorbook.MainActivity.MATCH;
import static com.alnetro.errorbook.MainActivity.WRAP;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * stats holds the counter object from the server, or a cached copy when the request fails; until
 * one arrives it is null and the metric cells show "--".
 */
final class ProfileScreen extends Screen {
		/**
		 * Sent as the plain-text body of the About screen's share intent.
		 */
		private static final String WEB = "https://www.company.example/errorbook/";
		private JSONObject stats;
		ProfileScreen(MainActivity a) { super(a); }
		/**
		 * The user refresh and the stats request both start on entry. Success and failure each end
		 * in redraw(), so the placeholder cells are replaced either way. If the request fails and
		 * no cached list exists, stats keeps its earlier value, which is null on the first visit.
		 */
		@Override void enter() {
			app.refreshUser();
			app.run(() -> app.api.stats(null), data -> {
				stats = data;
				redraw();
			}, error -> {
				// Fallback path: the "stats" object nested in the media layer's cached list is
				// used in place of the failed live response.
				JSONObject cached = app.media.readList(false);
				if (cached != null) stats = cached.optJSONObject("stats");
				redraw();
			});
		}
		@Override View view() {
			LinearLayout body = content(18);
			LinearLayout card = app.column();
			card.setGravity(Gravity.CENTER_HORIZONTAL);
			app.pad(card, 16, 16);
			// The avatar is tappable only when an avatar URL exists, because there is no image to
			// preview otherwise.
			FrameLayout avatar = avatar(app, 80);
			String avatarUrl = field(app, "avatarUrl");
			if (!avatarUrl.isEmpty()) {
				avatar.setContentDescription(t("profile.avatar.preview.open"));
				// The bytes are fetched and decoded with 1800 as the decode argument. The viewer
				// opens only if this screen is still active when decoding finishes, so a result
				// that arrives after leaving is dropped.
				avatar.setOnClickListener(ignored -> request(
						() -> Media.decode(app.media.imageBytes(avatarUrl), 1800),
						image -> {
							if (active()) app.open(new DetailScreen.ImageViewer(
									app, image, t("profile.avatar.preview.title"), false));
						}));
			}
			card.addView(avatar, new LinearLayout.LayoutParams(app.dp(80), app.dp(80)));
			// The signature is trimmed so that a whitespace-only value falls back to the slogan,
			// like an empty one. An empty nickname shows the generic student label.
			String nickname = field(app, "nickname");
			String signature = field(app, "signature").trim();
			TextView author = app.text(
					nickname.isEmpty() ? t("profile.student") : nickname,
					17, app.ink, false);
			author.setGravity(Gravity.CENTER);
			app.add(card, author, 14);
			TextView motto = app.text(
					signature.isEmpty() ? t("login.slogan") : signature, 15,
					app.getColor(R.color.tertiary_ink), false);
			motto.setMaxLines(2);
			motto.setGravity(Gravity.CENTER);
			app.add(card, motto, 5);
			app.add(body, card, 0);
			LinearLayout metrics = new LinearLayout(app);
			metrics.setBackground(app.rounded(app.surface, 12));
			metrics.setGravity(Gravity.CENTER_VERTICAL);
			app.pad(metrics, 8, 16);
			// keys and labels pair by index, so cell i shows stats[keys[i]] above t(labels[i]).
			// optInt yields 0 when a key is missing, so only a null stats object produces "--".
			String[] keys = {"collected", "pendingAnalysis", "weeklyNew"};
			String[] labels = {"profile.total", "profile.this.month", "profile.streak"};
			for (int i = 0; i < 3; i++) {
				// A divider goes before every cell except the first, so the three cells get two
				// dividers between them.
				if (i > 0) {
					View line = new View(app);
					line.setBackgroundColor(MainActivity.alpha(app.secondary, 46));
					metrics.addView(line, new LinearLayout.LayoutParams(app.dp(1), app.dp(28)));
				}
				LinearLayout cell = app.column();
				cell.setGravity(Gravity.CENTER);
				TextView value = app.text(stats == null ? "--"
						: String.valueOf(stats.optInt(keys[i])), 18, app.ink, false);
				value.setGravity(Gravity.CENTER);
				cell.addView(value);
				TextView label = app.text(t(labels[i]), 12, app.getColor(R.color.tertiary_ink), false);
				label.setGravity(Gravity.CENTER);
				app.add(cell, label, 6);
				// Zero width with weight 1 splits the row's width equally among the three cells.
				metrics.addView(cell, new LinearLayout.LayoutParams(0, WRAP, 1));
			}
			app.add(body, metrics, 24);
			profileLink(body, "profile.ordinary.images", "profile.ordinary.images.hint",
					() -> app.open(new BookScreen(app, true)));
			profileLink(body, "profile.settings", "profile.settings.hint",
					() -> app.open(new SettingsScreen(app)));
			// The scrolled body is wrapped in an ElasticPullLayout before page() builds the titled
			// shell. The toolbar gear is added after the shell exists and opens the same
			// SettingsScreen as the link row.
			View shell = page(t("profile.title"), false, new ElasticPullLayout(app, app.scroll(body), null));
			toolbarIcon(R.drawable.ic_settings, t("profile.settings"),
					() -> app.open(new SettingsScreen(app)));
			return shell;
		}
		/**
		 * Builds one tappable card with a title, a hint line and a trailing glyph. The whole card
		 * runs the action, not just the text.
		 */
		private void profileLink(LinearLayout body, String titleKey, String hintKey, Runnable action) {
			LinearLayout item = app.card();
			app.pad(item, 16, 16);
			LinearLayout row = new LinearLayout(app);
			row.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout text = app.column();
			text.addView(app.text(t(titleKey), 17, app.ink, false));
			app.add(text, app.text(t(hintKey), 15,
					app.getColor(R.color.tertiary_ink), false), 3);
			row.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
			row.addView(app.text("\u203a", 18, app.secondary, false),
					new LinearLayout.LayoutParams(WRAP, MATCH));
			item.addView(row, new LinearLayout.LayoutParams(MATCH, WRAP));
			item.setOnClickListener(ignored -> action.run());
			app.add(body, item, 12);
		}

		/**
		 * Shared avatar view, used at 80 on the profile card and at 52 on the personal screen.
		 * With a URL it binds the remote image. Without one it shows a letter: the first code
		 * point of the nickname, else of the mobile field, else "?". offsetByCodePoints keeps a
		 * surrogate pair whole, so a nickname starting with an emoji yields both chars, not half
		 * of one. The letter's text size is size / 3, so 80 gives 26 and 52 gives 17.
		 */
		static FrameLayout avatar(MainActivity a, int size) {
			FrameLayout frame = new FrameLayout(a);
			frame.setBackground(a.rounded(MainActivity.alpha(a.secondary, 32), size));
			frame.setClipToOutline(true);
			String url = field(a, "avatarUrl");
			if (url.isEmpty()) {
				String initial = field(a, "nickname");
				if (initial.isEmpty()) initial = field(a, "mobile");
				TextView letter = a.text(initial.isEmpty() ? "?"
						: initial.substring(0, initial.offsetByCodePoints(0, 1)),
						size / 3, a.secondary, false);
				letter.setGravity(Gravity.CENTER);
				frame.addView(letter, new FrameLayout.LayoutParams(MATCH, MATCH));
			} else {
				ImageView image = new ImageView(a);
				a.bindRemote(image, url, true);
				frame.addView(image, new FrameLayout.LayoutParams(MATCH, MATCH));
			}
			return frame;
		}
		/**
		 * Reads one key from the session user. Callers call isEmpty() and trim() on the result
		 * directly, so they rely on it never being null.
		 */
		static String field(MainActivity a, String key) {
			return ApiClient.value(a.session.user(), key);
		}
		/**
		 * update starts as UNKNOWN and is replaced by the first store check's result, which feeds
		 * the version row's suffix.
		 */
		private static final class SettingsScreen extends Screen {
			private StoreServices.Update update = StoreServices.Update.UNKNOWN;
			SettingsScreen(MainActivity a) { super(a); }
			@Override void enter() {
				app.store.check(result -> {
					update = result;
					redraw();
				});
			}
			@Override View view() {
				LinearLayout body = content(0);
				body.setPadding(0, 0, 0, app.dp(28));
				heading(body, "settings.section.account", 0);
				LinearLayout group = app.column();
				group.setBackgroundColor(app.surface);
				settingsRow(group, t("settings.profile"), "", () -> app.open(new PersonalScreen(app)));
				separator(group);
				settingsRow(group, t("settings.delete.account"), "", () -> app.open(new DeleteScreen(app)));
				app.add(body, group, 8);
				heading(body, "settings.section.general", 22);
				group = app.column();
				group.setBackgroundColor(app.surface);
				// The cache size is read each time the view is built, so a redraw after clearing
				// shows the new value. Zero shows the "empty" label; any other value goes through
				// Formatter.formatFileSize for a locale-aware size string.
				long cache = app.media.cacheSize();
				settingsRow(group, t("settings.clear.cache"),
						cache == 0 ? t("settings.clear.cache.empty")
								: Formatter.formatFileSize(app, cache), this::confirmClearCache);
				separator(group);
				settingsRow(group, t("settings.rate"), "", app.store::open);
				separator(group);
				// The suffix is appended only when the last check reported AVAILABLE. Tapping runs
				// a fresh check. AVAILABLE opens the store; CURRENT shows the up-to-date toast;
				// any other result, including UNKNOWN, shows a confirmation whose action also
				// opens the store. The callback returns early if this screen was left meanwhile.
				settingsRow(group, t("settings.version"),
						"V" + BuildConfig.VERSION_NAME + (update == StoreServices.Update.AVAILABLE
								? " \u00b7 \u6709\u65b0\u7248\u672c" : ""), () -> app.store.check(result -> {
					if (!active()) return;
					update = result;
					redraw();
					if (result == StoreServices.Update.AVAILABLE) app.store.open();
					else if (result == StoreServices.Update.CURRENT) {
						app.toast(t("settings.version.latest"));
					} else app.confirmation.show(t("settings.version"), "\u5f53\u524d\u7248\u672c "
							+ "V" + BuildConfig.VERSION_NAME, "\u67e5\u770b\u5e94\u7528\u5546\u5e97", app.accent,
							app.store::open);
				}));
				separator(group);
				settingsRow(group, t("settings.about"), "", () -> app.open(new AboutScreen(app)));
				app.add(body, group, 8);
				// Signing out goes through a destructive confirmation first; only its confirm
				// action calls app.signOut.
				TextView logout = app.button(t("settings.logout"),
						app.getColor(R.color.error), app.surface,
						() -> app.confirmation.showDestructive(t("settings.logout.title"),
								t("settings.logout.confirm"), t("settings.logout"), app::signOut));
				logout.setBackgroundColor(app.surface);
				logout.setMinimumHeight(app.dp(58));
				app.add(body, logout, 54);
				return page(t("settings.title"), true, app.scroll(body));
			}
			/**
			 * The size is checked again at tap time because the row's label may be stale. When
			 * nothing is cached, the method redraws to correct the label and toasts instead of
			 * asking. Otherwise the cache is cleared only after confirmation, then the row is
			 * redrawn to show the empty state.
			 */
			private void confirmClearCache() {
				if (app.media.cacheSize() == 0) {
					redraw();
					app.toast(t("settings.clear.cache.empty"));
					return;
				}
				app.confirmation.showDestructive(t("settings.clear.cache.title"),
						t("settings.clear.cache.confirm"), t("settings.clear.cache"),
						() -> {
							app.media.clearCache();
							redraw();
							app.toast(t("settings.clear.cache.success"));
						});
			}
			/**
			 * Takes the parent's last child as the row just added, so this relies on row()
			 * appending exactly one view to the parent. It then raises that view's minimum height
			 * to 64dp.
			 */
			private void settingsRow(LinearLayout parent, String title, String value,
					Runnable action) {
				row(parent, title, value, action);
				parent.getChildAt(parent.getChildCount() - 1).setMinimumHeight(app.dp(64));
			}
			/**
			 * Height 1 is a raw pixel, not dp, giving a hairline. The 16dp start margin leaves the
			 * line inset from the group's leading edge.
			 */
			private void separator(LinearLayout parent) {
				View line = new View(app);
				line.setBackgroundColor(app.separator);
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(MATCH, 1);
				params.setMarginStart(app.dp(16));
				parent.addView(line, params);
			}
			/**
			 * Bottom gravity inside a 46dp minimum height keeps the label next to the group below
			 * it. The top argument is passed to app.add as the spacing before the heading.
			 */
			private void heading(LinearLayout parent, String key, int top) {
				TextView label = app.text(t(key), 15,
						app.getColor(R.color.tertiary_ink), false);
				label.setGravity(Gravity.BOTTOM);
				label.setPadding(app.dp(20), 0,
						app.dp(20), app.dp(10));
				label.setMinHeight(app.dp(46));
				app.add(parent, label, top);
			}
		}
		/**
		 * Three-level chooser with steps 0, 1 and 2 for province, city and district, shown inside
		 * a ProfileSheet. selected[i] is the item picked at level i. options[i] is the loaded list
		 * for level i, or null when it has not been loaded. step is the visible level. generation
		 * is bumped to invalidate in-flight loads. loading and error decide whether the status
		 * view replaces the list.
		 */
		private static final class RegionPicker {
			private final PersonalScreen owner;
			private final MainActivity app;
			private final ProfileSheet dialog;
			private final JSONObject[] selected = new JSONObject[3];
			private final List<List<JSONObject>> options = new ArrayList<>();
			private final String[] names = {"province", "city", "district"};
			private int step;
			private int generation;
			private boolean loading, saving;
			private String error = "";
			private ScrollView optionScroll;
			private int optionScrollY;
			RegionPicker(PersonalScreen owner) {
				this.owner = owner;
				this.app = owner.app;
				dialog = new ProfileSheet(app, t("profile.region.title"));
				// Seeds options with three nulls so get and set by level index work before any
				// list has loaded.
				for (int i = 0; i < selected.length; i++) options.add(null);
			}
			private String t(String key) { return app.t(key); }
			/**
			 * Rebuilds the whole sheet content from the picker's state on every change. It does
			 * nothing once the dialog is closed, so late callbacks build no views. Save is enabled
			 * only when a district is chosen and no save is running.
			 */
			private void redraw() {
				if (!dialog.isShowing()) return;
				LinearLayout frame = app.column();
				app.add(frame, dialog.header(app.surface, this::save), 0);
				dialog.setActionsEnabled(!saving, selected[2] != null && !saving);
				app.add(frame, summary(), 0);
				// A non-empty error or an active load shows the status view; otherwise the list
				// shows. Zero height with weight 1 makes it fill the space below the header and
				// chips.
				frame.addView(loading || !error.isEmpty() ? status() : optionList(),
						new LinearLayout.LayoutParams(MATCH, 0, 1));
				dialog.content.removeAllViews();
				dialog.content.addView(frame, new FrameLayout.LayoutParams(MATCH, MATCH));
			}
			/**
			 * One chip per level. A chip is enabled only when the level before it has a selection:
			 * with a province chosen but no city, chips 0 and 1 are enabled and chip 2 is not.
			 * Each title is the chosen item's name, or a placeholder key built from names[i].
			 * Colors are accent for the active chip, secondary for enabled chips and tertiary ink
			 * for disabled ones.
			 */
			private View summary() {
				LinearLayout row = new LinearLayout(app);
				row.setBackgroundColor(app.surface);
				app.pad(row, 18, 6);
				HorizontalScrollView scroll = new HorizontalScrollView(app);
				scroll.setBackgroundColor(app.surface);
				scroll.setHorizontalScrollBarEnabled(false);
				scroll.addView(row, new FrameLayout.LayoutParams(WRAP, WRAP));
				View current = null;
				for (int i = 0; i < selected.length; i++) {
					boolean active = step == i;
					boolean enabled = i == 0 || selected[i - 1] != null;
					String title = selected[i] == null ? t("profile.region." + names[i])
							: ApiClient.value(selected[i], "name");
					int color = active ? app.accent : enabled ? app.secondary
							: app.getColor(R.color.tertiary_ink);
					FrameLayout chip = new FrameLayout(app);
					chip.setMinimumHeight(app.dp(44));
					chip.setSelected(active);
					if (active) current = chip;
					chip.setEnabled(enabled && !saving);
					chip.setContentDescription(title);
					int target = i;
					chip.setOnClickListener(ignored -> switchStep(target));
					TextView label = app.text(title, 14, color, active);
					label.setSingleLine(true);
					label.setEllipsize(TextUtils.TruncateAt.END);
					label.setMaxWidth(app.dp(220));
					label.setImportantForAccessibility(
							View.IMPORTANT_FOR_ACCESSIBILITY_NO);
					app.pad(label, 12, 7);
					int source = active ? app.accent : app.secondary;
					// The fill uses alpha 31 for the active chip and 15 for the others, so the
					// current level stands out.
					int background = MainActivity.alpha(source, active ? 31 : 15);
					// The white rounded mask clips the ripple to the pill shape. The visible fill
					// is set on the label, not on the chip.
					chip.setBackground(new RippleDrawable(
							ColorStateList.valueOf(MainActivity.alpha(color, 30)),
							null, app.rounded(Color.WHITE, 100)));
					label.setBackground(app.rounded(background, 100));
					chip.addView(label, new FrameLayout.LayoutParams(WRAP, WRAP,
							Gravity.CENTER_VERTICAL | Gravity.START));
					LinearLayout.LayoutParams params =
							new LinearLayout.LayoutParams(WRAP, WRAP);
					if (i > 0) params.setMarginStart(app.dp(8));
					row.addView(chip, params);
				}
				// Copied into a local for the lambda. It is non-null because step is always 0, 1
				// or 2, so exactly one chip in the loop is active.
				View last = current;
				// Keep the current step's chip scrolled into view.
				scroll.post(() -> {
					// Posted so that widths exist after layout. The target is the chip's right
					// edge plus 18dp minus the viewport width. For example, right edge 500px, 18dp
					// = 54px and width 400px give a scroll of 154px. A target of zero or less
					// means the chip already fits, so no scroll is done.
					int target = last.getRight() + app.dp(18)
							- scroll.getWidth();
					if (target > 0) scroll.scrollTo(target, 0);
				});
				return scroll;
			}
			/**
			 * Shows a spinner while loading, or an error icon, the message and a Retry button.
			 * Retry calls load() again for the current step.
			 */
			private View status() {
				LinearLayout row = app.column();
				row.setGravity(Gravity.CENTER);
				app.pad(row, 24, 12);
				if (loading) {
					ProgressBar progress = new ProgressBar(app);
					progress.setIndeterminateTintList(ColorStateList.valueOf(app.accent));
					row.addView(progress, new LinearLayout.LayoutParams(
							app.dp(24), app.dp(24)));
				} else {
					TextView icon = app.text("\u24d8", 23,
							app.getColor(R.color.error), true);
					icon.setImportantForAccessibility(
							View.IMPORTANT_FOR_ACCESSIBILITY_NO);
					row.addView(icon);
				}
				TextView message = app.text(loading ? t("profile.region.loading") : error,
						14, app.secondary, false);
				message.setGravity(Gravity.CENTER);
				// A polite live region has accessibility services announce the loading or error
				// text when it appears.
				message.setAccessibilityLiveRegion(
						View.ACCESSIBILITY_LIVE_REGION_POLITE);
				app.add(row, message, 12);
				if (!loading) {
					TextView retry = app.button(t("common.retry"), app.accent,
							MainActivity.alpha(app.accent, 20), this::load);
					LinearLayout.LayoutParams params =
							new LinearLayout.LayoutParams(WRAP, WRAP);
					params.topMargin = app.dp(12);
					row.addView(retry, params);
				}
				return row;
			}
			/**
			 * The rows come from the current step's list; a null list leaves the scroll view
			 * empty. The active row is found by reference equality, which works because each
			 * selected entry is taken from these same list objects.
			 */
			private View optionList() {
				LinearLayout list = app.column();
				List<JSONObject> rows = options.get(step);
				if (rows != null) for (JSONObject item : rows) {
					boolean active = item == selected[step];
					LinearLayout row = new LinearLayout(app);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setMinimumHeight(app.dp(48));
					app.pad(row, 18, 10);
					String name = ApiClient.value(item, "name");
					TextView label = app.text(name, 16, app.ink, false);
					label.setImportantForAccessibility(
							View.IMPORTANT_FOR_ACCESSIBILITY_NO);
					row.addView(label, new LinearLayout.LayoutParams(0, WRAP, 1));
					if (active) row.addView(app.icon(R.drawable.ic_grade_correct, app.accent),
							new LinearLayout.LayoutParams(app.dp(16), app.dp(16)));
					row.setBackground(new RippleDrawable(
							ColorStateList.valueOf(MainActivity.alpha(app.accent, 24)),
							new ColorDrawable(app.surface), null));
					row.setContentDescription(name);
					row.setSelected(active);
					row.setEnabled(!saving);
					row.setOnClickListener(ignored -> choose(item));
					app.add(list, row, 0);
					View line = new View(app);
					line.setBackgroundColor(app.separator);
					LinearLayout.LayoutParams params =
							new LinearLayout.LayoutParams(MATCH, 1);
					params.setMarginStart(app.dp(18));
					params.setMarginEnd(app.dp(18));
					// The separator sits inside a surface-colored host, so its side margins show
					// the surface color, not the sheet background.
					LinearLayout host = new LinearLayout(app);
					host.setBackgroundColor(app.surface);
					host.addView(line, params);
					app.add(list, host, 0);
				}
				// Each redraw replaces the scroll view, so it is remembered for save() and
				// choose() to read its offset. The saved offset is restored after layout via post.
				ScrollView scroll = app.scroll(list);
				optionScroll = scroll;
				int y = optionScrollY;
				if (y > 0) scroll.post(() -> scroll.scrollTo(0, y));
				return scroll;
			}
			/**
			 * Does nothing while a save runs or before a district is picked. Non-cancelable plus
			 * saving=true blocks dismissal and input during the request. The value sent is the
			 * three names joined by spaces, for example "A B C". On success the user is stored,
			 * and the sheet closes only if the owner screen is still active. On failure, if the
			 * sheet is still open, it is unlocked and shows the error inside the sheet.
			 */
			private void save() {
				if (saving || selected[2] == null) return;
				optionScrollY = optionScroll == null ? 0
						: optionScroll.getScrollY();
				saving = true;
				dialog.setCancelable(false);
				redraw();
				String region = ApiClient.value(selected[0], "name") + " " +
						ApiClient.value(selected[1], "name") + " " +
						ApiClient.value(selected[2], "name");
				app.run(() -> app.api.profile("region", region), data -> {
					app.setUser(data);
					if (owner.active()) {
						dialog.dismiss();
						owner.redraw();
						app.toast(t("profile.edit.saved"));
					}
				}, error -> {
					if (!dialog.isShowing()) return;
					saving = false;
					dialog.setCancelable(true);
					redraw();
					dialog.toast(app.message(error));
				});
			}
			/**
			 * Picking a different item clears every deeper selection and its cached list, since
			 * those lists were loaded for the old parent code. Picking a province again after
			 * changing it therefore reloads cities. Re-picking the same item keeps them. Steps 0
			 * and 1 advance to the next level. Step 2 stays, keeping its scroll offset, and
			 * redraws to move the check mark.
			 */
			private void choose(JSONObject item) {
				if (saving) return;
				if (item != selected[step]) {
					selected[step] = item;
					for (int i = step + 1; i < selected.length; i++) {
						selected[i] = null;
						options.set(i, null);
					}
				}
				if (step < 2) switchStep(step + 1);
				else {
					optionScrollY = optionScroll.getScrollY();
					redraw();
				}
			}
			/**
			 * Ignored during a save or when the step is already shown. The generation bump makes
			 * any load still running for the previous step discard its result. A list that is
			 * already cached is shown without a request.
			 */
			private void switchStep(int target) {
				if (saving || step == target) return;
				optionScrollY = 0;
				generation++;
				step = target;
				error = "";
				loading = false;
				if (options.get(target) == null) load();
				else redraw();
			}
			/**
			 * The request token is ++generation, and the callbacks act only if it still matches
			 * and the dialog is open. A retry or a step switch therefore supersedes older
			 * responses. The parent is the previous level's "code", and provinces need none. Level
			 * 0 calls provinces, level 1 cities and level 2 districts.
			 */
			private void load() {
				int target = step;
				int request = ++generation;
				String parent = target == 0 ? "" : ApiClient.value(
						selected[target - 1], "code");
				loading = true;
				error = "";
				redraw();
				// Responses of superseded requests are dropped.
				app.run(() -> target == 0 ? app.api.provinces()
						: target == 1 ? app.api.cities(parent)
								: app.api.districts(parent), data -> {
					if (!dialog.isShowing() || generation != request) return;
					options.set(target, BookScreen.objects(data));
					loading = false;
					redraw();
				}, failure -> {
					if (!dialog.isShowing() || generation != request) return;
					loading = false;
					error = app.message(failure);
					redraw();
				});
			}
		}
		/**
		 * Dialog styled as a sheet with a rounded top. In edge-to-edge mode the window fills the
		 * screen and the sheet lays itself out inside the insets. Otherwise the window itself is
		 * resized to follow the activity content. Callers put their views into content.
		 * sheetShape's corners switch between top-only and all corners depending on width.
		 */
		private static final class ProfileSheet extends Dialog {
			private final MainActivity app;
			private final String title;
			private final boolean edgeToEdge;
			private final View activityContent;
			private final FrameLayout content;
			private final GradientDrawable sheetShape;
			private boolean roundedBottom;
			private TextView cancelButton;
			private TextView saveButton;
			/**
			 * Resizes only when the activity content's size changes, not when it merely moves.
			 */
			private final View.OnLayoutChangeListener resizeSheet =
					(view, left, top, right, bottom, oldLeft, oldTop, oldRight,
							oldBottom) -> {
						int oldWidth = oldRight - oldLeft;
						int oldHeight = oldBottom - oldTop;
						int width = right - left;
						int height = bottom - top;
						if (oldWidth != width || oldHeight != height) sizeSheet();
					};
			ProfileSheet(MainActivity a, String title) {
				this(a, title, false);
			}
			/**
			 * The app theme is applied only in edge-to-edge mode. A theme id of 0 makes Dialog use
			 * the default dialog theme.
			 */
			ProfileSheet(MainActivity a, String title, boolean edgeToEdge) {
				super(a, edgeToEdge ? R.style.Theme_ErrorBook : 0);
				app = a;
				this.title = title;
				this.edgeToEdge = edgeToEdge;
				activityContent = a.findViewById(android.R.id.content);
				// Must run before setContentView, as Android requires window features to be
				// requested before content is set.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setTitle(title);
				content = new FrameLayout(a);
				sheetShape = new GradientDrawable();
				sheetShape.setColor(a.background);
				setSheetCorners(false);
				content.setBackground(sheetShape);
				content.setClipToOutline(true);
				View root = edgeToEdge ? edgeOverlay()
						: new WidthLimitedLayout(a, content, 560, ViewGroup.LayoutParams.MATCH_PARENT);
				if (edgeToEdge) {
					// A 40dp floor on top padding keeps a gap above the sheet even when the status
					// bar inset is smaller.
					int minimumTop = a.dp(40);
					root.setPadding(0, minimumTop, 0, 0);
					// On API 30+, the top padding is the larger of 40dp and the status bar or
					// cutout inset. The content's bottom padding comes from the union of the
					// navigation bar and IME insets, so an open keyboard lifts the sheet's
					// content. Older versions use the system window insets for the sides and top,
					// and the stable bottom inset for the content. The insets are returned without
					// being consumed.
					root.setOnApplyWindowInsetsListener((view, insets) -> {
						if (Build.VERSION.SDK_INT >= 30) {
							android.graphics.Insets safe = insets.getInsets(
									WindowInsets.Type.statusBars()
											| WindowInsets.Type.displayCutout());
							view.setPadding(safe.left, Math.max(minimumTop, safe.top),
									safe.right, 0);
							android.graphics.Insets keyboard = insets.getInsets(
									WindowInsets.Type.navigationBars()
											| WindowInsets.Type.ime());
							content.setPadding(0, 0, 0, keyboard.bottom);
						} else {
							view.setPadding(insets.getSystemWindowInsetLeft(),
									Math.max(minimumTop, insets.getSystemWindowInsetTop()),
									insets.getSystemWindowInsetRight(), 0);
							content.setPadding(0, 0, 0, insets.getStableInsetBottom());
						}
						return insets;
					});
				}
				setContentView(root);
			}
			/**
			 * The window is set up before super.show(): a transparent background so the rounded
			 * shape shows, bottom gravity, dim 0.32, no cancel on outside touch, keyboard hidden
			 * at first and resize on IME. Sizing runs after show, once the window exists. Only
			 * non-edge sheets listen to the activity content's size changes.
			 */
			@Override public void show() {
				Window window = getWindow();
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				if (edgeToEdge) window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				window.setDimAmount(0.32f);
				window.setWindowAnimations(android.R.style.Animation_InputMethod);
				setCanceledOnTouchOutside(false);
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				if (edgeToEdge) extendBehindNavigationBar(window);
				super.show();
				sizeSheet();
				if (!edgeToEdge)
					activityContent.addOnLayoutChangeListener(resizeSheet);
			}
			/**
			 * Edge mode just fills the window. Otherwise, content at least 600dp wide counts as
			 * wide: the sheet is centered with all corners rounded and its height is capped at
			 * 600dp. Narrow content gets a bottom sheet with rounded top corners. Height is
			 * round(parentHeight * 0.905), so a 2000px parent gives 1810px. A parent height of 0,
			 * before layout, falls back to MATCH_PARENT.
			 */
			private void sizeSheet() {
				Window window = getWindow();
				if (edgeToEdge) {
					window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.MATCH_PARENT);
					return;
				}
				int parentHeight = activityContent.getHeight();
				boolean wide = activityContent.getWidth() >= app.dp(600);
				if (wide != roundedBottom) setSheetCorners(wide);
				window.setGravity(wide ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				int preferredHeight = Math.round(parentHeight * 0.905f);
				if (wide) preferredHeight = Math.min(preferredHeight, app.dp(600));
				window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
						parentHeight == 0 ? WindowManager.LayoutParams.MATCH_PARENT
								: preferredHeight);
			}
			/**
			 * Applies the same wide/narrow rule during measure, inside the root's padding. A wide
			 * sheet gets height min(available, 600dp) and is centered; a narrow one fills the
			 * height from the top. max(0, ...) keeps the height from going negative when the
			 * padding exceeds the measured height.
			 */
			private View edgeOverlay() {
				return new WidthLimitedLayout(app, content, 560,
						ViewGroup.LayoutParams.MATCH_PARENT) {
					@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
						boolean wide = containerWidth >= app.dp(600);
						FrameLayout.LayoutParams params =
								(FrameLayout.LayoutParams) content.getLayoutParams();
						int availableHeight = MeasureSpec.getSize(heightMeasureSpec)
								- getPaddingTop() - getPaddingBottom();
						params.height = wide
								? Math.max(0, Math.min(availableHeight, app.dp(600)))
								: ViewGroup.LayoutParams.MATCH_PARENT;
						params.gravity = wide ? Gravity.CENTER
								: Gravity.TOP | Gravity.CENTER_HORIZONTAL;
						if (wide != roundedBottom) setSheetCorners(wide);
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				};
			}
			/**
			 * Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left. The
			 * top is always 28dp; the bottom is 28dp or 0. roundedBottom records the current shape
			 * so callers reset it only on a change.
			 */
			private void setSheetCorners(boolean allCorners) {
				roundedBottom = allCorners;
				float top = app.dp(28);
				float bottom = allCorners ? top : 0;
				sheetShape.setCornerRadii(new float[] {
						top, top, top, top, bottom, bottom, bottom, bottom});
			}
			/**
			 * Clears any banner attached to content and detaches the resize listener before
			 * closing. Removing a listener that was never added, as in edge mode, changes nothing.
			 */
			@Override public void dismiss() {
				app.toastBanner.clearFrom(content);
				activityContent.removeOnLayoutChangeListener(resizeSheet);
				super.dismiss();
			}
			/**
			 * The banner is attached to the sheet's content, so messages show on the sheet itself.
			 */
			void toast(String message) {
				app.toastBanner.show(content, message, 0);
			}

			/**
			 * Makes the navigation bar transparent and turns off the contrast scrim on API 29+. It
			 * asks for dark navigation icons when the UI is not in night mode. API 30+ uses the
			 * insets controller with decor fitting off. Older versions use layout flags, and the
			 * light navigation bar flag is added only from API 26.
			 */
			private void extendBehindNavigationBar(Window window) {
				window.setNavigationBarColor(Color.TRANSPARENT);
				if (Build.VERSION.SDK_INT >= 29) {
					window.setNavigationBarContrastEnforced(false);
				}
				boolean darkContent = (app.getResources().getConfiguration().uiMode
						& android.content.res.Configuration.UI_MODE_NIGHT_MASK)
						!= android.content.res.Configuration.UI_MODE_NIGHT_YES;
				if (Build.VERSION.SDK_INT >= 30) {
					window.setDecorFitsSystemWindows(false);
					WindowInsetsController controller =
							window.getInsetsController();
					if (controller != null) controller.setSystemBarsAppearance(
							darkContent
									? WindowInsetsController
											.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
							WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
				} else {
					int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
					if (darkContent && Build.VERSION.SDK_INT >= 26) {
						flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
					}
					window.getDecorView().setSystemUiVisibility(flags);
				}
			}
			/**
			 * The Cancel plus Save layout, used by the editing sheets. Passing null as save leaves
			 * out the action button.
			 */
			View header(int color, Runnable save) {
				return header(color, true, app.t("common.save"), save);
			}
			/**
			 * Done-only layout: no Cancel, and the right-hand action dismisses the sheet.
			 */
			View doneHeader() {
				return header(app.background, false, app.t("common.done"), this::dismiss);
			}
			/**
			 * The left and right slots have equal weight, whether they hold a button or an empty
			 * spacer, so the title stays centered. The created buttons are stored for
			 * setActionsEnabled.
			 */
			private View header(int color, boolean showCancel, String actionTitle,
					Runnable action) {
				LinearLayout header = new LinearLayout(app);
				header.setGravity(Gravity.CENTER_VERTICAL);
				header.setBackgroundColor(color);
				app.pad(header, 16, 8);
				if (showCancel) cancelButton = addHeaderButton(header,
						app.t("common.cancel"), Gravity.START,
						ProfileSheet.this::dismiss);
				else header.addView(new View(app),
						new LinearLayout.LayoutParams(0, 0, 1));
				TextView name = app.text(title, 17, app.ink, true);
				name.setGravity(Gravity.CENTER);
				if (Build.VERSION.SDK_INT >= 28) name.setAccessibilityHeading(true);
				header.addView(name, new LinearLayout.LayoutParams(WRAP, WRAP));
				if (action == null) {
					header.addView(new View(app),
							new LinearLayout.LayoutParams(0, 0, 1));
				} else {
					saveButton = addHeaderButton(header, actionTitle,
							Gravity.END, action);
				}
				return header;
			}
			/**
			 * Expects a header with a Cancel button to have been built already, since cancelButton
			 * is used directly. Save is skipped when the header has no action.
			 */
			void setActionsEnabled(boolean canCancel, boolean canSave) {
				cancelButton.setEnabled(canCancel);
				if (saveButton != null) saveButton.setEnabled(canSave);
			}

			/**
			 * Each button sits in a weight-1 slot aligned to the start or end, so both sides take
			 * equal width whatever their label length.
			 */
			private TextView addHeaderButton(LinearLayout header, String label, int gravity,
					Runnable action) {
				FrameLayout slot = new FrameLayout(app);
				header.addView(slot, new LinearLayout.LayoutParams(0, WRAP, 1));
				TextView button = app.toolbarCapsule(label, false, action);
				slot.addView(button, new FrameLayout.LayoutParams(WRAP, WRAP,
						gravity | Gravity.CENTER_VERTICAL));
				return button;
			}
		}
		/**
		 * saving blocks gender and avatar changes while one of those requests runs. genderPopup
		 * and profileSheet track the open overlays so that leave() can close them.
		 */
		private static final class PersonalScreen extends Screen {
			private boolean saving;
			private PopupWindow genderPopup;
			private ProfileSheet profileSheet;
			PersonalScreen(MainActivity a) { super(a); }
			@Override void leave() {
				if (profileSheet != null) profileSheet.dismiss();
				if (genderPopup != null) genderPopup.dismiss();
			}
			/**
			 * The sheet is shown before load() because the picker's redraw does nothing until its
			 * dialog is showing.
			 */
			private void chooseRegion() {
				RegionPicker picker = new RegionPicker(this);
				showSheet(picker.dialog);
				picker.load();
			}
			private void chooseGrade() {
				showSheet(new GradePicker(this).sheet);
			}

			/**
			 * The dismiss listener clears profileSheet only if it still points at this sheet, so a
			 * newer sheet's reference survives an older one's dismissal.
			 */
			private void showSheet(ProfileSheet sheet) {
				profileSheet = sheet;
				sheet.setOnDismissListener(ignored -> {
					if (profileSheet == sheet) profileSheet = null;
				});
				sheet.show();
			}

			/**
			 * Edits the signature (limit 200, multi-line) or the nickname (limit 30, single line,
			 * no suggestions). The editor starts with the current value from the session user.
			 */
			private void editProfileText(boolean signature) {
				int limit = signature ? 200 : 30;
				String field = signature ? "signature" : "nickname";
				String titleKey = signature ? "profile.personal.signature"
						: "profile.personal.name";
				ProfileSheet dialog = new ProfileSheet(
						app, t(titleKey), true);
				LinearLayout root = app.column();
				// The root takes focus when the sheet opens, so the editor is not focused at
				// first, which fits the sheet's always-hidden soft input mode.
				root.setFocusableInTouchMode(true);
				LinearLayout body = app.column();
				body.setPadding(app.dp(18), app.dp(16), app.dp(18),
						signature ? app.dp(30) : app.dp(16));
				int type = (signature ? InputType.TYPE_TEXT_FLAG_MULTI_LINE
						: InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
						| InputType.TYPE_CLASS_TEXT;
				EditText editor = app.input(
						signature ? null : t("profile.edit.username.placeholder"),
						field(app, field), type);
				GradientDrawable inputBackground =
						app.rounded(app.surface, 10);
				inputBackground.setStroke(1,
						MainActivity.alpha(app.secondary, 31));
				editor.setBackground(inputBackground);
				if (signature) {
					editor.setGravity(Gravity.TOP | Gravity.START);
					editor.setMinHeight(app.dp(140));
					app.pad(editor, 14, 12);
					body.addView(editor, new LinearLayout.LayoutParams(
							MATCH, 0, 1));
				} else {
					editor.setSingleLine(true);
					editor.setMinHeight(app.dp(48));
					editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
					app.pad(editor, 14, 8);
					app.add(body, editor, 0);
				}
				int normalColor = app.getColor(R.color.tertiary_ink);
				TextView count = app.text("", 12, normalColor, false);
				count.setGravity(Gravity.END);
				app.add(body, count, 12);
				// Shows "length/limit" and turns it red when over the limit. Saving is allowed
				// only when the editor is enabled and within the limit: a 32-char nickname shows
				// "32/30" in red with Save disabled. The check counts the untrimmed text.
				Runnable validate = () -> {
					int size = editor.length();
					count.setText(size + "/" + limit);
					count.setTextColor(size > limit ? app.getColor(R.color.error)
							: normalColor);
					dialog.setActionsEnabled(editor.isEnabled(),
							editor.isEnabled() && size <= limit);
				};
				// The value is trimmed before sending. An empty nickname is rejected inside the
				// sheet, while an empty signature is sent as is. During the request the sheet is
				// locked and the editor disabled. On failure, if the sheet is still open, it is
				// unlocked and validate is run again so Save reflects the current length.
				Runnable save = () -> {
					String value = editor.getText().toString().trim();
					if (!signature && value.isEmpty()) {
						dialog.toast(t("profile.edit.username.invalid"));
						return;
					}
					dialog.setCancelable(false);
					dialog.setActionsEnabled(false, false);
					editor.setEnabled(false);
					app.run(() -> app.api.profile(field, value), data -> {
						app.setUser(data);
						if (active()) {
							dialog.dismiss();
							redraw();
							app.toast(t("profile.edit.saved"));
						}
					}, error -> {
						if (!dialog.isShowing()) return;
						dialog.setCancelable(true);
						editor.setEnabled(true);
						validate.run();
						dialog.toast(app.message(error));
					});
				};
				View header = dialog.header(app.background, save);
				app.add(root, header, 0);
				root.addView(body, new LinearLayout.LayoutParams(
						MATCH, signature ? 0 : WRAP, signature ? 1 : 0));
				// Runs once after the header exists, since it sets the header buttons, and before
				// any typing, so the counter and Save state are correct at first display.
				validate.run();
				editor.addTextChangedListener(new TextWatcher() {
					@Override public void beforeTextChanged(CharSequence ignored,
							int start, int count, int after) {}
					@Override public void onTextChanged(CharSequence ignored,
							int start, int before, int count) { validate.run(); }
					@Override public void afterTextChanged(Editable s) {}
				});
				dialog.content.addView(root, new FrameLayout.LayoutParams(MATCH, MATCH));
				root.requestFocus();
				showSheet(dialog);
			}
			/**
			 * Lists the editable fields, each opening its own editor. The mobile row is built by
			 * hand and has no click handler, so it is display-only.
			 */
			@Override View view() {
				LinearLayout body = content(0);
				body.setPadding(0, app.dp(12), 0, app.dp(32));
				LinearLayout group = app.column();
				group.setBackgroundColor(app.surface);
				LinearLayout avatarRow = new LinearLayout(app);
				avatarRow.setGravity(Gravity.CENTER_VERTICAL);
				app.pad(avatarRow, 20, 12);
				avatarRow.addView(app.text(t("profile.personal.avatar"), 16, app.ink, false),
						new LinearLayout.LayoutParams(0, WRAP, 1));
				avatarRow.addView(avatar(app, 52), new LinearLayout.LayoutParams(
						app.dp(52), app.dp(52)));
				avatarRow.addView(app.text("   \u203a", 16, app.secondary, false));
				avatarRow.setOnClickListener(ignored -> pickAvatar());
				app.add(group, avatarRow, 0);
				row(group, t("profile.personal.name"), show("nickname"),
						() -> editProfileText(false));
				row(group, t("profile.personal.gender"), show("gender"), this::gender);
				String grade = field(app, "grade");
				row(group, t("profile.personal.grade"), grade.isEmpty()
						? t("profile.personal.unset") : gradeLabel(grade), this::chooseGrade);
				row(group, t("profile.personal.region"), show("region"), this::chooseRegion);
				LinearLayout mobile = new LinearLayout(app);
				mobile.setGravity(Gravity.CENTER_VERTICAL);
				mobile.setMinimumHeight(app.dp(58));
				app.pad(mobile, 20, 10);
				mobile.addView(app.text(t("profile.personal.mobile"), 16, app.ink, false),
						new LinearLayout.LayoutParams(0, WRAP, 1));
				mobile.addView(app.text(show("mobile"), 14, app.secondary, false));
				app.add(group, mobile, 0);
				row(group, t("profile.personal.signature"), show("signature"),
						() -> editProfileText(true));
				// Separators are inserted from the last index down to 1, so each insertion leaves
				// the lower indices valid and none goes above the first row. Seven rows become
				// thirteen children.
				for (int i = group.getChildCount() - 1; i > 0; i--) {
					View line = new View(app);
					line.setBackgroundColor(app.separator);
					LinearLayout.LayoutParams params =
							new LinearLayout.LayoutParams(MATCH, 1);
					params.setMarginStart(app.dp(20));
					group.addView(line, i, params);
				}
				app.add(body, group, 0);
				return page(t("profile.personal.title"), true, app.scroll(body));
			}
			/**
			 * An empty field shows the "unset" label, not a blank.
			 */
			private String show(String key) {
				String value = field(app, key);
				return value.isEmpty() ? t("profile.personal.unset") : value;
			}
			/**
			 * A stored grade such as "PRIMARY_3" maps to the key "grade.primary_3", the same key
			 * GradePicker uses for that row.
			 */
			private String gradeLabel(String grade) {
				return t("grade." + grade.toLowerCase(Locale.ROOT));
			}
			/**
			 * Shows a bubble popup with a title, three options and Cancel. Male and female store
			 * their translated label; hidden stores an empty string. The current value is matched
			 * against those strings to mark the selection, and choosing the current value sends
			 * nothing.
			 */
			private void gender(View anchor) {
				if (saving) return;
				if (genderPopup != null) genderPopup.dismiss();
				FrameLayout root = new FrameLayout(app);
				int inset = app.dp(10);
				root.setClipChildren(false);
				root.setClipToPadding(false);
				root.setPadding(inset, inset, inset, app.dp(18));
				LinearLayout card = app.column();
				card.setElevation(app.dp(8));
				card.setBackground(app.rounded(app.surface, 32));
				app.pad(card, 16, 16);
				root.addView(card, new FrameLayout.LayoutParams(MATCH, WRAP));
				// A rotated 18dp square with a -9dp bottom margin is centered on the card's bottom
				// edge, forming the bubble's pointer inside the root's 18dp bottom padding.
				View pointer = new View(app);
				pointer.setBackground(app.rounded(app.surface, 3));
				pointer.setRotation(45);
				pointer.setElevation(card.getElevation());
				pointer.setImportantForAccessibility(
						View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				FrameLayout.LayoutParams pointerParams =
						new FrameLayout.LayoutParams(app.dp(18), app.dp(18), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				pointerParams.bottomMargin = -app.dp(9);
				root.addView(pointer, pointerParams);
				TextView title = app.text(t("profile.personal.gender"), 16, app.ink, true);
				title.setGravity(Gravity.CENTER);
				title.setMinimumHeight(app.dp(30));
				if (Build.VERSION.SDK_INT >= 28) {
					title.setAccessibilityHeading(true);
				}
				app.add(card, title, 0);
				// The popup is at most 236dp wide and no wider than the row it anchors to.
				int width = Math.min(app.dp(236), anchor.getWidth());
				PopupWindow popup = new PopupWindow(root, width, WRAP, true);
				popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				popup.setOutsideTouchable(true);
				popup.setAnimationStyle(android.R.style.Animation_Dialog);
				popup.setOnDismissListener(() -> {
					if (genderPopup == popup) genderPopup = null;
				});
				String current = field(app, "gender");
				for (String value : new String[] {"male", "female", "hidden"}) {
					String label = t("profile.personal.gender." + value);
					String target = value.equals("hidden") ? "" : label;
					TextView option = app.confirmation.actionButton(label, app.accent, () -> {
						popup.dismiss();
						if (!target.equals(current)) saveGender(target);
					});
					option.setSelected(target.equals(current));
					app.add(card, option, 8);
				}
				TextView cancel = app.confirmation.actionButton(
						t("common.cancel"), app.accent, popup::dismiss);
				app.add(card, cancel, 8);
				// Measuring first at the chosen width gives the popup's height, which the vertical
				// offset needs.
				root.measure(
						View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				// Show the popup above the anchor, with the pointer at its centre.
				int xOffset = (anchor.getWidth() - width) / 2;
				// Dropdown y starts below the anchor. Subtracting half the anchor height and the
				// popup height, then adding back the 18dp bottom padding, puts the card's bottom
				// edge and the pointer's center at the anchor's vertical middle. With an anchor of
				// 120px, a popup of 600px and 18dp = 54px, the offset is -60 - 600 + 54 = -606.
				int yOffset = -anchor.getHeight() / 2 - root.getMeasuredHeight()
						+ app.dp(18);
				genderPopup = popup;
				popup.showAsDropDown(anchor, xOffset, yOffset);
			}
			/**
			 * saving stays true until the request ends either way. The success toast and the error
			 * toast are shown only if the screen is still active.
			 */
			private void saveGender(String value) {
				saving = true;
				app.run(() -> app.api.profile("gender", value), data -> {
					saving = false;
					app.setUser(data);
					redraw();
					if (active()) app.toast(t("profile.edit.saved"));
				}, error -> {
					saving = false;
					if (active()) app.toast(app.message(error));
				});
			}
			/**
			 * Takes at most one picked image and stops if the screen was left or nothing was
			 * chosen. The bitmap is loaded with 2048 as fromUri's limit argument, then handed to
			 * the crop screen.
			 */
			private void pickAvatar() {
				if (saving) return;
				app.pick(false, data -> {
					List<Uri> uris = Media.selection(data, 1);
					if (!active() || uris.isEmpty()) return;
					saving = true;
					app.toast(t("profile.avatar.crop.loading"));
					app.run(() -> app.media.fromUri(uris.get(0), 2048),
							image -> {
								saving = false;
								if (active()) app.open(new CropScreen(app, image));
							}, error -> {
								saving = false;
								if (active()) app.toast(t("profile.edit.avatar.load.failed"));
							});
				});
			}
		}

		/**
		 * currentGrade is read once, when the sheet is built, to mark the selected row. The header
		 * has Cancel but no Save, because tapping a row saves at once.
		 */
		private static final class GradePicker {
			private final PersonalScreen owner;
			private final MainActivity app;
			private final String currentGrade;
			private final ProfileSheet sheet;
			private boolean saving;
			GradePicker(PersonalScreen owner) {
				this.owner = owner;
				this.app = owner.app;
				currentGrade = field(app, "grade");
				sheet = new ProfileSheet(app, app.t("profile.personal.grade"), true);
				LinearLayout root = app.column();
				app.add(root, sheet.header(app.background, null), 0);
				LinearLayout body = app.column();
				body.setPadding(app.dp(16), app.dp(32), app.dp(16), app.dp(20));
				LinearLayout group = gradeCard();
				// The first row carries an empty value, which clears the grade.
				gradeRow(group, "", app.t("profile.personal.unset"));
				app.add(body, group, 0);
				// The section counts produce values PRIMARY_1 to PRIMARY_6, JUNIOR_1 to JUNIOR_3
				// and SENIOR_1 to SENIOR_3. Each is sent in upper case, and its label key uses the
				// lower-case form.
				addSection(body, "primary", 6);
				addSection(body, "junior", 3);
				addSection(body, "senior", 3);
				ScrollView scroll = new ScrollView(app);
				scroll.setVerticalScrollBarEnabled(false);
				scroll.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
				root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
				sheet.content.addView(root, new FrameLayout.LayoutParams(MATCH, MATCH));
			}
			private LinearLayout gradeCard() {
				LinearLayout card = app.column();
				card.setBackground(app.rounded(app.surface, 24));
				card.setClipToOutline(true);
				return card;
			}
			private void addSection(LinearLayout body, String section, int highest) {
				TextView title = app.text(
						app.t("grade.section." + section), 15, app.secondary, true);
				app.pad(title, 18, 0);
				if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
				app.add(body, title, 28);
				LinearLayout group = gradeCard();
				for (int i = 1; i <= highest; i++) {
					String value = section + "_" + i;
					gradeRow(group, value.toUpperCase(Locale.ROOT),
							app.t("grade." + value));
				}
				app.add(body, group, 10);
			}
			/**
			 * A separator goes before every row except the first in its card. The match is
			 * case-insensitive, and the empty "unset" row is marked when no grade is stored.
			 */
			private void gradeRow(LinearLayout group, String value, String label) {
				if (group.getChildCount() > 0) {
					View line = new View(app);
					line.setBackgroundColor(app.separator);
					LinearLayout.LayoutParams lineParams =
							new LinearLayout.LayoutParams(
									MATCH, 1);
					lineParams.setMargins(app.dp(18), 0, app.dp(18), 0);
					group.addView(line, lineParams);
				}
				boolean active = value.equalsIgnoreCase(currentGrade);
				LinearLayout row = new LinearLayout(app);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setMinimumHeight(app.dp(48));
				app.pad(row, 18, 8);
				// A null content layer with a white mask keeps the row transparent over the card
				// while the ripple stays within the row.
				row.setBackground(new RippleDrawable(
						ColorStateList.valueOf(MainActivity.alpha(app.accent, 24)),
						null, new ColorDrawable(Color.WHITE)));
				TextView textView = app.text(label, 16, app.ink, false);
				textView.setImportantForAccessibility(
						View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				row.addView(textView, new LinearLayout.LayoutParams(0, WRAP, 1));
				row.setContentDescription(label);
				row.setSelected(active);
				if (active) {
					ImageView check = app.icon(R.drawable.ic_grade_correct, Color.WHITE);
					check.setBackground(app.rounded(app.accent, 100));
					app.pad(check, 3, 3);
					row.addView(check,
							new LinearLayout.LayoutParams(app.dp(16), app.dp(16)));
				}
				row.setOnClickListener(ignored -> select(value));
				app.add(group, row, 0);
			}
			/**
			 * Selecting the grade already stored just closes the sheet. Otherwise the sheet is
			 * locked during the request. On failure only Cancel is re-enabled, since this header
			 * has no Save.
			 */
			private void select(String value) {
				if (saving) return;
				if (value.equalsIgnoreCase(currentGrade)) {
					sheet.dismiss();
					return;
				}
				saving = true;
				sheet.setCancelable(false);
				sheet.setActionsEnabled(false, false);
				app.run(() -> app.api.profile("grade", value), data -> {
					app.setUser(data);
					if (owner.active()) {
						sheet.dismiss();
						owner.redraw();
						app.toast(app.t("profile.edit.saved"));
					}
				}, error -> {
					if (!sheet.isShowing()) return;
					saving = false;
					sheet.setCancelable(true);
					sheet.setActionsEnabled(true, false);
					sheet.toast(app.message(error));
				});
			}
		}

		/**
		 * confirmed mirrors the checkbox so its state survives redraws. deleting disables the
		 * controls while the request runs.
		 */
		private static final class DeleteScreen extends Screen {
			private boolean confirmed;
			private boolean deleting;
			DeleteScreen(MainActivity a) { super(a); }
			@Override View view() {
				LinearLayout body = content(20);
				int errorColor = app.getColor(R.color.error);
				body.setPadding(app.dp(20), app.dp(34), app.dp(20), app.dp(32));
				LinearLayout header = app.column();
				header.setGravity(Gravity.CENTER_HORIZONTAL);
				FrameLayout icon = new FrameLayout(app);
				icon.setBackground(app.rounded(
						MainActivity.alpha(errorColor, 26), 36));
				icon.setImportantForAccessibility(
						View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				icon.addView(app.icon(R.drawable.ic_warning_fill, errorColor),
						new FrameLayout.LayoutParams(app.dp(34), app.dp(34), Gravity.CENTER));
				header.addView(icon, new LinearLayout.LayoutParams(app.dp(72), app.dp(72)));
				TextView title = app.text(t("delete.account.warning.title"),
						19, app.ink, true);
				title.setGravity(Gravity.CENTER);
				app.add(header, title, 14);
				app.add(body, header, 8);
				LinearLayout card = app.card();
				card.setBackground(app.rounded(app.surface, 20));
				app.pad(card, 0, 6);
				// Each key expands to the text keys "delete.account.item.<key>.title" and
				// ".detail", paired by index with icons.
				String[] keys = {"login", "profile", "mistakes"};
				int[] icons = {R.drawable.ic_profile, R.drawable.ic_person_fill,
						R.drawable.ic_document};
				for (int i = 0; i < 3; i++) {
					if (i > 0) {
						View line = new View(app);
						line.setBackgroundColor(app.separator);
						LinearLayout.LayoutParams lineParams =
								new LinearLayout.LayoutParams(MATCH, 1);
						// 66dp is 16 (the item's pad value) plus the 36dp icon box plus the text's
						// 14dp start padding, so the line starts under the text column.
						lineParams.setMarginStart(app.dp(66));
						card.addView(line, lineParams);
					}
					LinearLayout item = new LinearLayout(app);
					app.pad(item, 16, 11);
					item.setMinimumHeight(app.dp(64));
					FrameLayout iconBox = new FrameLayout(app);
					iconBox.setBackground(app.rounded(
							MainActivity.alpha(app.secondary, 24), 10));
					iconBox.addView(app.icon(icons[i], app.secondary),
							new FrameLayout.LayoutParams(app.dp(16), app.dp(16), Gravity.CENTER));
					item.addView(iconBox,
							new LinearLayout.LayoutParams(app.dp(36), app.dp(36)));
					String base = "delete.account.item." + keys[i];
					LinearLayout text = app.column();
					text.setPadding(app.dp(14), 0, 0, 0);
					app.add(text, app.text(t(base + ".title"), 16, app.ink, true), 0);
					app.add(text, app.text(t(base + ".detail"), 14, app.secondary, false), 3);
					item.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
					app.add(card, item, 0);
				}
				app.add(body, card, 24);
				LinearLayout note = new LinearLayout(app);
				app.pad(note, 14, 12);
				note.setBackground(app.rounded(app.surface, 14));
				int tertiary = app.getColor(R.color.tertiary_ink);
				note.addView(app.icon(R.drawable.ic_info_fill, tertiary),
						new LinearLayout.LayoutParams(app.dp(15), app.dp(15)));
				TextView noteText = app.text(t("delete.account.grace.note"), 12, app.secondary, false);
				LinearLayout.LayoutParams textParams =
						new LinearLayout.LayoutParams(0,
								WRAP, 1);
				textParams.setMarginStart(app.dp(10));
				note.addView(noteText, textParams);
				app.add(body, note, 22);
				CheckBox checkbox = new CheckBox(app);
				checkbox.setText(t("delete.account.acknowledge"));
				checkbox.setTextSize(14);
				checkbox.setTextColor(app.secondary);
				checkbox.setIncludeFontPadding(false);
				checkbox.setGravity(Gravity.CENTER_VERTICAL);
				checkbox.setMinimumHeight(app.dp(44));
				// States are matched in order: checked uses the error colour, and the empty array
				// is the fallback for every other state.
				checkbox.setButtonTintList(new ColorStateList(
						new int[][] {new int[] {android.R.attr.state_checked},
								new int[0]},
						new int[] {errorColor, tertiary}));
				checkbox.setChecked(confirmed);
				checkbox.setEnabled(!deleting);
				app.add(body, checkbox, 12);
				TextView deleteButton = app.button(t("delete.account.action"), Color.WHITE,
						errorColor, () -> app.confirmation.showDestructive(
								t("delete.account.confirm.title"),
								t("delete.account.confirm.message"),
								t("delete.account.confirm.action"), this::delete));
				GradientDrawable buttonBackground = app.rounded(errorColor, 13);
				// A disabled button uses alpha 153 while deleting and 77 when merely unconfirmed.
				// The disabled state comes first in the list so it wins over the default.
				int opacityDown = deleting ? 153 : 77;
				buttonBackground.setColor(new ColorStateList(new int[][] {
						new int[] {-android.R.attr.state_enabled}, new int[0]},
						new int[] {MainActivity.alpha(errorColor, opacityDown), errorColor}));
				deleteButton.setBackground(new RippleDrawable(
						ColorStateList.valueOf(0x26ffffff), buttonBackground, null));
				deleteButton.setMinimumHeight(app.dp(50));
				deleteButton.setEnabled(confirmed && !deleting);
				// The listener is attached after setChecked(confirmed), so restoring the state on
				// redraw does not fire it.
				checkbox.setOnCheckedChangeListener((buttonView, checked) -> {
					confirmed = checked;
					deleteButton.setEnabled(confirmed && !deleting);
				});
				app.add(body, deleteButton, 12);
				return page(t("settings.delete.account"), true, app.scroll(body));
			}
			/**
			 * The guard repeats the button's conditions in case the confirmation fires after the
			 * state changed. Success signs out; failure re-enables the controls and shows the
			 * error if the screen is still active.
			 */
			private void delete() {
				if (!confirmed || deleting) return;
				deleting = true;
				redraw();
				// deleteAccount produces nothing, so the lambda returns null to fit run's
				// result-producing shape.
				app.run(() -> { app.api.deleteAccount(); return null; }, ignored ->
						app.signOut(), error -> {
							deleting = false;
							redraw();
							if (active()) app.toast(app.message(error));
						});
			}
		}
		/**
		 * Full-screen crop step for a new avatar. The bitmap from PersonalScreen is shown in a
		 * ZoomImage with rotate, zoom and reset controls. Done uploads the cropped result.
		 */
		private static final class CropScreen extends Screen {
			private final Bitmap image;
			private boolean saving;
			CropScreen(MainActivity a, Bitmap image) { super(a); this.image = image; }
			@Override boolean immersive() { return true; }
			@Override View view() {
				ZoomImage zoom = new ZoomImage(app, image, true);
				LinearLayout body = app.column();
				body.setBackgroundColor(Color.BLACK);
				body.addView(zoom, new LinearLayout.LayoutParams(MATCH, 0, 1));
				LinearLayout tools = new LinearLayout(app);
				tools.setGravity(Gravity.CENTER_VERTICAL);
				app.pad(tools, 16, 8);
				TextView rotateLeft = app.button("\u21b6", Color.WHITE,
						0xff27272a, zoom::rotateLeft);
				rotateLeft.setContentDescription("\u5411\u5de6\u65cb\u8f6c");
				tools.addView(rotateLeft);
				SeekBar zoomControl = new SeekBar(app);
				// Progress 0 to 30 maps to zoom 1 + progress/10, so 1.0 to 4.0; progress 15 gives
				// 2.5.
				zoomControl.setMax(30);
				zoomControl.setContentDescription("\u7f29\u653e");
				zoomControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags change the zoom, so setProgress(0) from Reset does not
						// call setZoom before zoom.reset() runs.
						if (fromUser) zoom.setZoom(1 + progress / 10f);
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				tools.addView(zoomControl, new LinearLayout.LayoutParams(
						0, WRAP, 1));
				tools.addView(app.button(t("common.reset"), Color.WHITE, 0xff27272a,
						() -> { zoomControl.setProgress(0); zoom.reset(); }));
				app.add(body, tools, 0);
				LinearLayout actions = new LinearLayout(app);
				app.pad(actions, 18, 4);
				actions.addView(app.button(t("common.cancel"), Color.WHITE,
						0xff242424, app::navigateBack),
						new LinearLayout.LayoutParams(
								0, WRAP, 1));
				TextView done = app.button(t("common.done"), Color.BLACK,
						app.accent, () -> {
							// Ignored while uploading or before the zoom view has been laid out,
							// when it has zero width. The crop is encoded as JPEG quality 90. On
							// success the media cache is cleared before the new user is stored,
							// and the screen closes if still active.
							if (saving || zoom.getWidth() == 0) return;
							Bitmap cropped = zoom.cropped();
							saving = true;
							app.run(() -> app.api.avatar(Media.jpeg(cropped, 90)),
									data -> {
										saving = false;
										app.media.clearCache();
										app.setUser(data);
										if (active()) {
											app.navigateBack();
											app.toast(t("profile.edit.saved"));
										}
									}, error -> {
										saving = false;
										if (active()) app.toast(app.message(error));
									});
						});
				LinearLayout.LayoutParams doneParams =
						new LinearLayout.LayoutParams(
								0, WRAP, 1);
				doneParams.setMarginStart(app.dp(14));
				actions.addView(done, doneParams);
				app.add(body, actions, 0);
				View shell = page(t("profile.avatar.crop.title"), false, body);
				// Applied after page() has built the shell.
				darkToolbar();
				return shell;
			}
		}
		/**
		 * aboutSheet tracks the open sheet so that leave() can close it.
		 */
		private static final class AboutScreen extends Screen {
			private ProfileSheet aboutSheet;
			AboutScreen(MainActivity a) { super(a); }
			@Override void leave() { if (aboutSheet != null) aboutSheet.dismiss(); }
			/**
			 * Shows a document body in an always-overscrolling scroll view inside a Done sheet.
			 * Nothing extra runs on dismiss.
			 */
			private void showDocument(DocumentScreen document) {
				ScrollView scroll = new ScrollView(app);
				scroll.setVerticalScrollBarEnabled(false);
				scroll.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
				scroll.addView(document.documentBody(),
						new FrameLayout.LayoutParams(MATCH, WRAP));
				showSheet(document.title(), scroll, null);
			}

			/**
			 * The WebView runs JavaScript and DOM storage but has file access, content access and
			 * mixed content turned off. Returning true for any non-https URL stops that navigation
			 * inside the view.
			 */
			private void showIcp() {
				WebView web = new WebView(app);
				android.webkit.WebSettings settings = web.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setDomStorageEnabled(true);
				settings.setAllowFileAccess(false);
				settings.setAllowContentAccess(false);
				settings.setMixedContentMode(
						android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
				web.setWebViewClient(new WebViewClient() {
					@Override public boolean shouldOverrideUrlLoading(WebView ignored,
							WebResourceRequest request) {
						return !"https".equals(request.getUrl().getScheme());
					}
				});
				// On dismiss, the view stops loading and is removed from its parent before
				// destroy() releases it.
				showSheet(t("about.icp.title"), web, () -> {
					web.stopLoading();
					ViewParent parent = web.getParent();
					if (parent instanceof ViewGroup) {
						((ViewGroup) parent).removeView(web);
					}
					web.destroy();
				});
				web.loadUrl("https://beian.miit.gov.cn/");
			}

			/**
			 * Builds an edge-to-edge sheet with a Done header above the given view. The dismiss
			 * listener clears aboutSheet only if it still refers to this sheet, then runs the
			 * caller's cleanup.
			 */
			private void showSheet(String title, View content, Runnable onDismiss) {
				ProfileSheet sheet = new ProfileSheet(app, title, true);
				LinearLayout frame = app.column();
				app.add(frame, sheet.doneHeader(), 0);
				frame.addView(content, new LinearLayout.LayoutParams(
						MATCH, 0, 1));
				sheet.content.addView(frame, new FrameLayout.LayoutParams(MATCH, MATCH));
				sheet.setOnDismissListener(ignored -> {
					if (aboutSheet == sheet) aboutSheet = null;
					if (onDismiss != null) onDismiss.run();
				});
				aboutSheet = sheet;
				sheet.show();
			}
			@Override View view() {
				LinearLayout body = app.column();
				body.setPadding(app.dp(20), app.dp(16), app.dp(20), app.dp(84));
				LinearLayout group = app.card();
				row(group, t("about.privacy"), "", () ->
						showDocument(DocumentScreen.legal(app, "privacy")));
				row(group, t("about.terms"), "", () ->
						showDocument(DocumentScreen.legal(app, "terms")));
				row(group, t("about.support"), "", () ->
						showDocument(DocumentScreen.support(app)));
				// Sends a plain-text share intent with the app name as title and subject and WEB
				// as the text.
				row(group, t("about.share"), "", () -> app.share(new Intent(Intent.ACTION_SEND)
						.setType("text/plain")
						.putExtra(Intent.EXTRA_TITLE, t("app.name"))
						.putExtra(Intent.EXTRA_SUBJECT, app.getString(R.string.app_name))
						.putExtra(Intent.EXTRA_TEXT, WEB)));
				// Separators are inserted back to front so the earlier indices stay valid and none
				// is added above the first row.
				for (int i = group.getChildCount() - 1; i > 0; i--) {
					View line = new View(app);
					line.setBackgroundColor(app.separator);
					LinearLayout.LayoutParams lineParams =
							new LinearLayout.LayoutParams(MATCH, 1);
					lineParams.setMarginStart(app.dp(20));
					group.addView(line, i, lineParams);
				}
				app.add(body, group, 4);
				// A weight-1 spacer takes any spare height, pushing the company and ICP footer
				// toward the bottom.
				body.addView(new View(app), new LinearLayout.LayoutParams(MATCH, 0, 1));
				LinearLayout footer = app.column();
				TextView company = app.text(t("about.company"), 15, app.secondary, false);
				company.setGravity(Gravity.CENTER);
				app.add(footer, company, 0);
				int tertiary = app.getColor(R.color.tertiary_ink);
				TextView icp = app.text(t("about.icp"), 15, tertiary, false);
				icp.setGravity(Gravity.CENTER);
				icp.setMinimumHeight(app.dp(44));
				icp.setBackground(new RippleDrawable(
						ColorStateList.valueOf(MainActivity.alpha(tertiary, 36)),
						null, app.rounded(Color.WHITE, 13)));
				icp.setOnClickListener(ignored -> showIcp());
				app.add(footer, icp, 4);
				app.add(body, footer, 40);
				return page(t("about.title"), true, app.scroll(body));
			}
		}
}
