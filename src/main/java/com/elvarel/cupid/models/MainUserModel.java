package com.elvarel.cupid.models;

/**
 * One Cupid row: type 1 a user or a message from Cupid, 2 a request to me, 3 my accepted request.
 */
public class MainUserModel {
    private final String imageUrl, name, bio, userId;
    private final int type;

    public MainUserModel(String imageUrl, String name, String bio, String userId, int type) {
        this.imageUrl = imageUrl;
        this.name = name;
        this.bio = bio;
        this.userId = userId;
        this.type = type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getBio() {
        return bio;
    }

    public String getUserId() {
        return userId;
    }

    public int getType() {
        return type;
    }
}
