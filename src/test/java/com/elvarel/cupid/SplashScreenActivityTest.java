/*
 * Checks the two routes SplashScreenActivity takes at launch. With nothing stored, it copies the
 * Firebase web link into preferences, stores a token, creates the Conservations and Chats tables
 * in conservation.db and opens SignUpActivity. When logged in with a versions row on the server,
 * it sets the update preference and opens MainActivity.
 */
package com.elvarel.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenActivityTest extends AppTest {

    @Test
    public void launchWithNothingStoredPreparesAndOpensSignUp() {
        // The splash takes its web link from this Firebase path, so the path has to be written
        // before the activity is built.
        FirebaseDatabase.getInstance().getReference().child("web/weblink").setValue(server.url());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals(SignUpActivity.class.getName(), started(splash).getComponent().getClassName());
        assertEquals(server.url(), prefs.getString("webLink", null));
        assertNotNull(prefs.getString("token", null));
        // Flag 0 is SQLiteDatabase.OPEN_READWRITE, so this open fails unless the launch has
        // already created the file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(splash.getFilesDir() + "/databases/conservation.db", null, 0);
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('Conservations','Chats')", null)) {
            // A count of 2 means both tables exist; a missing one gives 1 or 0.
            assertEquals(2, tables.getCount());
        }
    }

    @Test
    public void launchLoggedInFetchesUpdateDataAndOpensMain() {
        logIn("Aung");
        server.sql("INSERT INTO versions VALUES 6");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
        // The false default makes an absent key fail the check.
        assertTrue(prefs.getBoolean("update", false));
    }
}
