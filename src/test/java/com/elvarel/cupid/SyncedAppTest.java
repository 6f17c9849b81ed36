/*
 * Gives subclasses helpers around three shared fields that launch() sets. The fields are me (the
 * logged-in id), db (conservation.db as the second splash left it) and splash. Firebase helpers go
 * through the in-memory FirebaseDatabase singleton, so values written by ref or receive reach the
 * app's own listeners. link adds request rows on the test server, while select and list drive
 * MainActivity's options menu and recycler.
 */
package com.elvarel.cupid;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The logged-in app: the launch with its conversation sync, Firebase values, the main screen's lists. */
public abstract class SyncedAppTest extends AppTest {
    /**
     * Set only by launch(); receive and any Conservation path built from it need launch() to run
     * first.
     */
    protected String me;
    protected SQLiteDatabase db;
    protected SplashScreenActivity splash;

    /** Logs in and launches twice: the first launch creates conservation.db, the second starts the sync. */
    protected void launch() {
        ref("web/weblink").setValue(server.url());
        me = logIn("Aung");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Flag 0 opens read-write and fails if the first launch did not create the file.
        db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getFilesDir() + "/databases/conservation.db", null, 0);
    }

    protected static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** A friend's message, as the friend's app writes it. */
    protected void receive(String from, String name, String text, String time) {
        // Each call replaces the whole node at Conservation/me/from, so a second message from the
        // same friend overwrites the first. Map.of also rejects null values, so every field needs
        // a value.
        ref("Conservation/" + me + "/" + from).setValue(Map.of("senderId", from, "message", text, "time", time,
                "userName", name, "imageUrl", "http://img/" + from, "token", from + "-token", "seen", 0));
    }

    /** What Firebase holds at path. */
    protected static Object value(String path) {
        // The callback runs later on the main thread. A list lets it hand the value out, and keeps
        // "not called yet" (empty) apart from a null value.
        List<Object> got = new ArrayList<>();
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                got.add(s.getValue());
            }

            public void onCancelled(DatabaseError e) {
            }
        });
        // A missing path still adds null, so the wait ends and null is returned.
        await(() -> !got.isEmpty());
        return got.get(0);
    }

    protected void link(String from, String to, int accepted, int seen) {
        server.sql("INSERT INTO requests(active_id, passive_id, accepted, seen) VALUES (?, ?, ?, ?)", from, to, accepted, seen);
    }

    /** Picks the options-menu item with that title. */
    protected static void select(MainActivity main, String title) {
        Menu menu = shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // There is no break, so every item with that title is selected; no match selects
            // nothing.
            if (menu.getItem(i).getTitle().toString().equals(title)) main.onOptionsItemSelected(menu.getItem(i));
        }
    }

    /** The recycler's list once it holds count rows. */
    protected static RecyclerView list(MainActivity main, int count) {
        RecyclerView rv = main.findViewById(R.id.recycler_main);
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        // RecyclerView creates and binds its row views only during layout, so without this measure
        // and layout pass at 1080x1920 the list has no children to inspect.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }
}
