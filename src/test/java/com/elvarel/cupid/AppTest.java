/*
 * Base class for Robolectric tests. Before each test it clears static state that would otherwise
 * carry over: Firebase's cached instance, the splash listener and both activity flags. It then
 * starts a BackendServer, opens the GeneralData preferences and creates Picasso's provider. The
 * helpers let subclasses seed users, log in, and wait for replies that $Http delivers from worker
 * threads.
 */
package com.elvarel.cupid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import backend.BackendServer;

import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app's screens against the back-end stand-in, started on a free port for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;
    protected SharedPreferences prefs;

    @Before
    public void startBackEnd() throws Exception {
        // Reflection sets the private static field "instance" to null, so no database object
        // survives from an earlier test.
        Field firebase = FirebaseDatabase.class.getDeclaredField("instance");
        firebase.setAccessible(true);
        firebase.set(null, null);
        SplashScreenActivity.mListener = null;
        MainActivity.isConservationFrag = false;
        ChattingActivity.isChatting = null;
        // Port 0 lets the system choose a free port; server.url() reports the address.
        server = BackendServer.start(0);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GeneralData", Context.MODE_PRIVATE);
        // Picasso.get, which AppHandler uses, takes its context from this provider.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
    }

    @After
    public void stopBackEnd() {
        server.stop();
    }

    /** Runs the main thread's tasks until done holds, as responses arrive from other threads. */
    protected static void await(BooleanSupplier done) {
        // Limit of 10 seconds. Each round runs the queued main-looper tasks, where $Http posts its
        // callbacks, then checks done. It sleeps 10 ms between rounds so worker threads can
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The next activity that activity started, waiting for it. */
    protected static Intent started(Activity activity) {
        // Waits first, then getNextStartedActivity removes the intent, so a later call sees the
        // next one.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A user on the server; returns the id. */
    protected String user(String firstName, String gender, String born, String token) {
        // The phone number comes from the first name, for example "Mya-phone", and the image
        // points at the server's images/1.png. MAX(userid) right after the insert gives this row's
        // id.
        server.sql("INSERT INTO users(first_name, last_name, phone, gender, description, born, interested, education,"
                        + " work, region, token, image) VALUES (?, 'Test', ?, ?, 'Hello', ?, 'Reading', 'University',"
                        + " 'Student', 'Yangon', ?, ?)",
                firstName, firstName + "-phone", gender, born, token, server.url() + "images/1.png");
        return server.sql("SELECT MAX(userid) id FROM users").get(0).get("id").toString();
    }

    /** The device's user, logged in as the sign-up leaves it; returns the id. */
    protected String logIn(String firstName) {
        String id = user(firstName, "Male", "1995", "my-token");
        // webLink is the server's URL, so every $Http call reaches it. userName is the first name
        // plus " Test", which gives the "Aung Test" that ChattingActivityTest expects.
        prefs.edit().putString("webLink", server.url()).putString("userId", id)
                .putString("userName", firstName + " Test").putString("profileUrl", server.url() + "images/1.png")
                .putString("token", "my-token").putBoolean("autoLogin", true).apply();
        return id;
    }
}
