/*
 * Sign-in, registration and logout checked end to end: tests type into the login screen, wait for
 * the stub server's reply and then inspect the saved session and which activity was started next.
 */
package com.daldania.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthTest extends AppTestBase {

    @Test
    public void signInOpensTheRoleDashboard() {
        MainActivity main = signIn("field_amit");
        // The header title depends on the signed-in role.
        assertEquals("Field Tech Radar", ((TextView) main.findViewById(R.id.tvHdrTitle)).getText().toString());
        waitForText(main.contentContainer, "My Area (2)");
        assertEquals("field", session().getRole());
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowAnError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView error = login.findViewById(R.id.tvAuthError);
        // Empty fields are caught before any request, so the error is shown at once without
        // waiting.
        login.findViewById(R.id.btnLoginSubmit).performClick();
        assertTrue(error.getText().toString().contains("username and password"));
        ((EditText) login.findViewById(R.id.etLoginUser)).setText("admin");
        ((EditText) login.findViewById(R.id.etLoginPass)).setText("wrong");
        login.findViewById(R.id.btnLoginSubmit).performClick();
        // A refusal arrives through ApiClient's callback, hence the wait; the text is the server's
        // message.
        waitFor(() -> error.getText().toString().contains("Invalid username or password"));
        assertEquals(View.VISIBLE, error.getVisibility());
        // On error the login screen stays open.
        assertTrue(!login.isFinishing());
    }

    @Test
    public void registerSignsTheNewUserIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnModeRegister).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.panelRegister).getVisibility());
        ((EditText) login.findViewById(R.id.etRegName)).setText("Sita Das");
        ((EditText) login.findViewById(R.id.etRegUser)).setText("sita");
        ((EditText) login.findViewById(R.id.etRegPass)).setText("secret1");
        ((EditText) login.findViewById(R.id.etRegPhone)).setText("9876543210");
        ((EditText) login.findViewById(R.id.etRegDistrict)).setText("Pune");
        ((Spinner) login.findViewById(R.id.spRegRole)).setSelection(2);
        // setSelection(2) picks the third label, which register maps through regRoles to "vendor".
        login.findViewById(R.id.btnRegSubmit).performClick();
        waitFor(login::isFinishing);
        assertEquals("vendor", session().getRole());
        assertEquals("Pune", session().getDistrictsCsv());
        // A successful registration signs in straight away and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutEndsTheSessionOnBothSides() {
        MainActivity main = signIn("cust_ravi");
        String token = session().getToken();
        main.findViewById(R.id.btnHdrLogout).performClick();
        // Logout asks for confirmation before ending the session.
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        assertTrue(!session().isLoggedIn());
        // The old token is refused now, and that refusal sends the next screen to login.
        session().saveSession(token, new JSONObject());
        // A new MainActivity with the stale token: its first request is refused, which clears the
        // session and sends the screen back to login.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(again::isFinishing);
        assertTrue(!session().isLoggedIn());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
