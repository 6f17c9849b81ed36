/*
 * Before each test, logs in a user who has one accepted friend, Anna, opens MainActivity's Friends
 * tab, and keeps the first row of that list. The tests click the row and its buttons, then check
 * the intents that start and the server's requests table.
 */
package com.elvarel.cupid;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EngageAdapterTest extends SyncedAppTest {
    MainActivity main;
    String anna;
    /**
     * row is bound once in setup, and each test clicks directly on that view.
     */
    View row;

    @Before
    public void showOneFriend() {
        String me = logIn("Aung");
        anna = user("Anna", "Female", "1997", "anna-token");
        link(anna, me, 1, 1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, "Friends");
        row = list(main, 1).findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void friendRowOpensTheProfileAndTheChat() {
        assertEquals("Anna Test", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.performClick();
        Intent profile = started(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(anna, profile.getStringExtra("userid"));
        // A check value of 1 opens the profile as a friend. ProfileActivityTest sets up an
        // accepted request for 1, a pending one for 2, and none for 5.
        assertEquals(1, profile.getIntExtra("check", 0));

        row.findViewById(R.id.bt_chat).performClick();
        Intent chat = started(main);
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the friend's id, name, picture URL and push token as four
        // separate extras.
        assertEquals(anna + "|Anna Test|" + server.url() + "images/1.png|anna-token", chat.getStringExtra("fId") + "|"
                + chat.getStringExtra("fName") + "|" + chat.getStringExtra("fImage") + "|" + chat.getStringExtra("token"));
    }

    @Test
    public void removeAsksThenEndsTheFriendshipOnTheServer() {
        row.findViewById(R.id.bt_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming removes the only friendship row from the server instead of changing it.
        await(() -> server.sql("SELECT id FROM requests").isEmpty());
    }
}
