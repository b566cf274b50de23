/*
 * Runs a two-step phone login: the user enters an 11-digit mobile number and accepts the terms,
 * requests an SMS code through app.api.sms, then enters a 6-digit code sent through app.api.login.
 * All state lives in fields, and view() rebuilds the whole layout from them on each redraw.
 * controls() only refreshes labels, enabled states and messages on the existing views. While the
 * screen is active, a ticker re-runs controls() when the resend countdown or the expiry state
 * changes. A non-null verified selects the code step; null selects the phone step.
 */
package com.alnetro.errorbook;

import static com.alnetro.errorbook.MainActivity.MATCH;
import static com.alnetro.errorbook.MainActivity.WRAP;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.SocketException;
import java.net.SocketTimeoutException;

final class LoginScreen extends Screen {
    /**
     * verified is the number the code step is for, and null means the phone step. uncertain is the
     * number whose send ended in a socket error. resendAt and expiresAt are elapsedRealtime
     * deadlines, and an expiresAt of 0 means no known expiry. The displayed fields cache what
     * controls() last showed. A null submitEnabled forces the button background to be rebuilt.
     */
    private String mobile = "", code = "", error = "", verified, uncertain; private boolean agreed, busy, focusCode, focusPhone, displayedExpiry; private long resendAt, expiresAt, displayedCountdown = -1; private Boolean submitEnabled;
    private TextView message, submit, received, resend, codeHint; private TextView[] otpCells;
    /**
     * Compares the current countdown and expiry with what controls() last displayed, and refreshes
     * only on a change. It reposts itself every 300 ms until leave() removes it or the screen is
     * no longer active.
     */
    private final Runnable ticker = new Runnable() { @Override public void run() {
        if (!active()) return; long now = SystemClock.elapsedRealtime();
        if (countdown(now) != displayedCountdown || expired(now) != displayedExpiry) controls(); app.handler.postDelayed(this, 300); } };
    LoginScreen(MainActivity app) { super(app); } @Override void enter() { ticker.run(); } @Override void leave() { app.handler.removeCallbacks(ticker); }
    /**
     * While a request is running, back is consumed and does nothing. On the code step it returns
     * to the phone step, keeps mobile and drops the code and expiry. On the phone step it returns
     * false so the caller handles back.
     */
    @Override boolean back() { if (busy) return true; if (verified == null) return false; verified = null; expiresAt = 0; focusPhone = true; code = ""; error = ""; redraw(); return true; }

