package com.bravomex.o3control;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ewebstub.EwebServer;

/** Starts the eWEB stand-in on a free port of 127.0.0.1, with a fresh copy of its state, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class EwebTestBase {

    static final String USER = "operator";
    static final String PASSWORD = "secret1";

    protected final ApplicationData app = (ApplicationData) RuntimeEnvironment.getApplication();
    protected EwebServer server;

    @Before
    public void startServer() throws Exception {
        server = startStandIn(System.getProperty("eweb.keyStore"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static EwebServer startStandIn(String keyStore) throws Exception {
        try (InputStream in = EwebTestBase.class.getResourceAsStream("/ewebstub/eweb-state.json")) {
            EwebServer standIn = new EwebServer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            standIn.start(0, keyStore, System.getProperty("eweb.password"));
            return standIn;
        }
    }

    /** The address a user types for the stand-in. */
    String address() {
        return "localhost:" + server.getPort();
    }

    /** Signs in with server credentials through the app's own re-authentication request. */
    void signIn() throws Exception {
        app.setURL(address());
        app.setEWEBCredentialType(true);
        app.setUsername(USER);
        app.setUserPassword(PASSWORD);
        app.setSignInState(true);
        app.buildReauthenticateReq(null, null);
        Ui.until(() -> server.isSignedIn(app.getSessionToken()) && !app.getCSRFToken().isEmpty(), 5000);
        assertFalse(app.isAuthReq());
    }
}
