/*
 * Checks that each message received for the logged-in user becomes one row per sender in the local
 * Conservations table. launchLoggedIn runs launch() before each test, receive() feeds a message
 * in, and each test waits for rows() or row() to show the change before asserting. row() joins one
 * stored conversation into a single pipe-separated string, so one assertEquals checks every column
 * in the order name, body, time, sender, image, token, seen.
 */
package com.elvarel.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.database.DatabaseUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ConversationSyncTest extends SyncedAppTest {

    @Before
    public void launchLoggedIn() {
        launch();
    }

    private String row(String friId) {
        // In SQLite, || joins strings, so each column is rendered as text between '|' separators.
        // stringForQuery returns the first column of the first matching row.
        return DatabaseUtils.stringForQuery(db, "SELECT fri_name || '|' || msg_body || '|' || time || '|' || senderId || '|'"
                + " || fri_image || '|' || token || '|' || seen FROM Conservations WHERE fri_id = ?", new String[]{friId});
    }

    private long rows() {
        return DatabaseUtils.queryNumEntries(db, "Conservations");
    }

    @Test
    public void messageIsStoredRemovedFromFirebaseAndItsDatabaseHandleClosed() {
        receive("7", "Mya", "Hi", "1000");

        await(() -> rows() == 1);
        assertEquals("Mya|Hi|1000|7|http://img/7|7-token|0", row("7"));
        // After the message is stored, its Firebase node under this user's id is gone and the
        // splash screen's database handle is closed.
        assertNull(value("Conservation/" + me + "/7"));
        assertFalse(splash.db.isOpen());
    }

    @Test
    public void laterMessagesUpdateTheSendersRowAndABlockHidesTheSender() {
        receive("7", "Mya", "Hi", "1000");
        await(() -> rows() == 1);
        receive("7", "Mya", "Again", "2000");
        await(() -> row("7").startsWith("Mya|Again|2000"));
        // A body of "block" plus a number replaces the sender's row. Afterwards only a row keyed
        // 5241 exists, with name "Cupid User", body "Mya blocked you", the block message's time,
        // and an empty token, and the total stays 1.
        receive("7", "Mya", "block5241", "3000");

        // The row count stays at 1 through the block, so the wait has to look for the new fri_id
        // instead.
        await(() -> DatabaseUtils.queryNumEntries(db, "Conservations", "fri_id = '5241'") == 1);
        assertEquals("Cupid User|Mya blocked you|3000|7|http://img/7||0", row("5241"));
        assertEquals(1, rows());
        assertNull(value("Conservation/" + me + "/7"));
    }

    @Test
    public void toastOnlyWhenInFrontAndNeitherOnTheListNorInThatChat() {
        receive("7", "Mya", "Hi", "1");
        await(() -> rows() == 1);
        // Only this first message shows a toast. The other three arrive while the conversation
        // list is marked as in front, while chatting with that same sender, or while the process
        // is cached. All four rows are still stored.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Mya sent a message", ShadowToast.getTextOfLatestToast());

        MainActivity.isConservationFrag = true;
        receive("8", "Bo", "Hi", "1");
        await(() -> rows() == 2);
        // Each flag is reset before the next case so that every case tests only one reason to stay
        // quiet.
        MainActivity.isConservationFrag = false;
        ChattingActivity.isChatting = "9";
        receive("9", "Su", "Hi", "1");
        await(() -> rows() == 3);
        ChattingActivity.isChatting = null;
        Context app = RuntimeEnvironment.getApplication();
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        // IMPORTANCE_CACHED reports the app process as not in the foreground.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        receive("10", "Ko", "Hi", "1");
        await(() -> rows() == 4);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
