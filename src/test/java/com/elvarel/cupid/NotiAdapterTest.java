/*
 * Before each test, shows two pending requests to the logged-in user in MainActivity's Requests
 * tab: an unseen one from Anna and a seen one from Bo. The two row views are kept for the tests.
 * The tests check the highlight on the unseen row, the profile intent, and how accept and remove
 * change the server's requests and notifications.
 */
package com.elvarel.cupid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotiAdapterTest extends SyncedAppTest {
    MainActivity main;
    String me, anna, bo;
    View unseen, seen;

    @Before
    public void showTwoRequests() {
        me = logIn("Aung");
        anna = user("Anna", "Female", "1997", "anna-token");
        bo = user("Bo", "Female", "1998", "bo-token");
        link(anna, me, 0, 0);
        // Only the last flag differs from Anna's link, and it makes Bo's request the seen one at
        // position 1.
        link(bo, me, 0, 1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, "Requests");
        RecyclerView rv = list(main, 2);
        unseen = rv.findViewHolderForAdapterPosition(0).itemView;
        seen = rv.findViewHolderForAdapterPosition(1).itemView;
    }

    @Test
    public void unseenRequestIsHighlightedAndRowOpensTheProfile() {
        // An unseen row gets the #E7F3FF background, and a seen row gets white.
        assertEquals(Color.parseColor("#E7F3FF"), ((ColorDrawable) unseen.findViewById(R.id.noti_card).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) seen.findViewById(R.id.noti_card).getBackground()).getColor());

        unseen.performClick();
        Intent profile = started(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(anna, profile.getStringExtra("userid"));
        // A check value of 2 opens the profile for a pending request.
        assertEquals(2, profile.getIntExtra("check", 0));
    }

    @Test
    public void acceptMakesFriendsOnTheServerAndRemoveDeletesTheRequest() {
        unseen.findViewById(R.id.bt_like).performClick();
        // The chat button appears right away, before the server work that the test waits for
        // below. That work marks the request accepted and sends one notification to Anna's token.
        assertEquals(View.VISIBLE, unseen.findViewById(R.id.bt_chat).getVisibility());
        await(() -> server.sql("SELECT id FROM requests WHERE active_id = ? AND passive_id = ? AND accepted = 1", anna, me).size() == 1);
        await(() -> server.sql("SELECT body FROM notifications WHERE token = 'anna-token'").size() == 1);

        seen.findViewById(R.id.bt_remove).performClick();
        // Removing Bo's row deletes Bo's request on the server.
        await(() -> server.sql("SELECT id FROM requests WHERE active_id = ?", bo).isEmpty());
    }
}
