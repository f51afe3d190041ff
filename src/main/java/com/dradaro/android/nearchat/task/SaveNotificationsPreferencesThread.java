/*
 * Writes a UserPreferences object through PrefsManager on a separate thread, so the caller must
 * call start(); the context and preferences are held until run finishes.
 */
package com.dradaro.android.nearchat.task;

import android.content.Context;

import com.dradaro.android.nearchat.bean.UserPreferences;
import com.dradaro.android.nearchat.utils.PrefsManager;

public class SaveNotificationsPreferencesThread extends Thread {

    private UserPreferences preferences;
    private Context context;

    public SaveNotificationsPreferencesThread(Context context, UserPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public void run() {
        PrefsManager.saveUserPreferences(this.context, this.preferences);
    }

}
