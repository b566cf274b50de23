/*
 * Stand-in for the app store's in-app update service, which no registry here serves and this
 * machine cannot reach: check always answers UNKNOWN, and open sends the user to the store's
 * market:// page, or shows store_unavailable when nothing can open it.
 */
package com.alnetro.errorbook;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

final class StoreServices {
    enum Update { UNKNOWN, AVAILABLE, CURRENT }

    private final MainActivity app;

    StoreServices(MainActivity app) { this.app = app; }

    /** Answers on the main thread. */
    void check(MainActivity.Result<Update> callback) {
        app.handler.post(() -> callback.accept(Update.UNKNOWN));
    }

    void open() {
        try {
            app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())));
        } catch (ActivityNotFoundException e) {
            app.toast(app.getString(R.string.store_unavailable));
        }
    }
}
