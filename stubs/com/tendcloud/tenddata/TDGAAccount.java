// Stand-in for TalkingData's player account: each setting is logged under the tag "TalkingData".
package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Records a player account by logging each setting with its account id under the shared tag;
 * nothing is sent.
 */
public class TDGAAccount {
    public enum AccountType { REGISTERED }

    public enum Gender { UNKNOW, MALE, FEMALE }

    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        Log.i(TalkingDataGA.TAG, "account " + accountId);
        return new TDGAAccount(accountId);
    }

    public void setAccountName(String name) {
        log("name " + name);
    }

    public void setAccountType(AccountType type) {
        log("type " + type);
    }

    public void setGender(Gender gender) {
        log("gender " + gender);
    }

    private void log(String what) {
        Log.i(TalkingDataGA.TAG, "account " + accountId + " " + what);
    }
}
