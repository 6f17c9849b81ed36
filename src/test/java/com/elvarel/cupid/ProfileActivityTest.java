/*
 * Opens ProfileActivity on Mya's profile. The check extra describes the relationship, and the
 * server's requests table is set up to match it: none for 5, Mya's pending request for 2, an
 * accepted one for 1. The tests press like, report, the picture, remove and unfriend, then check
 * the requests, reports and notifications tables, the toasts, the photo intent, and that Up
 * finishes the screen.
 */
package com.elvarel.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends AppTest {
    private String me, mya;

    /**
     * Only check values 1 and 2 insert a request from Mya to the user. Any other value, such as 5,
     * leaves the table empty.
     */
    private ProfileActivity open(int check) {
        me = logIn("Aung");
        mya = user("Mya", "Female", "1998", "mya-token");
        if (check == 2) server.sql("INSERT INTO requests(active_id, passive_id) VALUES (?, ?)", mya, me);
        if (check == 1) server.sql("INSERT INTO requests(active_id, passive_id, accepted) VALUES (?, ?, 1)", mya, me);
        Intent intent = new Intent().putExtra("userid", mya).putExtra("check", check);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // A non-empty name is the sign that the profile loaded from the server.
        await(() -> ((TextView) profile.findViewById(R.id.tv_name)).length() > 0);
        return profile;
    }

    private String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /**
     * has() is true when the query returns at least one row.
     */
    private boolean has(String sql, Object... params) {
        return !server.sql(sql, params).isEmpty();
    }

    @Test
    public void strangerProfileShowsUserAndLikeSendsRequest() {
        ProfileActivity profile = open(5);
        assertEquals("Mya Test", text(profile, R.id.tv_name));
        assertEquals("0 like", text(profile, R.id.tv_follow));

        profile.findViewById(R.id.bt_like).performClick();
        await(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast()));
        // From a stranger's profile, like creates a request from the user to Mya, still not
        // accepted.
        assertTrue(has("SELECT id FROM requests WHERE active_id = ? AND passive_id = ? AND accepted = 0", me, mya));
    }

    @Test
    public void strangerProfileReportsOpensPictureAndUpFinishes() {
        ProfileActivity profile = open(5);
        profile.findViewById(R.id.bt_report).performClick();
        await(() -> "Reported".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mya, server.sql("SELECT userid FROM reports").get(0).get("userid"));

        profile.findViewById(R.id.iv_profile).performClick();
        Intent photo = started(profile);
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // Clicking the picture passes the profile's image URL to PhotoActivity.
        assertEquals(server.url() + "images/1.png", photo.getStringExtra("image"));

        // android.R.id.home is the item the Up button sends.
        profile.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void removingPendingRequestMarksItSeenAndDeletesItWithoutMakingFriends() {
        ProfileActivity profile = open(2);
        // Opening a pending request's profile is enough to set it to seen on the server.
        await(() -> has("SELECT id FROM requests WHERE seen = 1"));

        profile.findViewById(R.id.bt_remove).performClick();
        // Remove deletes the request outright, so the table ends up empty and no friendship is
        // created.
        await(() -> server.sql("SELECT id FROM requests").isEmpty());
    }

    @Test
    public void acceptingPendingRequestMakesFriendsAndPushesToRequester() {
        ProfileActivity profile = open(2);
        profile.findViewById(R.id.bt_like).performClick();
        // Accepting sends Mya a "Cupid" notification and marks her request as accepted.
        await(() -> has("SELECT id FROM notifications WHERE token = 'mya-token' AND title = 'Cupid' "
                + "AND body = 'Aung Test accepted your friend request'"));
        assertTrue(has("SELECT id FROM requests WHERE active_id = ? AND passive_id = ? AND accepted = 1", mya, me));
    }

    @Test
    public void unfriendAsksAndYesRemovesFriendship() {
        ProfileActivity profile = open(1);
        profile.findViewById(R.id.bt_removeF).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.sql("SELECT id FROM requests").isEmpty());
        assertEquals("removed", ShadowToast.getTextOfLatestToast());
    }
}
