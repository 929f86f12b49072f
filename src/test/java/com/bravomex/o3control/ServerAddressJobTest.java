package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import ewebstub.EwebServer;

/** The server address is checked, then validated against the server's appuserlogin. */
public class ServerAddressJobTest extends EwebTestBase {

    private LoginActivity submit(String address) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.url)).setText(address);
        login.findViewById(R.id.url_validate_button).performClick();
        return login;
    }

    private String error(LoginActivity login) {
        CharSequence error = ((TextInputLayout) login.findViewById(R.id.url_text_layout)).getError();
        // An unset error reads as "", so tests can poll with isEmpty and compare directly against
        // message strings.
        return error == null ? "" : error.toString();
    }

    @Test
    public void validServerOpensCredentialScreen() throws Exception {
        LoginActivity login = submit(address());
        Ui.next(login, CredentialActivity.class);
        assertEquals(address(), app.getURL());
        assertTrue(server.requestLog().get(0).startsWith("GET /enteliweb/api/auth/appuserlogin"));
    }

    @Test
    public void emptyAndPlainHttpAddressesAreRefusedLocally() {
        assertEquals(app.getString(R.string.empty_url_error_text), error(submit("")));
        assertEquals(app.getString(R.string.not_https), error(submit("http://" + address())));
        assertEquals(0, server.requestLog().size());
    }

    @Test
    public void untrustedCertificateAndMissingLicenceShowTheirMessages() throws Exception {
        EwebServer untrusted = startStandIn(System.getProperty("eweb.untrustedKeyStore"));
        try {
            LoginActivity login = submit("localhost:" + untrusted.getPort());
            // This answer comes back asynchronously, so the looper runs until an error appears,
            // for at most 15 seconds.
            Ui.until(() -> !error(login).isEmpty(), 15000);
            assertEquals(app.getString(R.string.no_ssl_certificate), error(login));
        } finally {
            untrusted.stop();
        }

        // With the licence off, the same address that passes validServerOpensCredentialScreen now
        // gets the licence message.
        server.setAppsLicence(false);
        LoginActivity login = submit(address());
        Ui.until(() -> !error(login).isEmpty(), 15000);
        assertEquals(app.getString(R.string.no_api_license), error(login));
    }
}
