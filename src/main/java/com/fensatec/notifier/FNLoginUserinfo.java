/*
 * The login result handed to the game. toString leaves out Token, so logging the object does not
 * print the token.
 */
package com.fensatec.notifier;

/**
 * What the game receives on login: the SDK user id, its token and the login type.
 */
public class FNLoginUserinfo {
    public String FnUid;
    public String Token;
    public int LoginType;

    @Override
    public String toString() {
        return "FNLoginUserinfo{FnUid=" + FnUid + ", LoginType=" + LoginType + "}";
    }
}
