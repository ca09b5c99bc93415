/*
 * Application object that installs multidex and crash reporting, exposes itself through a static
 * instance(), and manages the signed-in user. That user is cached in memory and persisted in
 * private shared preferences under a key taken from resources.
 */
package com.app.intelligent.snapsell;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.app.intelligent.snapsell.misc.ObjectSharedPreferences;
import com.app.intelligent.snapsell.model.SnapSellUser;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class SnapSellApplication extends Application {

    private SnapSellUser user;
    private static SnapSellApplication self;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so classes in secondary dex files can
        // be loaded by everything that runs afterwards.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        self = this;
        user = null;
    }

    public static SnapSellApplication instance() {
        return self;
    }

    /**
     * Get the currently logged in user or null if there isn't one stored
     */
    public SnapSellUser getCurrentUser() {
        // The stored user is read only while the cache is empty; with no stored user, the read
        // repeats on each call.
        if (user == null) {
            ObjectSharedPreferences prefs = ObjectSharedPreferences.getInstance(this, getPackageName(),
                    MODE_PRIVATE);
            user = prefs.getObject(getString(R.string.user_preference_name), SnapSellUser.class);
        }
        return user;
    }

    public boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    /**
     * Passing null logs out: the cache is cleared and the stored entry is removed. Otherwise the
     * user is written and committed.
     */
    public void setCurrentUser(SnapSellUser user) {
        this.user = user;
        ObjectSharedPreferences prefs = ObjectSharedPreferences.getInstance(this, getPackageName(), MODE_PRIVATE);

        if (user != null) {
            prefs.putObject(getString(R.string.user_preference_name), user);
            prefs.commit();
        } else {
            prefs.remove(getString(R.string.user_preference_name));
            prefs.commit();
        }
    }

}
