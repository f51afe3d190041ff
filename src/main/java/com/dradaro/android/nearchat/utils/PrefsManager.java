/*
 * Stores the signed-in user, a profile picture URI and the user preferences in the default
 * SharedPreferences. The objects are saved as Gson JSON and the URI as a plain string. Each value
 * has a static in-memory cache: loaders fill it on first read, and savers write to storage and
 * then replace it, so later reads in the process come from memory. The caches are not cleared
 * together, and logoutUser resets only the user.
 */
package com.dradaro.android.nearchat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.bean.UserPreferences;
import com.google.gson.Gson;

public class PrefsManager {

    private static final String USER = "user";    
    private static final String PICTURE = "pictureURI";
    private static final String PREFS_NOTIFICATIONS = "notifications";
    
    /**
     * Null until a stored user is parsed or saveUser runs.
     */
    private static User userCache = null;
    private static UserPreferences notificationPreferencesCache = null;
    private static Uri cachedPictureUri = null;
    /**
     * Marks that the picture key has been read, so an absent URI is not looked up again.
     */
    private static boolean loaded = false;

    public static User loadUser( Context c ){
        // While no user is stored, every call reads and tries to parse the preference again. Parse
        // errors leave the result null.
        if( userCache==null ){
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                String userString = prefs.getString(USER, null);
                if( userString != null ){
                    Gson gson = new Gson();
                    User user = gson.fromJson(userString, User.class);
                    userCache = user;
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        return userCache;
    }
    public static void saveUser( Context c, User user ){
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(USER,new Gson().toJson(user));
            editor.commit();
            // The cache is updated only after commit, so an exception leaves the previous cached
            // user in place.
            userCache = user;
        } catch ( Exception e) {
            Log.e("ERROR", "saveUser()");
        }
        
    }
    public static void logoutUser( Context c ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(USER);
        editor.commit();
        // Clears the cache, so the next loadUser reads storage, which is now empty.
        userCache = null;
    }
    
    public static Uri loadPictureURI( Context c ){
        // After the first read, even a missing value stays cached as null until savePictureURI
        // sets one.
        if( cachedPictureUri == null && !loaded ){
            String s = PreferenceManager.getDefaultSharedPreferences(c).getString(PICTURE, null);
            if( s == null ){
                cachedPictureUri = null;
            }else{
                cachedPictureUri = Uri.parse(s);
            }
            loaded = true;
        }
        return cachedPictureUri;
    }
    public static void savePictureURI( Context context, Uri value ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // value must not be null, because calling toString on null throws NullPointerException.
        prefs.edit().putString(PICTURE, value.toString()).commit();
        cachedPictureUri = value;
    }
    
    
    public static UserPreferences getUserPreferences(Context context) {
        if( notificationPreferencesCache==null ){
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String notificationsString = prefs.getString(PREFS_NOTIFICATIONS, null);
                if( notificationsString != null ){
                    Gson gson = new Gson();
                    UserPreferences np = gson.fromJson(notificationsString, UserPreferences.class);
                    notificationPreferencesCache = np;
                }
            } catch (Exception e) {
                // Ignore
            }
            // If nothing is stored or the stored value can't be read, a default built with four
            // true arguments and one false is cached but not written to storage.
            if( notificationPreferencesCache == null ){
                notificationPreferencesCache = new UserPreferences(true, true, true, true, false);
            }
        }
        return notificationPreferencesCache;
    }
    public static void saveUserPreferences(Context context, UserPreferences np) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_NOTIFICATIONS,new Gson().toJson(np));
        editor.commit();
        notificationPreferencesCache = np;
    }
}
