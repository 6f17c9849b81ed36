/*
 * Drives SingleSearchingActivity's phone search through three outcomes in turn against the test
 * server. An unknown number leaves the no-result text, a known user's phone opens ProfileActivity
 * for that user, and a stopped server leaves the connection error in the result view with the
 * progress bar hidden.
 */
package com.elvarel.cupid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SingleSearchingActivityTest extends AppTest {

    @Test
    public void searchByPhoneShowsNoResultOpensTheFoundProfileOrShowsTheError() {
        logIn("Aung");
        // The later search for "Mya-phone" finds this user, and the id returned here is what the
        // profile intent has to carry.
        String mya = user("Mya", "Female", "1998", "mya-token");
        SingleSearchingActivity search = Robolectric.buildActivity(SingleSearchingActivity.class).setup().get();
        EditText phone = search.findViewById(R.id.et_search_phone);
        TextView result = search.findViewById(R.id.tv_result);

        phone.setText("0999");
        search.findViewById(R.id.bt_search).performClick();
        await(() -> "No result! Please try again".contentEquals(result.getText()));

        phone.setText("Mya-phone");
        search.findViewById(R.id.bt_search).performClick();
        Intent profile = started(search);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(mya, profile.getStringExtra("userid"));
        // The 0 default makes a missing extra fail rather than pass.
        assertEquals(3, profile.getIntExtra("check", 0));

        // The phone field still holds "Mya-phone", so only the unreachable server separates this
        // search from the successful one.
        server.stop();
        search.findViewById(R.id.bt_search).performClick();
        await(() -> result.getText().toString().contains("ConnectException"));
        assertEquals(View.GONE, search.findViewById(R.id.pb).getVisibility());
    }
}
