/*
 * Drives CupidActivity against the test server. open() builds the activity and waits until the
 * first load fills its item list. tap() presses a bottom-bar button and waits for the one row that
 * press appends. row() forces a layout so view holders exist before their views are read. The
 * tests cover the greeting and request rows, like, accept and report, the girls-only filter,
 * results with no match, the ad that appears on the seventh tap, and recovery after network
 * failures. They check both the shown list and the server's requests, notifications and reports
 * tables.
 */
package com.elvarel.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvarel.cupid.models.MainUserModel;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class CupidActivityTest extends AppTest {
    private CupidActivity cupid;

    /**
     * rows is the item count the first load must reach before a test touches the list.
     */
    private void open(int rows) {
        cupid = Robolectric.buildActivity(CupidActivity.class).setup().get();
        await(() -> cupid.recyclerViewItems.size() == rows);
    }

    private View row(int position) {
        // A fixed 1080 by 100000 pass lays out every row. Without a layout pass,
        // findViewHolderForAdapterPosition returns null for rows that were never laid out.
        cupid.recyclerView.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100000, MeasureSpec.EXACTLY));
        cupid.recyclerView.layout(0, 0, 1080, 100000);
        return cupid.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the button of the bottom bar (request rows hold a bt_like too) and waits for the user row it adds. */
    private void tap(int button) {
        // The size is read before the click, so the wait is for exactly one new row from this tap.
        int rows = cupid.recyclerViewItems.size();
        ((View) cupid.bt_next.getParent()).findViewById(button).performClick();
        await(() -> cupid.recyclerViewItems.size() == rows + 1);
    }

    private String lastBio() {
        // The last item has to be a user row; an ad item would fail the cast.
        return ((MainUserModel) cupid.recyclerViewItems.get(cupid.recyclerViewItems.size() - 1)).getBio();
    }

    @Test
    public void showsGreetingRequestAndUsersToLikeAcceptAndReport() {
        String me = logIn("Aung");
        String mya = user("Mya", "Female", "1998", "mya-token");
        user("Ko", "Male", "1990", "ko-token");
        server.sql("INSERT INTO requests(active_id, passive_id) VALUES (?, ?)", mya, me);
        open(3);

        // Row 0 is the greeting, addressed by the user's full name, and it has no report button.
        assertTrue(text(row(0), R.id.tv_bio).startsWith("Hi Aung Test\nI am Cupid."));
        assertEquals(View.GONE, row(0).findViewById(R.id.bt_report).getVisibility());
        assertEquals("Hey, Mya Test liked you. Will you accept the request?", text(row(1), R.id.tv_cupid_msg));

        // The like goes to the user that the next tap just showed. The server query then finds the
        // request notification sent to that user's token.
        tap(R.id.bt_next);
        tap(R.id.bt_like);
        assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
        await(() -> !server.sql("SELECT n.body FROM requests r JOIN users u ON u.userid = r.passive_id JOIN "
                + "notifications n ON n.token = u.token AND n.body = 'Aung Test send you a friend request' "
                + "WHERE r.active_id = ?", me).isEmpty());

        // bt_like on request row 1 accepts Mya's request. The server marks it accepted, the row
        // shows its chat button, and Mya's token gets a notification.
        row(1).findViewById(R.id.bt_like).performClick();
        await(() -> !server.sql("SELECT id FROM requests WHERE active_id = ? AND passive_id = ? AND accepted = 1",
                mya, me).isEmpty());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.bt_chat).getVisibility());
        await(() -> !server.sql("SELECT id FROM notifications WHERE token = 'mya-token' AND body = "
                + "'Aung Test accepted your friend request'").isEmpty());

        // The list size goes from 3 after open(3), to 4 after next, to 5 after like, so index 4 is
        // the user row the like tap added.
        String shown = ((MainUserModel) cupid.recyclerViewItems.get(4)).getUserId();
        row(4).findViewById(R.id.bt_report).performClick();
        await(() -> "Reported".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown, server.sql("SELECT userid FROM reports").get(0).get("userid"));

        // This holder is bound by hand to act like a recycled view. Its view type 2 matches the
        // model added below, and the last assertion requires binding to replace the red drawable
        // left from the row the holder showed before.
        RecyclerView.ViewHolder recycled = cupid.adapter.createViewHolder(cupid.recyclerView, 2);
        ImageView photo = recycled.itemView.findViewById(R.id.iv_profile);
        photo.setImageDrawable(new ColorDrawable(Color.RED)); // the photo of the row it showed before
        cupid.recyclerViewItems.add(new MainUserModel("", "Nu Test", "nu-token", "9", 2));
        cupid.adapter.bindViewHolder(recycled, cupid.recyclerViewItems.size() - 1);
        assertFalse(photo.getDrawable() instanceof ColorDrawable);

        // Menu items here are matched by title alone.
        cupid.onOptionsItemSelected(new RoboMenuItem().setTitle("Search more"));
        assertEquals(SingleSearchingActivity.class.getName(), started(cupid).getComponent().getClassName());
    }

    @Test
    public void likeWithNoUserShownSendsNothingAndGirlsFilterShowsOnlyGirls() {
        String me = logIn("Aung");
        String ko = user("Ko", "Male", "1990", "ko-token");
        user("Min", "Male", "1991", "min-token");
        user("Su", "Female", "1999", "su-token");
        // Ko is already an accepted friend, so only two items load and like has no user to act on.
        // The row it adds asks for NEXT, and no request or notification is written.
        server.sql("INSERT INTO requests(active_id, passive_id, accepted) VALUES (?, ?, 1)", me, ko);
        open(2);

        tap(R.id.bt_like);
        assertEquals("Click NEXT to get your new partner.", lastBio());
        assertTrue(cupid.bt_next.isEnabled() && cupid.bt_like.isEnabled());
        assertEquals(1, server.sql("SELECT id FROM requests").size());
        assertTrue(server.sql("SELECT id FROM notifications").isEmpty());

        // Su is the only female user, so under the girls filter all four next taps show her again.
        cupid.onOptionsItemSelected(new RoboMenuItem().setTitle("Search only girls"));
        for (int i = 0; i < 4; i++) {
            tap(R.id.bt_next);
            assertEquals("Su Test", text(row(cupid.recyclerViewItems.size() - 1), R.id.tv_name));
        }
    }

    @Test
    public void rowsAreInsertedAtTheEndAndNextWithNoMatchSaysSoThenLikeSendsNothing() {
        logIn("Aung");
        user("Ko", "Male", "1990", "ko-token");
        open(2);
        // The observer fails the test if any insertion does not start at the current last index,
        // which means rows are only appended.
        cupid.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                assertEquals(cupid.recyclerViewItems.size() - 1, positionStart);
            }
        });

        tap(R.id.bt_next);
        // Ko is the only other user, so after the girls filter, next appends the no-result row. A
        // like after that sends nothing.
        cupid.onOptionsItemSelected(new RoboMenuItem().setTitle("Search only girls"));
        tap(R.id.bt_next);
        assertEquals("No result! Please try again", lastBio());
        tap(R.id.bt_like);
        assertEquals("Click NEXT to get your new partner.", lastBio());
        assertTrue(server.sql("SELECT id FROM requests").isEmpty());
    }

    @Test
    public void seventhNextOrLikeTapShowsAnAdAndTheLikeStillGoesOut() {
        logIn("Aung");
        user("Ko", "Male", "1990", "ko-token");
        open(2);

        // Six taps take the list from 2 items to 8.
        for (int i = 0; i < 3; i++) {
            tap(R.id.bt_next);
            tap(R.id.bt_like);
        }
        // The seventh tap is a plain click because the item awaited last is an ad, not a user row.
        // The ad lands at index 8, making 9 items.
        cupid.findViewById(R.id.bt_next).performClick();
        await(() -> cupid.recyclerViewItems.get(cupid.recyclerViewItems.size() - 1) instanceof UnifiedNativeAd);
        assertEquals(9, cupid.recyclerViewItems.size());
        View ad = row(8);
        assertTrue(ad instanceof UnifiedNativeAdView);
        assertEquals("Placeholder ad", text(ad, R.id.ad_headline));

        // Taps 8 to 14 take the list to 17 items, with a second ad at 15. The count of 4
        // notifications is the three earlier likes plus this one, so the like on an ad tap is
        // still sent.
        for (int i = 0; i < 6; i++) tap(R.id.bt_next);
        cupid.bt_like.performClick();
        await(() -> cupid.recyclerViewItems.size() == 17 && server.sql("SELECT id FROM notifications").size() == 4);
        assertTrue(cupid.recyclerViewItems.get(15) instanceof UnifiedNativeAd);
    }

    @Test
    public void failedNextAndLikeHideTheSpinnerAndEnableTheButtonsAgain() {
        logIn("Aung");
        user("Ko", "Male", "1990", "ko-token");
        open(2);
        // With the server stopped, every request fails with a connection error, which the toast
        // reports.
        server.stop();

        for (Button button : new Button[]{cupid.bt_next, cupid.bt_like}) {
            // The count is taken for each button, so each wait is for that button's own failure
            // toast.
            int toasts = ShadowToast.shownToastCount();
            button.performClick();
            await(() -> ShadowToast.shownToastCount() == toasts + 1);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
            assertEquals(View.GONE, cupid.pb.getVisibility());
            assertTrue(cupid.bt_next.isEnabled() && cupid.bt_like.isEnabled());
        }
        // After both failures, the like button's text color is white.
        assertEquals(Color.WHITE, cupid.bt_like.getCurrentTextColor());
    }
}
