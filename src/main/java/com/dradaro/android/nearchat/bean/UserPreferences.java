/*
 * Mutable settings record. The constructor sets only the five flags, leaving lastMessageDate 0, no
 * selected venue, no last push and an unread count of 0.
 */
package com.dradaro.android.nearchat.bean;

public class UserPreferences {

    public boolean isNotificationNearEnabled = true;
    public boolean isNotificationSoundEnabled = true;
    public boolean isNotificationMentionEnabled = true;
    public boolean isNotificationVibrationEnabled = true;
    public boolean isAccurateLocationEnabled = false;

    public Long lastMessageDate = 0L;
    public String selectedVenueId = null;
    public String selectedVenueName = null;

    public GCMPushBean lastPushNotification = null;

    public Integer unreadMessageCount = 0;

    /**
     * The argument order differs from the field order: the second argument sets vibration, the
     * third sets sound, and the fourth sets near notifications.
     */
    public UserPreferences(boolean mentionNotification, boolean mentionVibrateNotification, boolean mentionSoundNotification, boolean nearNotification, boolean accurateLocation) {
        isNotificationMentionEnabled = mentionNotification;
        isNotificationVibrationEnabled = mentionVibrateNotification;
        isNotificationSoundEnabled = mentionSoundNotification;
        isNotificationNearEnabled = nearNotification;
        isAccurateLocationEnabled = accurateLocation;
    }
}
