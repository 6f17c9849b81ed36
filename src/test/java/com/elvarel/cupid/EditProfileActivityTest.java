/*
 * Saves a new first name and picture on the edit screen, then checks on the server that only those
 * fields changed. The last name, description and education keep the values logIn() gave them. The
 * prefs must hold the new full name and picture URL. The picture is picked through
 * SignUpActivityTest's gallery helpers, and the bytes served at the stored URL are compared with
 * the file.
 */
package com.elvarel.cupid;

import static org.junit.Assert.*;

import android.widget.EditText;

import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EditProfileActivityTest extends AppTest {

    @Test
    public void newFirstNameAndPictureAreSavedAndEmptyFieldsKept() throws Exception {
        String id = logIn("Aung");
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.tv_first_Name)).setText("Zaw");
        SignUpActivityTest.pick(activity, R.id.iv_profile, SignUpActivityTest.png(activity));
        // On this screen, bt_signUp is the save button.
        activity.findViewById(R.id.bt_signUp).performClick();

        await(() -> "Saved all changes".equals(ShadowToast.getTextOfLatestToast()));
        var user = server.sql("SELECT * FROM users WHERE userid = ?", id).get(0);
        assertEquals("Zaw", user.get("first_name"));
        assertEquals("Test", user.get("last_name"));
        assertEquals("Hello", user.get("description"));
        assertEquals("University", user.get("education"));
        try (var in = new URL((String) user.get("image")).openStream()) { // 404 unless the new picture was stored
            assertArrayEquals(Files.readAllBytes(SignUpActivityTest.png(activity).toPath()), in.readAllBytes());
        }
        assertEquals("Zaw Test", prefs.getString("userName", null));
        assertEquals(user.get("image"), prefs.getString("profileUrl", null));
    }
}
