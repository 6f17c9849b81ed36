/*
 * Tests the chat with Mya, a second user created after launch. They check that sending stores the
 * row, writes the Firebase map and triggers a notification on the server. They also check that a
 * message arriving while the chat is open shows with no toast, and that messages received while it
 * was closed each appear once, in order.
 */
package com.elvarel.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ChattingActivityTest extends SyncedAppTest {
    String mya;

    @Before
    public void launchLoggedIn() {
        launch();
        mya = user("Mya", "Female", "1997", "mya-token");
    }

    private ChattingActivity open() {
        // The same extras MainActivity passes from a conversation row. setup() runs the activity
        // through onResume, so isChatting holds Mya's id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChattingActivity.class).putExtra("fId", mya)
                .putExtra("fName", "Mya Test").putExtra("fImage", "http://img/" + mya).putExtra("token", "mya-token");
        return Robolectric.buildActivity(ChattingActivity.class, intent).setup().get();
    }

    private String chat() {
        // group_concat gives null when there are no rows. Each row flattens to
        // chatRoom|senderId|msg|time.
        return DatabaseUtils.stringForQuery(db, "SELECT group_concat(chatRoom || '|' || senderId || '|' || msg || '|' || time, ',') FROM Chats", null);
    }

    @Test
    public void sendStoresTheMessageWritesItForTheFriendAndNotifies() {
        ChattingActivity chat = open();
        // With the box empty, the click must store nothing and write nothing to Firebase.
        chat.findViewById(R.id.bt_send).performClick();
        assertNull(chat());
        assertNull(value("Conservation/" + mya + "/" + me));

        ((EditText) chat.findViewById(R.id.et_message)).setText("Hello");
        chat.findViewById(R.id.bt_send).performClick();
        Map<?, ?> sent = (Map<?, ?>) value("Conservation/" + mya + "/" + me);
        // time is taken from the written map because it is the clock reading at send time. seen is
        // compared as 0L because Firebase reads whole numbers back as Long.
        assertEquals(Map.of("senderId", me, "message", "Hello", "time", sent.get("time"), "userName", "Aung Test",
                "imageUrl", server.url() + "images/1.png", "token", prefs.getString("token", ""), "seen", 0L), sent);
        assertEquals(mya + "|" + me + "|Hello|" + sent.get("time"), chat());
        // The notification is sent from a worker thread, so the test polls the server's table
        // until the row appears.
        await(() -> server.sql("SELECT id FROM notifications WHERE token = 'mya-token' AND title = 'Aung Test'"
                + " AND body = 'Hello'").size() == 1);
    }

    @Test
    public void friendsMessageShowsInTheOpenChatWithoutAToast() {
        ListView list = open().findViewById(R.id.lv_chat);
        receive(mya, "Mya Test", "Hi there", "1000");

        await(() -> list.getAdapter().getCount() == 1);
        TextView text = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("Hi there", text.getText().toString());
        // A message from the friend has both chatRoom and senderId equal to Mya's id.
        assertEquals(mya + "|" + mya + "|Hi there|1000", chat());
        // No toast should appear while this chat is in front.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messagesThatArrivedWhileClosedShowOnceInOrderWhenTheChatOpens() {
        receive(mya, "Mya Test", "Are you there?", "1000");
        // Waits for the first conversation row before sending more, so the next messages arrive in
        // a known order.
        await(() -> DatabaseUtils.queryNumEntries(db, "Conservations") == 1);
        receive(mya, "Mya Test", "Call me when you can", "2000");
        receive("8", "Bo", "Hi", "2000"); // the sync sees Mya's message again with this one
        await(() -> DatabaseUtils.queryNumEntries(db, "Conservations") == 2);

        ListView list = open().findViewById(R.id.lv_chat);
        // Two rows, not three: Mya's second message, seen again alongside Bo's, is stored only
        // once.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
            assertEquals(i == 0 ? "Are you there?" : "Call me when you can", text.getText().toString());
        }
    }
}
