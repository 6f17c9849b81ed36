/*
 * Tests MainActivity's tabs. The conversation list fills from messages received through
 * SyncedAppTest. The Friends and Requests lists load from the server, the search box narrows the
 * friends list, and two menu entries open other screens. It also checks the static
 * isConservationFrag flag: it is true while conversations are shown, false on another tab, and
 * false after pause even when the server lists arrive later.
 */
package com.elvarel.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvarel.cupid.adapters.EngageAdapter;
import com.elvarel.cupid.adapters.NotiAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends SyncedAppTest {

    @Test
    public void syncedConversationShowsAndOpensTheChat() {
        launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lv_conservation);
        // The message arrives after the activity is already up, so the list has to refresh on its
        // own to reach one entry.
        receive("7", "Mya", "Hi", "1000");

        await(() -> list.getAdapter().getCount() == 1);
        TextView name = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("Mya", name.getText().toString());
        assertTrue(MainActivity.isConservationFrag);
        // Clicking position 0 starts the chat with the sender's id, name, image and token.
        list.performItemClick(null, 0, 0);
        Intent chat = started(main);
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("7|Mya|http://img/7|7-token", chat.getStringExtra("fId") + "|" + chat.getStringExtra("fName")
                + "|" + chat.getStringExtra("fImage") + "|" + chat.getStringExtra("token"));
    }

    @Test
    public void friendsAndRequestsFromTheServerShowAndSearchNarrowsFriends() {
        String me = logIn("Aung");
        link(me, user("Anna", "Female", "1997", "t1"), 1, 1);
        link(user("Joanna", "Female", "1998", "t2"), me, 1, 1);
        link(me, user("Zaw", "Male", "1996", "t3"), 1, 1);
        // Three friendships are linked with flags 1, 1 and one with 0, 0. The 0, 0 link is a
        // pending request from Hla that belongs under Requests.
        link(user("Hla", "Female", "1999", "t4"), me, 0, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        select(main, "Friends");
        assertTrue(list(main, 3).getAdapter() instanceof EngageAdapter);
        assertFalse(MainActivity.isConservationFrag);
        ((EditText) main.findViewById(R.id.et_search)).setText("ANN ");
        RecyclerView friends = list(main, 2);
        Object narrowed = friends.getAdapter();
        controller.pause().resume(); // back from a friend's profile: the search still applies
        // A new adapter instance with 2 items shows that resume rebuilt the list with the filter
        // still applied, not the full 3.
        await(() -> friends.getAdapter() != narrowed && friends.getAdapter().getItemCount() == 2);
        select(main, "Requests");
        assertTrue(list(main, 1).getAdapter() instanceof NotiAdapter);
    }

    @Test
    public void menuOpensCupidAndTheProfileEditor() {
        logIn("Aung");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        select(main, "Mr.Cupid");
        assertEquals(CupidActivity.class.getName(), started(main).getComponent().getClassName());
        select(main, "Edit profile");
        assertEquals(EditProfileActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void conversationFlagStaysFalseWhenListsArriveAfterPause() {
        logIn("Aung");
        // The activity is resumed and then paused before the server lists arrive.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        assertTrue(MainActivity.isConservationFrag);

        controller.pause();
        // Waiting for both adapters lets the late list loads run after pause. The flag must still
        // read false once they have.
        await(() -> controller.get().engageAdapter != null && controller.get().notiAdapter != null);
        assertFalse(MainActivity.isConservationFrag);
    }
}
