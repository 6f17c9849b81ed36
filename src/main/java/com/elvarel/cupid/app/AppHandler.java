/*
 * Static helpers shared by several screens. Each back-end call POSTs form fields to webLink plus a
 * page name. acceptRequest sends a push notification after a successful reply; the other calls
 * discard their outcome through IGNORED. The rest converts Myanmar text for display and loads user
 * pictures with Picasso.
 */
package com.elvarel.cupid.app;

import android.widget.ImageView;

import com.elvarel.cupid.$Http;
import com.elvarel.cupid.R;
import com.squareup.picasso.Picasso;

import me.myatminsoe.mdetect.MDetect;
import me.myatminsoe.mdetect.Rabbit;

/**
 * Requests and helpers shared by several screens.
 */
public class AppHandler {

    /**
     * One shared callback that discards both the result and the error.
     */
    private static final $Http.Response IGNORED = new $Http.Response() {
        @Override
        public void onResponse(String response) {
        }

        @Override
        public void onError(String error) {
        }
    };

    // The back end hands the message on to the push service for that token.
    public static void sendNotification(String title, String body, String token, String webLink) {
        new $Http($Http.RequesMethod.POST).url(webLink + "notification.php")
                .field("title", title)
                .field("body", body)
                .field("token", token)
                .execute(IGNORED);
    }

    // Text is stored as Unicode; a device that can't draw it gets Zawgyi.
    public static String setMyanmar(String text) {
        return MDetect.INSTANCE.isUnicode() ? text : Rabbit.uni2zg(text);
    }

    /**
     * In this call and both request calls, passive_id is the other user and active_id is this
     * user.
     */
    public static void removeFriend(String friendId, String ownId, String webLink) {
        new $Http($Http.RequesMethod.POST).url(webLink + "removefriend.php")
                .field("passive_id", friendId)
                .field("active_id", ownId)
                .execute(IGNORED);
    }

    public static void acceptRequest(String requesterId, String ownId, String token, String webLink, String ownName) {
        new $Http($Http.RequesMethod.POST).url(webLink + "accept.php")
                .field("passive_id", requesterId)
                .field("active_id", ownId)
                .execute(new $Http.Response() {
                    @Override
                    public void onResponse(String response) {
                        // Runs only for a status below 400. token is the requester's, so the
                        // requester gets the push.
                        sendNotification("Cupid", ownName + " accepted your friend request", token, webLink);
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
    }

    public static void removeRequest(String requesterId, String ownId, String webLink) {
        new $Http($Http.RequesMethod.POST).url(webLink + "removerequest.php")
                .field("passive_id", requesterId)
                .field("active_id", ownId)
                .execute(IGNORED);
    }

    public static void setPhotoFromRealUrl(String url, ImageView imageView) {
        // The account icon replaces the picture when the load fails.
        Picasso.get().load(url).error(R.drawable.ic_baseline_account_circle_24).into(imageView);
    }

    // For a user without a picture: drops a load still on its way and shows the fallback icon.
    public static void setNoPhoto(ImageView imageView) {
        Picasso.get().cancelRequest(imageView);
        imageView.setImageResource(R.drawable.ic_baseline_account_circle_24);
    }
}
