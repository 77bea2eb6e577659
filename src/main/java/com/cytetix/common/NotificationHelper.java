/*
 * Posts a notification that opens a given activity when tapped and clears itself, with an optional
 * LED colour. clearableNotification forwards to clearableNotificationWithLED with -1 for the
 * colour and both times, which skips the LED step. The builder gets a title, text, icon, tap
 * intent, sound and optional vibration. On API 26 and above it is bound to a high-importance
 * channel that createNotificationChannel registers before each post. Posting with an id that is
 * already shown replaces that notification.
 */
package com.cytetix.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cytetix.safetylink.R;

public class NotificationHelper
{
    public static void clearableNotification(String title, String text, String subtext, String summaryText, int notificationId, Context context, Class<?> activityClass)
    {
        clearableNotificationWithLED(title, text, subtext, summaryText, notificationId, context, activityClass, -1, -1, -1);
    }

    public static void clearableNotificationWithLED(String title, String text, String subtext, String summaryText, int notificationId, Context context, Class<?> activityClass, int LEDcolor, int LEDOnTime, int LEDOffTime)
    {
        Context appContext = context.getApplicationContext();
        PendingIntent resultPendingIntent;

        // On BlackBerry the tap intent is an empty Intent instead of one that relaunches
        // activityClass.
        if (!Utilities.isBlackBerry())
        {
            Intent notificationIntent = new Intent(appContext, activityClass);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The launcher action and category with SINGLE_TOP bring back an existing instance at
            // the top instead of stacking a new one.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, and each call replaces its extras with the latest ones.
            resultPendingIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else
        {
            resultPendingIntent = PendingIntent.getActivity(appContext, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Below API 26 channels do not exist, and the builder ignores this id.
        String channelID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelID = createNotificationChannel(appContext);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, channelID);
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();

        // Check the title value here
        if ((title != null) && (!title.isEmpty()))
        {
            mBuilder.setContentTitle(title);
            textStyle.setBigContentTitle(title);
        }
        else
        {
            // A null or empty title falls back to the app name.
            mBuilder.setContentTitle(appContext.getResources().getString(R.string.app_name));
            textStyle.setBigContentTitle(appContext.getResources().getString(R.string.app_name));
        }

        // When subtext is given it becomes the collapsed one-line text, and the full text appears
        // only in the expanded big-text style.
        if (subtext != null)
        {
            mBuilder.setContentText(subtext);
        }
        else
        {
            mBuilder.setContentText(text);
        }
        textStyle.bigText(text);
        mBuilder.setStyle(textStyle);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mBuilder.setSmallIcon(R.drawable.ic_notification_colored);
        else
            mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setContentIntent(resultPendingIntent);

        // Apply the LED color if one was given
        if (LEDcolor != -1)
        {
            // Check that the LED on and off times are valid
            if ((LEDOnTime < 100) || (LEDOffTime < 100))
            {
                LEDOnTime = 500;
                LEDOffTime = 500;
            }
            // Maximum priority is set only for LED notifications.
            mBuilder.setLights(LEDcolor, LEDOnTime, LEDOffTime).setPriority(Notification.PRIORITY_MAX);
        }

        Uri notificationEventSound = Utilities.getEventSound(appContext);
        mBuilder.setSound(notificationEventSound, AudioManager.STREAM_NOTIFICATION);
        // The preference defaults to false when unset, which means no vibration.
        boolean vibrateNotification = prefs.getBoolean(appContext.getResources().getString(R.string.preferences_notification_events_vibrate), false);

        if (vibrateNotification)
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        Notification ditexNotification = mBuilder.build();
        // Auto-cancel removes the notification when the user taps it.
        ditexNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(appContext);

        mNotifyMgr.notify(notificationId, ditexNotification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static String createNotificationChannel(Context context){
        // The id is fixed, so every call targets the same channel, and for an existing id Android
        // keeps the sound and importance it was first created with.
        String channelId = "safetylink_notification";
        CharSequence name = "SafetyLink Notification";
        // On API 26 and above the channel decides the sound, so it carries the event sound.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setSound(Utilities.getEventSound(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        // No launcher badge is shown, and on secure lock screens the content is hidden.
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // If the manager is null, registration is skipped, but the id is still returned and the
        // builder uses it.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }
}
