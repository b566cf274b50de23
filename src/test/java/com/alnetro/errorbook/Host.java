package com.alnetro.errorbook;

import java.net.URL;
import stubs.StubServer;

/** Host-side set-up shared by the start and the tests: the stand-in backend and Android's HTTP client. */
final class Host {
    private static StubServer stub;

    private Host() {}

    /** One stand-in backend for the JVM; errorbook.api points at it before BuildConfig loads. */
    static synchronized StubServer stub() throws Exception {
        if (stub == null) {
            stub = StubServer.start(Integer.getInteger("stub.port", 0));
            System.setProperty("errorbook.api", stub.url());
            // java.net.URL would otherwise answer with the JDK's client; Android's is in android-all.
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        }
        return stub;
    }
}
