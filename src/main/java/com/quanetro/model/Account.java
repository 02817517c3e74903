/*
 * Holds the name, id and access token of a signed-in player, set once in the constructor and read
 * through getters.
 */
package com.quanetro.model;

/**
 * Compte Minecraft obtenu par l'authentification Microsoft
 */
public class Account {

    private final String username;
    private final String uuid;
    private final String accessToken;

    public Account(String username, String uuid, String accessToken) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    public String getUsername() {
        return username;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
