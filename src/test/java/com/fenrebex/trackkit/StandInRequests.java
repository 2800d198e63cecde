package com.fenrebex.trackkit;

import android.os.Looper;

import com.fenrebex.trackkit.server.ServerManager;
import com.fenrebex.trackkit.server.ServerManagerAuthorizationHandler;
import com.fenrebex.trackkit.server.ServerManagerRegistrationHandler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Base of tests that send requests to the server stand-ins (StandInsListener) and wait for their callbacks. */
public abstract class StandInRequests {

    /** Result of one request: null while waiting, "ok", an id, or the error code or message. */
    protected String result;

    /** Runs the main looper, where android-async-http and FileLoader answer, until the callback came. */
    protected String await() throws InterruptedException {
        for (int i = 0; i < 1000 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String r = result;
        result = null;
        return r;
    }

    protected final ServerManagerAuthorizationHandler logIn = new ServerManagerAuthorizationHandler() {
        @Override
        public void successful() {
            result = "ok";
        }

        @Override
        public void error(AUTHORIZATION_ERRORS code, String message) {
            result = code.name();
        }
    };

    protected void register(String name, String email, String password) throws InterruptedException {
        ServerManager.INSTANCE.requestRegistration(name, email, password, new ServerManagerRegistrationHandler() {
            @Override
            public void successful() {
                result = "ok";
            }

            @Override
            public void error(REGISTRATION_ERRORS code, String message) {
                result = code.name();
            }
        });
        assertEquals("ok", await());
    }
}
