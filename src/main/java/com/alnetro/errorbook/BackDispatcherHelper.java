/*
 * Exposes the activity's OnBackInvokedDispatcher through one static method; the class cannot be
 * instantiated.
 */
package com.alnetro.errorbook;

import android.window.OnBackInvokedDispatcher;

final class BackDispatcherHelper {
    private BackDispatcherHelper() {}

    static OnBackInvokedDispatcher dispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
