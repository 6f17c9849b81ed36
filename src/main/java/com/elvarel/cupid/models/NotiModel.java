package com.elvarel.cupid.models;

/**
 * A friend or a friend request: the other user's id, name, picture and push token, and whether
 * the request was seen (1).
 */
public class NotiModel {
    private final String active_id, active_name, active_image, token;
    private final int seen;

    public NotiModel(String active_id, String active_name, String active_image, String token, int seen) {
        this.active_id = active_id;
        this.active_name = active_name;
        this.active_image = active_image;
        this.token = token;
        this.seen = seen;
    }

    public String getActive_id() {
        return active_id;
    }

    public String getActive_name() {
        return active_name;
    }

    public String getActive_image() {
        return active_image;
    }

    public String getToken() {
        return token;
    }

    public int getSeen() {
        return seen;
    }
}
