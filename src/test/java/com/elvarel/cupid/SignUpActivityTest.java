package com.elvarel.cupid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignUpActivityTest extends AppTest {

    /** A real 3x2 PNG in the app's cache dir. */
    static File png(Activity activity) throws Exception {
        // Every call writes the same blank image to the same name, so a later call gives the bytes
        // to compare with what the server stores.
        File file = new File(activity.getCacheDir(), "me.png");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** A gallery: serves the cache dir's files as content:// Uris, with their path in _data. */
    public static class Gallery extends ContentProvider {
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is always opened read-only, whatever mode the caller asks for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's projection and holds one row whose first value is the
            // file path, as needed for a one-column projection such as _data.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes change nothing: insert returns null and delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Clicks the picture view, and answers the picker it starts, as a gallery does, with file's content:// Uri. */
    static void pick(Activity activity, int view, File file) {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        activity.findViewById(view).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        Uri picture = Uri.parse("content://gallery/images/" + file.getName());
        // receiveResult hands the activity a RESULT_OK with the picture's Uri, as a gallery app
        // would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private SignUpActivity open() {
        // The URL is written before the activity is built, and the wait for web_link ensures the
        // activity has read it.
        FirebaseDatabase.getInstance().getReference().child("web/weblink").setValue(server.url());
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        await(() -> activity.web_link != null);
        shadowOf(activity).clearNextStartedActivities(); // the storage permission request
        return activity;
    }

    private void fillIn(SignUpActivity activity, String phone) throws Exception {
        ((EditText) activity.findViewById(R.id.tv_first_Name)).setText("Aung");
        ((EditText) activity.findViewById(R.id.tv_last_name)).setText("Kyaw");
        ((EditText) activity.findViewById(R.id.tv_description)).setText("Hi there");
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        // Ticking the agreement opens a dialog, and only its positive button sets isAgree.
        activity.findViewById(R.id.check_agreement).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.isAgree);
        pick(activity, R.id.iv_profile, png(activity));
        activity.findViewById(R.id.bt_signUp).performClick();
    }

    @Test
    public void goodFormSignsUpWithPictureAndOpensMain() throws Exception {
        SignUpActivity activity = open();
        fillIn(activity, "0911");

        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
        var user = server.sql("SELECT * FROM users").get(0);
        assertEquals(String.valueOf(user.get("userid")), prefs.getString("userId", null));
        assertEquals("Aung Kyaw", prefs.getString("userName", null));
        assertTrue(prefs.getBoolean("autoLogin", false));
        assertEquals("0911", user.get("phone"));
        // fillIn picks no gender, so "Male" is what the form sends by default.
        assertEquals("Male", user.get("gender"));
        String url = prefs.getString("profileUrl", null);
        assertEquals(user.get("image"), url);
        try (var in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(png(activity).toPath()), in.readAllBytes());
        }
    }

    @Test
    public void usedPhoneIsShownAsPhoneHintAndNothingStored() throws Exception {
        user("Mya", "Female", "1990", "t");
        SignUpActivity activity = open();
        // "Mya-phone" is already used by the existing user Mya, so the sign-up has to be refused.
        fillIn(activity, "Mya-phone");

        EditText phone = activity.findViewById(R.id.et_phone);
        // The refusal appears as the phone field's hint. The user count stays at 1, no picture is
        // uploaded, no session is stored, and no activity starts.
        await(() -> "This phone number is already used".contentEquals(phone.getHint()));
        assertEquals(1, server.sql("SELECT * FROM users").size());
        assertTrue(server.sql("SELECT id FROM pictures").isEmpty());
        assertNull(prefs.getString("userId", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFormShowsEveryProblem() {
        SignUpActivity activity = open();
        activity.findViewById(R.id.bt_signUp).performClick();

        // An empty form lists the missing picture and agreement in tv_error. Each empty field also
        // gets its own hint, shown in red.
        assertEquals("Some errors, check out your sign up form\nSelect your profile picture"
                + "\nMake sure agreement with the terms and policys",
                ((TextView) activity.findViewById(R.id.tv_error)).getText().toString());
        EditText first = activity.findViewById(R.id.tv_first_Name);
        assertEquals("Enter your first name", first.getHint().toString());
        assertEquals(Color.RED, first.getCurrentHintTextColor());
        assertEquals("Enter your phone number", ((EditText) activity.findViewById(R.id.et_phone)).getHint().toString());

        activity.findViewById(R.id.tv_goLogin).performClick();
        // tv_goLogin opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), started(activity).getComponent().getClassName());
    }
}
