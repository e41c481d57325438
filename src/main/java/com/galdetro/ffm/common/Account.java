/*
 * Plain holder for one stored account: its display names, token, instance key, test flag, and the
 * pending-sync and unread-notification flags.
 */
package com.galdetro.ffm.common;

public class Account {
    public String routeName;
    public String fullName;

    public String token;
    public String instance;
    public boolean isTest;

    public boolean needSync;
    public boolean hasNotifications;
}
