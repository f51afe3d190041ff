/*
 * Posts the app's single chat notification, either directly with a given avatar bitmap or after
 * fetching the avatar asynchronously. downloadChatNotificationAvatar resolves the avatar URL and
 * loads it through AQuery. On success or failure it hands a bitmap to showChatNotification, which
 * reads the sound and vibration choices from PrefsManager. Every post reuses one fixed ID, so a
 * new notification replaces the old one and removeNotification cancels it.
 */
package com.dradaro.android.nearchat.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.dradaro.android.nearchat.PagerActivity;
import com.dradaro.android.nearchat.R;

public class NotificationUtils {

    private final static int  NOTIFICATION_ID = 42;
    
    /**
     * A null avatar falls back to the notification drawable. unreadMessageCount is unboxed for
     * setNumber, so a null count throws NullPointerException.
     */
    public static void showChatNotification( Bitmap avatar, Context c, Integer unreadMessageCount ){
        if( avatar==null ){
            avatar = BitmapFactory.decodeResource( c.getResources(), R.drawable.notification );
        }
        
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle( c.getString(R.string.app_name) )
                .setContentText( c.getString(R.string.notification_conversation_near_active) )
                .setLargeIcon(avatar);

        // Sound
        if( PrefsManager.getUserPreferences(c).isNotificationSoundEnabled ){
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
         }

        // Yellow LED 
        mBuilder.setLights( Color.YELLOW, 100, 3000);
        
        Intent i = new Intent(c,PagerActivity.class);
        // CLEAR_TOP brings an existing PagerActivity forward by finishing the activities above it,
        // instead of stacking another copy.
        i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        // Request code 0 with no flags, so repeated calls match the same PendingIntent for this
        // Intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, i, 0);
        mBuilder.setContentIntent(pendingIntent);
        
        // Tapping the notification also dismisses it.
        mBuilder.setAutoCancel(true);
        
        mBuilder.setNumber(unreadMessageCount);
        
        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // NOTIFICATION_ID allows updating or cancelling the notification later on.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        
        // Vibration
        if( PrefsManager.getUserPreferences(c).isNotificationVibrationEnabled ){
            Vibrator vibrator = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 200 ms after the notification is posted, separately from the builder.
            vibrator.vibrate(200);
        }
        
    }
    public static void downloadChatNotificationAvatar( String avatar, final Context c, final Integer unreadMessageCount ){
        AQuery aq = new AQuery(c);
        // The avatar is requested at the iconSizeBig size for both width and height.
        int dimen = c.getResources().getDimensionPixelSize(R.dimen.iconSizeBig);
        // A throwaway ImageView gives AQuery a target. Memory and file caching are on, with no
        // target width and no fallback image. The callbacks below then post the notification.
        aq.id(new ImageView(c)).image(AvatarUtil.getAvatarUrlByBlobKey(avatar, dimen, dimen), true, true, 0, 0, new BitmapAjaxCallback() {

            @Override
            protected void callback(String url, ImageView iv, Bitmap bm,
                    AjaxStatus status) {
                super.callback(url, iv, bm, status);
                    // bm may be null here, and showChatNotification then substitutes its default
                    // drawable.
                    showChatNotification( bm, c, unreadMessageCount );
            }
            
            @Override
            public void failure(int code, String message) {
                super.failure(code, message);
                // On failure the launcher icon is used, not the notification drawable.
                Bitmap bm = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_launcher);
                showChatNotification( bm, c, unreadMessageCount );
            }
            
        });
    }
    
    public static void removeNotification( Context c ){
        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same ID as showChatNotification, so it dismisses whatever chat notification is
        // current.
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
    
}