    @Override View view() {
        LinearLayout root = content(28); root.setPadding(app.dp(28), app.dp(32), app.dp(28), app.dp(40));
        LinearLayout brand = new LinearLayout(app); brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView appLogo = new ImageView(app); appLogo.setImageResource(R.drawable.app_logo);
        appLogo.setScaleType(ImageView.ScaleType.FIT_CENTER); appLogo.setBackground(app.rounded(0, 13));
        appLogo.setClipToOutline(true); appLogo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        brand.addView(appLogo, new LinearLayout.LayoutParams(app.dp(48), app.dp(48)));
        LinearLayout titles = app.column(); app.add(titles, app.text(t("app.name"), 17, app.ink, true), 0);
        app.add(titles, app.text(t("login.header.description"), 12, app.secondary, false), 4);
        LinearLayout.LayoutParams titleRail = new LinearLayout.LayoutParams(0, WRAP, 1);
        titleRail.setMarginStart(app.dp(12)); brand.addView(titles, titleRail); app.add(root, brand, 0);
        boolean verifying = verified != null;
        app.add(root, app.text(t(verifying ? "login.verify.title" : "login.welcome"), 32, app.ink, true), 44);
        // Formats the 11-digit number as "+86 138 0013 8000". Every path that sets verified uses a
        // number that passed valid(), so the substring bounds hold.
        String subtitle = verifying
                ? t("login.verify.subtitle", "+86 " + verified.substring(0, 3) + " " + verified.substring(3, 7) + " " + verified.substring(7))
                : t("login.subtitle");
        app.add(root, app.text(subtitle, 15, app.secondary, false), 12);

        EditText input = app.input(t(verifying ? "login.code.hint" : "login.phone.hint"), verifying ? code : mobile, verifying ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_PHONE);
        input.setSingleLine(true); input.setEnabled(!busy);
        input.setBackground(app.rounded(app.background, 13));
        // Keeps digits only, drops a pasted country prefix and caps the length.
        input.setFilters(new InputFilter[] { (s, start, end, dst, ds, de) -> {
            String addition = digits(s.subSequence(start, end).toString());
            int max = verifying ? 6 : 11;
            // Strips a pasted country prefix only when inserting at the start and more than 11
            // digits arrive, so normal typing is never altered.
            if (!verifying && ds == 0 && addition.length() > 11) {
                if (addition.startsWith("0086")) addition = addition.substring(4);
                else if (addition.startsWith("86")) addition = addition.substring(2);
            }
            // Keeps only as many digits as fit: the maximum minus the text that stays after the
            // replaced range. Example: with "1380013" (7 digits) and five digits typed at the end,
            // room is 11-7=4, so "1234" is kept. Pasting "+86 138 0013 8000" into an empty field
            // gives "8613800138000", which is stripped to "13800138000" and fits exactly. Math.max
            // stops a negative room.
            return addition.substring(0, Math.min(Math.max(0, max - (dst.length() - de + ds)), addition.length())); } });
        app.add(root, app.text(t(verifying ? "login.code" : "login.phone"), 15, app.secondary, true), 32);
        TextView clearPhone;
        if (verifying) {
            app.add(root, codeInput(input), 10); codeHint = app.text(t("login.code.autofill.hint"), 13, app.secondary, false);
            app.add(root, codeHint, 10); clearPhone = null;
        } else {
            otpCells = null; codeHint = null; LinearLayout phone = new LinearLayout(app);
            phone.setGravity(Gravity.CENTER_VERTICAL); phone.setMinimumHeight(app.dp(64));
            phone.setPadding(app.dp(16), 0, app.dp(4), 0); phone.setBackground(app.rounded(app.background, 16));
            // "tnum" asks the font for tabular figures, so the digits keep equal widths as the
            // number is typed.
            input.setBackgroundColor(Color.TRANSPARENT); input.setTextSize(19); input.setFontFeatureSettings("tnum");
            if (Build.VERSION.SDK_INT >= 26) input.setAutofillHints(View.AUTOFILL_HINT_PHONE);
            // Rebuilds the field background on each focus change and adds an accent stroke only
            // while the input is focused.
            input.setOnFocusChangeListener((v, focused) -> { GradientDrawable shape = app.rounded(app.background, 16);
                if (focused) shape.setStroke(app.dp(2), app.accent); phone.setBackground(shape); });
            TextView areaCode = app.text("+86", 16, app.ink, true); areaCode.setContentDescription(t("login.country.code"));
            phone.addView(areaCode); View divider = new View(app); divider.setBackgroundColor(app.separator);
            LinearLayout.LayoutParams divide = new LinearLayout.LayoutParams(app.dp(1), app.dp(24));
            divide.setMarginStart(app.dp(12)); phone.addView(divider, divide);
            phone.addView(input, new LinearLayout.LayoutParams(0, WRAP, 1));
            clearPhone = app.button("×", app.secondary, 0, () -> { input.setText(""); input.requestFocus(); });
            clearPhone.setMinimumHeight(app.dp(44)); clearPhone.setContentDescription(t("login.clear.phone"));
            // The text watcher keeps this visibility current: shown only when there is text and no
            // request is running.
            clearPhone.setVisibility(!mobile.isEmpty() && !busy ? View.VISIBLE : View.GONE);
            phone.addView(clearPhone, new LinearLayout.LayoutParams(app.dp(44), WRAP)); app.add(root, phone, 10);
        }
        message = app.text("", 13, app.getColor(R.color.error), false); app.add(root, message, 12);

        if (!verifying) { app.add(root, agreement(), 24);
            // Lets the user go to the code step after an uncertain send without sending again. It
            // requires agreement, and it sets expiresAt to 0 so no expiry is enforced. resendAt is
            // left unchanged.
            received = link(t("login.code.received"), () -> { if (!agreed) { error = t("login.agreement.required"); controls(); }
                else { verified = mobile; code = ""; expiresAt = 0; uncertain = null; focusCode = true; error = ""; redraw(); } });
            app.add(root, received, 6);
        } else received = null;

        // Resetting submitEnabled makes controls() apply the enabled state and background to this
        // newly created button.
        submit = app.primary("", verifying ? this::login : this::send); submitEnabled = null; submit.setMinimumHeight(app.dp(64));
        submit.setTextSize(17); app.add(root, submit, 28);
        if (verifying) {
            resend = link("", this::send);
            app.add(root, resend, 16); TextView change = link(t("login.change.phone"), this::back);
            change.setTextColor(app.secondary); change.setEnabled(!busy); app.add(root, change, 8);
        } else { resend = null; TextView note = app.text(t("login.sms.note"), 12, app.secondary, false);
            note.setGravity(Gravity.CENTER); app.add(root, note, 18); }

        input.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                // complete is true only when the code newly reaches six digits, so setting the
                // same text again does not log in twice.
                boolean complete = false; if (verifying) { String next = s.toString(); complete = next.length() == 6 && !next.equals(code); code = next; showCode(input.hasFocus()); }
                else { mobile = s.toString(); if (!mobile.equals(uncertain)) uncertain = null;
                    clearPhone.setVisibility(!mobile.isEmpty() && !busy ? View.VISIBLE : View.GONE); }
                // Auto-login is posted and runs only if the screen is still active, the input is
                // still attached and the code is unchanged. This avoids submitting a stale code.
                error = ""; controls(); if (complete) { String stable = code; input.post(() -> { if (active() && input.isAttachedToWindow() && stable.equals(code)) login(); }); } }
            @Override public void afterTextChanged(Editable s) {} });
        controls();
        // The focus flags are one-shot, so later redraws, such as for busy changes, do not reopen
        // the keyboard.
        if (verifying ? focusCode : focusPhone) { focusCode = false; focusPhone = false;
            input.requestFocus(); input.post(() ->
                ((InputMethodManager)app.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)); }
        FrameLayout page = new WidthLimitedLayout(app, root, 496, WRAP); page.setBackgroundColor(app.surface);
        ScrollView scroll = new ScrollView(app); scroll.setFillViewport(true);
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH, WRAP)); return scroll; }

    private View agreement() {
        LinearLayout row = new LinearLayout(app); row.setGravity(Gravity.TOP); CheckBox checkbox = new CheckBox(app);
        // The standard checkbox button is replaced by a foreground indicator drawable centred in a
        // 44dp square.
        checkbox.setButtonDrawable(null); checkbox.setForeground(app.getDrawable(R.drawable.login_agreement_indicator));
        checkbox.setForegroundGravity(Gravity.CENTER); checkbox.setContentDescription(t("login.agreement.checkbox"));
        checkbox.setChecked(agreed); checkbox.setEnabled(!busy);
        checkbox.setOnCheckedChangeListener((v, checked) -> { agreed = checked; error = ""; controls(); });
        row.addView(checkbox, new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
        String prefix = t("login.agreement.prefix"), terms = t("login.terms"), and = t("login.agreement.and"), privacy = t("login.privacy");
        SpannableString text = new SpannableString(prefix + terms + and + privacy);
        // Span offsets come from the concatenated lengths. For example, with a 5-character prefix
        // and 4-character terms, the terms span covers 5 to 9, and privacy starts after the
        // prefix, terms and "and" text.
        agreementLink(text, prefix.length(), terms.length(), "terms");
        agreementLink(text, prefix.length() + terms.length() + and.length(), privacy.length(), "privacy");
        TextView label = app.text("", 13, app.secondary, false); label.setText(text); label.setLineSpacing(app.dp(4), 1f);
        label.setMovementMethod(LinkMovementMethod.getInstance()); label.setEnabled(!busy);
        label.setMinHeight(app.dp(44)); label.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP, 1); params.setMarginStart(app.dp(4));
        row.addView(label, params); return row; }

    private void agreementLink(SpannableString text, int start, int length, String document) { text.setSpan(new ClickableSpan() {
        // Taps are ignored while a request runs. Otherwise it opens the matching legal document,
        // "terms" or "privacy".
        @Override public void onClick(View widget) { if (!busy) app.open(DocumentScreen.legal(app, document)); }
        @Override public void updateDrawState(TextPaint paint) { paint.setColor(app.accent); paint.setUnderlineText(false); }
    }, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }

    /**
     * Shows six cells for the digits and lays the real EditText over them at the same 64dp height,
     * with transparent text, hint and cursor. The EditText still receives typing and SMS-code
     * autofill. The cells are hidden from accessibility, so screen readers use only the EditText.
     */
    private FrameLayout codeInput(EditText input) {
        FrameLayout wrapper = new FrameLayout(app); LinearLayout cells = new LinearLayout(app);
        cells.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        otpCells = new TextView[6];
        for (int i = 0; i < otpCells.length; i++) { TextView cell = app.text("", 22, app.ink, false); cell.setGravity(Gravity.CENTER);
            otpCells[i] = cell; LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, app.dp(64), 1);
            if (i > 0) params.setMarginStart(app.dp(8)); cells.addView(cell, params); }
        wrapper.addView(cells, new FrameLayout.LayoutParams(MATCH, WRAP)); input.setHint(t("login.code.hint"));
        input.setTextColor(Color.TRANSPARENT); input.setHintTextColor(Color.TRANSPARENT); input.setBackgroundColor(Color.TRANSPARENT);
        input.setCursorVisible(false); input.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= 26) input.setAutofillHints("smsOTPCode");
        input.setOnFocusChangeListener((v, focused) -> showCode(focused));
        wrapper.addView(input, new FrameLayout.LayoutParams(MATCH, app.dp(64))); showCode(false); return wrapper; }

    private void showCode(boolean focused) { if (otpCells == null) return; for (int i = 0; i < otpCells.length; i++) {
        // Highlights the cell for the next digit and clamps to the last cell once full. For
        // example, "123" highlights index 3, and "123456" highlights index 5.
        boolean current = focused && i == Math.min(code.length(), otpCells.length - 1);
        GradientDrawable shape = app.rounded(app.background, 12);
        shape.setStroke(current ? app.dp(2) : 1, current ? app.accent : app.separator);
        otpCells[i].setBackground(shape); otpCells[i].setText(i < code.length() ? code.substring(i, i + 1) : ""); } }

    private TextView link(String text, Runnable action) { TextView view = app.button(text, app.accent, 0, action);
        view.setTextSize(15); view.setMinimumHeight(app.dp(44)); app.pad(view, 3, 4); return view; }
    /**
     * Rounds the remaining time up to whole seconds. 1500 ms gives (1500+999)/1000=2, and 1 ms
     * gives 1. Past deadlines give 0 or below, which Math.max turns into 0.
     */
    private long countdown(long now) { return Math.max(0, (resendAt - now + 999) / 1000); }
    /**
     * Only the code step with a known deadline can expire; an expiresAt of 0 never does.
     */
    private boolean expired(long now) { return verified != null && expiresAt > 0 && now >= expiresAt; }

    /**
     * Does nothing before view() has created the submit button.
     */
    private void controls() { if (submit == null) return; long now = SystemClock.elapsedRealtime(), seconds = countdown(now); boolean verified = this.verified != null;
        boolean expired = expired(now); displayedCountdown = seconds; displayedExpiry = expired;
        // While busy, it shows logging in or sending. On the phone step with a countdown running,
        // it shows the seconds left. Otherwise it shows enter-app or get-code.
        submit.setText(verified || seconds <= 0 ? t(busy ? verified ? "login.logging.in" : "login.sending" : verified ? "login.enter.app" : "login.get.code")
                : t("login.code.resent", seconds));
        // The code step needs six digits and an unexpired code. The phone step needs a valid
        // number and a finished countdown.
        boolean enabled = !busy && (verified ? code.length() == 6 && !expired : valid(mobile) && seconds == 0);
        // Rebuilds the background only when the enabled state changes, so the 300 ms ticks do not
        // allocate drawables.
        if (submitEnabled == null || submitEnabled != enabled) { submitEnabled = enabled; submit.setEnabled(enabled);
            int body = enabled ? app.accent : MainActivity.alpha(app.secondary, 46); GradientDrawable shape = app.rounded(body, 16);
            submit.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x24FFFFFF), shape, null)); }
        if (resend != null) { resend.setText(seconds == 0 ? t("login.resend") : t("login.code.resent", seconds));
            resend.setEnabled(!busy && seconds == 0); resend.setTextColor(resend.isEnabled() ? app.accent : app.secondary); }
        // The code-received link appears only while the current number is the one whose send was
        // uncertain.
        if (received != null) received.setVisibility(!busy && mobile.equals(uncertain) ? View.VISIBLE : View.GONE);
        if (codeHint != null) { codeHint.setText(t(expired ? "login.code.expired" : "login.code.autofill.hint"));
            codeHint.setTextColor(expired ? app.getColor(R.color.error) : app.secondary); }
        // When the code has expired, the hint already shows this, so the error line is hidden.
        String notice = expired ? "" : error; message.setText(notice); message.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE); }

    /**
     * On the code step this resends to the verified number; otherwise it sends to the typed
     * mobile. Sending is refused while busy, during the countdown, for an invalid number, or
     * without agreement.
     */
    private void send() { String target = verified != null ? verified : mobile;
        if (busy || SystemClock.elapsedRealtime() < resendAt || !valid(target)) return; if (!agreed) { error = t("login.agreement.required"); controls(); return; }
        long started = SystemClock.elapsedRealtime(); busy = true; error = ""; redraw();
        // On success it moves to the code step and allows a resend after 60 s. It sets the expiry
        // from expiresInSeconds, defaulting to 300, so expiresAt is now plus 300000 ms.
        app.run(() -> app.api.sms(target), result -> { busy = false; verified = target; code = ""; uncertain = null;
            focusCode = true; resendAt = SystemClock.elapsedRealtime() + 60000L; expiresAt = SystemClock.elapsedRealtime() + result.optInt("expiresInSeconds", 300) * 1000L; redraw(); },
            error -> { busy = false; this.error = app.message(error);
                // A socket error may mean the SMS was still sent. The number is marked uncertain,
                // resend is blocked for 60 s counted from the request start, and any code-step
                // expiry is cleared because it is unknown.
                if (error instanceof SocketTimeoutException || error instanceof SocketException) { uncertain = target;
                    resendAt = started + 60000L; this.error = t("login.error.sms.uncertain");
                    if (verified != null) { expiresAt = 0; code = ""; focusCode = true; } } redraw(); }); }

    /**
     * Checks every precondition again, because auto-login is posted and the state may have
     * changed. The pin is captured so later edits cannot change the request.
     */
    private void login() { String target = verified; if (target == null || code.length() != 6 || !agreed || busy ||
        (expiresAt > 0 && SystemClock.elapsedRealtime() >= expiresAt)) return; String pin = code; busy = true; error = ""; redraw();
        app.run(() -> app.api.login(target, pin), result -> { busy = false;
            // An exception thrown by didLogin is shown as an error on this screen instead of
            // propagating.
            try { app.didLogin(result); } catch (Exception e) { error = app.message(e); redraw(); } },
            error -> { busy = false; this.error = app.message(error); focusCode = true; redraw(); }); }

    /**
     * Accepts exactly 11 ASCII digits starting with 1 and then 3 to 9. "13800138000" passes;
     * "12800138000" fails.
     */
    private static boolean valid(String value) { return value.matches("1[3-9][0-9]{9}"); }
    private static String digits(String value) { StringBuilder out = new StringBuilder();
        // Walks the text by code point, so surrogate pairs are handled. Any Unicode decimal digit,
        // such as fullwidth digits, becomes its ASCII 0 to 9 value, and every other character is
        // dropped.
        for (int i = 0; i < value.length();) { int cp = value.codePointAt(i); i += Character.charCount(cp); int d = Character.digit(cp, 10);
            if (Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER && d >= 0) out.append(d); } return out.toString(); }
}
