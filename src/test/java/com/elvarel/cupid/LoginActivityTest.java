/*
 * Each test creates one user with a known email and password on the test server and points the app
 * at that server through the webLink pref. It then types credentials and presses login. A correct
 * pair opens MainActivity and stores the session in prefs. A wrong or differently cased password
 * shows the server's error and stores nothing. An empty field is caught before any request is
 * sent.
 */
package com.elvarel.cupid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

    private LoginActivity logInWith(String email, String password) {
        String id = user("Aung", "Male", "1995", "t");
        server.sql("UPDATE users SET email = 'aung@x.com', password = 'secret' WHERE userid = ?", id);
        prefs.edit().putString("webLink", server.url()).apply();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.bt_login).performClick();
        return activity;
    }

    private static String error(LoginActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_error)).getText().toString();
    }

    @Test
    public void rightPasswordStoresUserAndOpensMain() {
        LoginActivity activity = logInWith("aung@x.com", "secret");

        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
        String id = server.sql("SELECT userid FROM users").get(0).get("userid").toString();
        assertEquals(id, prefs.getString("userId", null));
        assertEquals("Aung Test", prefs.getString("userName", null));
        assertEquals(server.url() + "images/1.png", prefs.getString("profileUrl", null));
        assertTrue(prefs.getBoolean("autoLogin", false));
    }

    @Test
    public void wrongPasswordShowsServerError() {
        // "SECRET" differs from the stored password only in case, so this pass checks that
        // matching is case-sensitive.
        for (String password : new String[]{"guess", "SECRET"}) {
            LoginActivity activity = logInWith("aung@x.com", password);

            // The error comes from the server's reply, so the test waits for it. After that, no
            // user id is stored and no activity starts.
            await(() -> error(activity).equals("Wrong email or password"));
            assertNull(prefs.getString("userId", null));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void missingPasswordAsksForBothAndSendsNothing() {
        LoginActivity activity = logInWith("aung@x.com", "");

        // No wait is needed here, because the empty-field check runs before any request and the
        // progress bar stays invisible.
        assertEquals("Please enter your email and password...", error(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_login).getVisibility());

        activity.findViewById(R.id.tv_goSignUp).performClick();
        assertEquals(SignUpActivity.class.getName(), started(activity).getComponent().getClassName());
    }
}
