package com.alnetro.errorbook;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import stubs.StubServer;

/** Host-side set-up shared by the start and the tests: the stand-in backend and the JDK's HTTP client. */
final class Host {
    private static StubServer stub;

    private Host() {}

    /** One stand-in backend for the JVM; errorbook.api points at it before BuildConfig loads. */
    static synchronized StubServer stub() throws Exception {
        if (stub == null) {
            stub = StubServer.start(Integer.getInteger("stub.port", 0));
            System.setProperty("errorbook.api", stub.url());
            allowPatch();
        }
        return stub;
    }

    /** A fresh stand-in on the same port, after a test has stopped the running one. */
    static synchronized StubServer restart() throws Exception {
        stub = StubServer.start(java.net.URI.create(System.getProperty("errorbook.api")).getPort());
        return stub;
    }

    /** Android's HttpURLConnection sends PATCH; the JDK's refuses it unless it is in its method list. */
    private static void allowPatch() throws Exception {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        methods[methods.length - 1] = "PATCH";
    }
}
