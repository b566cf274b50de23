/*
 * Shows a scrollable text page with a title and a Done toolbar action that navigates back. Its
 * body comes from one of two sources, chosen by which factory built it. The support page builds
 * numbered sections from translation keys, and a legal page reads a JSON asset that holds an array
 * of objects, each with a "title" and a "paragraphs" string array.
 */
package com.alnetro.errorbook;

import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentScreen extends Screen {
    private final String title;
    private final String asset;

    private DocumentScreen(MainActivity a, String t, String asset) {
        super(a);
        title = t; this.asset = asset;
    }

    static DocumentScreen legal(MainActivity a, String asset) {
        // The asset name does two jobs: it forms the title key "about." plus the name, and it is
        // the base of the "<asset>.json" file opened in documentBody.
        return new DocumentScreen(a, a.t("about." + asset), asset);
    }

    static DocumentScreen support(MainActivity a) {
        return new DocumentScreen(a, a.t("support.title"), null);
    }

    @Override View view() {
        View v = page(title, false, app.scroll(documentBody()));
        toolbarAction(t("common.done"), app::navigateBack);
        return v;
    }

    String title() { return title; }

    LinearLayout documentBody() {
        LinearLayout l = content(20); app.pad(l, 20, 20);
        // A null asset marks the support page, which never touches the assets.
        if (asset == null) {
            String[] ids = {"login", "upload", "analysis", "account", "contact"};
            // Numbers come from the position in ids, not from the count of sections shown, so a
            // skipped section leaves a gap: if "upload" is missing, "analysis" still shows as
            // "3.".
            for (int i = 0; i < ids.length; i++) {
                String base = "support." + ids[i];
                // Sections without a translation are skipped (t returns the key itself).
                if (!t(base + ".title").equals(base + ".title")) section(l, (i + 1) + ". " + t(base + ".title"), t(base + ".body"));
            }
            return l;
        }
        // Any failure here, such as a missing file, malformed JSON or a missing key, adds one
        // error section after whatever headings and paragraphs were already added.
        try (InputStream in = app.getAssets().open(asset + ".json")) {
            JSONArray a = new JSONArray(new String(ApiClient.read(in, 100_000), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i); JSONArray ps = o.getJSONArray("paragraphs");
                heading(l, o.getString("title"));
                for (int j = 0; j < ps.length(); j++) paragraph(l, ps.getString(j));
            }
        } catch (Exception e) { section(l, "加载失败", app.message(e)); }
        return l;
    }

    private void section(LinearLayout l, String heading, String body) { heading(l, heading); paragraph(l, body); }

    private void heading(LinearLayout l, String s) {
        TextView v = app.text(s, 16, app.ink, true);
        // The accessibility-heading flag needs API 28, so older devices get plain text.
        if (Build.VERSION.SDK_INT >= 28) v.setAccessibilityHeading(true);
        // Only the first child gets no top margin; each later heading gets 24 to separate
        // sections.
        app.add(l, v, l.getChildCount() == 0 ? 0 : 24);
    }

    private void paragraph(LinearLayout l, String s) {
        TextView v = app.text(s, 14, app.secondary, false);
        v.setLineSpacing(app.dp(3), 1f); v.setTextIsSelectable(true);
        app.add(l, v, 8);
    }
}
