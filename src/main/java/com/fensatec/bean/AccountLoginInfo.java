/*
 * Plain mutable fields with Java's defaults: null strings and zero time.
 */
package com.fensatec.bean;

/**
 * A saved account of the account-login drop-down.
 */
public class AccountLoginInfo {
    public String accountName;
    public String accountPwd;
    public long loginTime;
}
