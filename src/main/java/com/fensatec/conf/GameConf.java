/*
 * Global static fields read at use time; strings start empty, booleans false, and loginTypeList
 * null until set.
 */
package com.fensatec.conf;

import java.util.List;

/**
 * Settings the server sends for this game.
 */
public class GameConf {
    /** Login types the server allows (2 WeChat, 4 phone, 11 account, 16 TapTap); empty: no limit. */
    public static List<Integer> loginTypeList;
    public static boolean isCloseBind;
    public static String qqGroupUrl = "";
    public static boolean isForceUpdate;
    public static String UpdateUrl = "";
    public static String ReleaseNote = "";
}
