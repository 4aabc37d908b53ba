package com.evbetia.player.app.service.user;

/**
 * The logged in user.
 */
public class User {
    public String loginName;
    public String companyKey;
}
