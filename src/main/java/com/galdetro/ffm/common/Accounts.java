/*
 * Manages the stored accounts in common preferences. An "Accounts" string set lists instance keys,
 * and each account's entry is removed by its instance key. getCurrentAccount reads all accounts;
 * when the saved current instance matches none of them, it falls back to the first one and saves
 * that choice. Adding makes an account current, while removing clears the current choice and can
 * also wipe per-account data. updateAccount refreshes an account's display fields and status flags
 * from current preferences and the database, then writes it back.
 */
package com.galdetro.ffm.common;

import android.content.Context;

import com.galdetro.ffm.App;
import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.MainActivity;
import com.galdetro.ffm.database.Database;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Accounts {

    /**
     * Removes the current account from the list along with its own entry. With clear set to true,
     * it also wipes current preferences, the local database and file storage.
     */
    public static void removeAccount(Context context, boolean clear) {
        Account current = getCurrentAccount();
        Set<String> accounts = Preferences.Common.getStringSet("Accounts", new HashSet<>());
        accounts.remove(current.instance);
        Preferences.Common.putStringSet("Accounts", accounts);
        Preferences.Common.remove(current.instance);
        // No current account is saved afterwards, so the next getCurrentAccount call picks the
        // first remaining account.
        Preferences.Common.setCurrentAccount(null);
        if (clear) {
            Preferences.Current.clear();
            Database.deleteDatabase(context);
            Storage.clearStorage();
        }
    }

    /**
     * Drops cached scripts and reinitialises the app before restarting the main screen, so the
     * newly chosen instance does not run with the previous one's scripts.
     */
    public static void changeInstance(BaseActivity context) {
        App.clearScriptCache();
        App.init(context);
        MainActivity.start(context);
    }

    /**
     * Only registers the instance key and makes it current; the account's fields are written by
     * updateAccount through Preferences.Common.setAccount.
     */
    public static void addAccount(Account account) {
        Set<String> accounts = Preferences.Common.getStringSet("Accounts", new HashSet<>());
        accounts.add(account.instance);
        Preferences.Common.putStringSet("Accounts", accounts);
        Preferences.Common.setCurrentAccount(account.instance);
    }

    /**
     * Builds a label from optional marker prefixes, then routeName, then " - fullName" when a full
     * name is set. The sync and notification markers appear only when icons is true, but the test
     * marker is added regardless. Returns null for a null account.
     */
    public static String getAccountName(Account account, boolean icons) {
        if (account != null) {
            String name = "";
            if (account.needSync && icons) {
                name +=  "\uD83D\uDD04 ";
            }
            if (account.hasNotifications && icons) {
                name +=  "\uD83D\uDD14 ";
            }
            if (account.isTest) {
                name +=  "\uD83D\uDD75 ";
            }
            name += account.routeName;
            if (account.fullName != null) {
                name += " - " + account.fullName;
            }
            return name;
        }
        return null;
    }

    public static ArrayList<Account> getAccounts() {
        ArrayList<Account> accountArrayList = new ArrayList<>();
        // Ids whose stored account cannot be read come back null and are skipped.
        for (String id: Preferences.Common.getAccounts()) {
            Account account = Preferences.Common.getAccount(id);
            if (account != null) {
                accountArrayList.add(account);
            }
        }
        return accountArrayList;
    }

    public static String getCurrentToken() {
        Account account = getCurrentAccount();
        return account != null ? account.token : null;
    }

    public static Account getCurrentAccount() {
        ArrayList<Account> accounts = getAccounts();
        if (accounts.size() == 0) {
            return null;
        } else {
            // A saved instance that matches no stored account falls through to the first account,
            // which is then saved as current.
            String instance = Preferences.Common.getCurrentAccount();
            for (Account account: accounts) {
                if (account.instance.equals(instance)) {
                    return account;
                }
            }
            Preferences.Common.setCurrentAccount(accounts.get(0).instance);
            return accounts.get(0);
        }
    }

    public static Account updateAccount(Preferences.PreferencesCurrent preferencesCurrent, boolean isNewAccount) {
        Account account;
        if (isNewAccount) {
            account = new Account();
            account.instance = preferencesCurrent.getString("Instance", null);
            account.token = preferencesCurrent.getString("Token", null);
            account.isTest = preferencesCurrent.getIsTest();
        } else {
            Account currentAccount = getCurrentAccount();
            // needSync is true when any document has a status below SENT, such as NEW or EDIT.
            currentAccount.needSync = Database.oneInt("SELECT COUNT(*) FROM MobileDocuments WHERE Status < ?", DocumentStatus.SENT) > 0;
            // hasNotifications is true when any push notification is still unread.
            currentAccount.hasNotifications = Database.oneInt("SELECT COUNT(*) FROM PushNotifications WHERE IsReaded = 0") > 0;
            account = currentAccount;
        }
        // Both branches refresh the display names from current preferences before the account is
        // saved.
        account.fullName = preferencesCurrent.getSalesRepFullName();
        account.routeName = preferencesCurrent.getRouteName();
        Preferences.Common.setAccount(account);
        return account;
    }

}
