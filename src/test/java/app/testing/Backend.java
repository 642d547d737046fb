package app.testing;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import stubserver.StubServer;

/** Starts the stub backend in-process on a free loopback port and points the app at it through its own settings. */
public final class Backend {
    private static StubServer server;

    private Backend() {
    }

    /**
     * A fresh server (seed data only), written into the app's "debugconfig" settings (baseurl, clientbaseurl,
     * baseloginurl); then the app's start runs again, as after DebugActivity's apply, so every base follows them.
     */
    public static synchronized StubServer pointApp() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(0);
        Application app = ApplicationProvider.getApplicationContext();
        app.getSharedPreferences("debugconfig", Context.MODE_PRIVATE).edit()
                .putString("baseurl", server.baseUrl())
                .putString("clientbaseurl", server.baseUrl())
                .putString("baseloginurl", server.baseUrl())
                .commit();
        app.onCreate();
        return server;
    }
}
