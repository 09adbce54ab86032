/*
 * Firebase messaging service that turns data pushes into system notifications. It parses "type",
 * drops pushes whose type is missing or 0, and suppresses types 1 and 5 while the home and chat
 * screens are both showing, as well as type 20 whenever the home screen is active. The work of
 * building and posting the notification sits in one runnable. Before it runs, an avatar may be
 * loaded by Glide from the "avatar" URL on the main thread or drawn locally for type 5 with a
 * user_id, and the result is left in avatarBitmap for the runnable to read. For types 1 to 5, a
 * per-type count in AppPreferences titles the notification and grows with each push, and the
 * nested delete receiver resets it to 1 on dismissal. Tapping the notification opens
 * AfterPushLauncher.
 */
package ru.zendavex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.gamemeet.datingapp.best.date.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.utill.AppPreferences;

public class GCMIntentService extends FirebaseMessagingService {

    /**
     * Written by the avatar paths and read by the notification runnable; it is reset at the start
     * of each message so an earlier push's avatar is not reused.
     */
    public Bitmap avatarBitmap = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        avatarBitmap = null;
        final Map<String, String> data = remoteMessage.getData();
        Log.v("TEST", "got push!!");
        int type = 0;
        String avatar = null;
        String user_id = null;
        if (data != null) {
            Log.i("TEST", "GCMIntentService intent extras " + data);

            // A non-numeric "type" makes parseInt throw out of this method, so no notification is
            // shown.
            if (data.get("type") != null)
                type = Integer.parseInt(data.get("type"));
            avatar = data.get("avatar");
            user_id = data.get("user_id");
        }
        if (type == 0)
            return;

        // Because && binds tighter than ||, this reads as: home active and ((type 1 or 5 with the
        // chat screen shown) or type 20). For example, type 20 with the home screen active is
        // always suppressed, while type 1 with home active but the chat screen hidden still
        // notifies.
        if (LPApplication.getInstance() != null && LPApplication.getInstance().isHomeActive() && ((type == 1 || type == 5) && LPApplication.getInstance().isChatScreenShown() || type == 20)) {
            Log.e("TEST", "application is in chat, do not notify about new message");
            return;
        }
        // The runnable re-reads the data map instead of reusing the outer locals. It runs
        // directly, from a Glide callback on the main thread, or after the local avatar drawing.
        final Runnable showNotification = new Runnable() {
            @Override
            public void run() {
                String sender = null;
                String msg = null;
                String pid = null;
                boolean hasSound = false;
                String deeplink = null;
                int type = 0;
                if (data != null) {
                    sender = data.get("sender");
                    msg = data.get("message");
                    hasSound = "1".equals(data.get("sound"));
                    if (data.get("type") != null)
                        type = Integer.parseInt(data.get("type"));
                    pid = data.get("pid");
                    deeplink = data.get("deeplink");
                }
                // Types 2 and 3 share the "likes" group and types 1, 4 and 5 share "messages";
                // every other type goes to "common". The group key lets the system bundle
                // notifications of one kind.
                String group_type = "common";
                if (type == 2 || type == 3)
                    group_type = "likes";
                else if (type == 1 || type == 4 || type ==5)
                    group_type = "messages";
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Blank or missing text is shown as "n/a". The channel id here must match the
                // channel created below for Android O and later.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GCMIntentService.this)
                        .setAutoCancel(true)
                        .setGroup("group_type_" + group_type)
                        .setContentTitle((CharSequence) getString(R.string.app_name))
                        .setContentText(msg == null || msg.trim().length() == 0 ? "n/a" : (CharSequence) msg)
                        .setChannelId("lp-1");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setSmallIcon(R.drawable.icon_notification_white);
                    mBuilder.setColor(getResources().getColor(R.color.action_bar_color));
                } else {
                    mBuilder.setSmallIcon(R.drawable.ic_launcher);
                }

                Log.v("TEST", "avatarBitmap:" + avatarBitmap);
                if (avatarBitmap != null)
                    mBuilder.setLargeIcon(avatarBitmap);
                // Sound is requested only when the push's "sound" flag is "1". The defaults then
                // follow the ringer mode: vibrate mode gives vibration and lights, normal mode
                // adds sound, and silent mode gets lights only.
                if (hasSound) {
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // notification defaults follow the current ringer mode
                    int notificationDefaults;
                    switch (audio.getRingerMode()) {
                        case AudioManager.RINGER_MODE_VIBRATE:
                            notificationDefaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                            break;
                        default:
                            notificationDefaults = Notification.DEFAULT_LIGHTS;
                            break;
                    }
                    mBuilder.setDefaults(notificationDefaults);
                } else
                    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

                // NO_HISTORY keeps AfterPushLauncher out of the back stack. The extras set here
                // are the ones that activity reads: type, sender, message, pid and deeplink.
                Intent intent = new Intent(GCMIntentService.this, AfterPushLauncher.class).putExtra("isStartedFromNotification", true).putExtra("messagetimestamp", System.currentTimeMillis()).putExtra("type", type).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (sender != null) {
                    intent.putExtra("sender", sender);
                    Log.i("TEST", "sender " + sender);
                }
                if (msg != null) {
                    intent.putExtra("message", msg);
                    Log.i("TEST", "msg " + msg);
                }
                if (pid != null) {
                    intent.putExtra("pid", pid);
                    Log.i("TEST", "pid " + pid);
                }
                if (deeplink != null) {
                    intent.putExtra("deeplink", deeplink);
                    Log.i("TEST", "deeplink " + deeplink);
                }
                // Creating a channel that already exists keeps the user's existing settings, so
                // doing this on every push is harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotificationManager.createNotificationChannel(new NotificationChannel("lp-1", "ExampleApp", NotificationManager.IMPORTANCE_HIGH));
                }
                // A random request code makes each PendingIntent distinct; with flags 0, a
                // matching earlier PendingIntent would otherwise keep its old extras.
                mBuilder.setContentIntent(PendingIntent.getActivity(GCMIntentService.this, new Random().nextInt(), intent, 0));

                // The dismiss broadcast carries the type so the receiver can reset that type's
                // counter.
                Intent intentDelete = new Intent(GCMIntentService.this, onNotifyDeleteReceiver.class).putExtra("notifyIscanceled", true).putExtra("type", type).setAction("onNotifyDeleteReceiver");
                mBuilder.setDeleteIntent(PendingIntent.getBroadcast(GCMIntentService.this, new Random().nextInt(),
                        intentDelete, PendingIntent.FLAG_CANCEL_CURRENT));


                // The read, title and increment sequence is synchronized on the service so two
                // pushes handled at once cannot read the same count. Element type-1 of
                // push_stack_decline_index names the plural-forms array for that type. For
                // example, a stored count of 3 for type 2 produces a title with 3 and its plural
                // word, then stores 4.
                if (type == 1 || type == 2 || type == 3 || type == 4 || type == 5) {
                    synchronized (GCMIntentService.this) {
                        int count;
                        count = AppPreferences.getPushStackData(type);
                        String stringArrName = getResources().getStringArray(R.array.push_stack_decline_index)[type - 1];
                        int arrayResourceId = getResources().getIdentifier(stringArrName,
                                "array", getResources().getString(R.string.package_name_for_resources));

                        mBuilder.setContentTitle((CharSequence) getString(R.string.str_you_have_n_new,
                                count, LPApplication.pluralForm(count, getResources().getStringArray(arrayResourceId))));
                        AppPreferences.setPushStackData(type, count + 1);
                    }

                }
                Notification notification = mBuilder.build();
                // Sound pushes play on the music stream.
                if (hasSound)
                    notification.audioStreamType = AudioManager.STREAM_MUSIC;
                // grouping
                mNotificationManager.notify("stack_type_" + type, sender == null ? new Random().nextInt() : type, notification);
            }
        };


        // Glide must be started on the main thread, hence the Handler. On a load failure, the
        // listener shows the notification without an avatar and returns true so the target is not
        // called. On success it returns false, letting the target below receive the bitmap.
        if (avatar != null) {
            final String avatarF = avatar;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    Glide.with(getBaseContext())
                            .load(avatarF)
                            .asBitmap()
                            .listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                    showNotification.run();
                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                    return false;
                                }
                            })
                            .into(new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                                      @Override
                                      public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                          // The loaded image is cropped into a circle sized to the
                                          // platform's large-icon dimensions, and the notification
                                          // is posted only after that.
                                          int dsize = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                                          avatarBitmap = ImageLoaderHelper.getInstance().makeCircleBitmap(resource, 0, null, dsize, getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), null, Glide.get(LPApplication.getInstance()).getBitmapPool());
                                          showNotification.run();
                                      }
                                  }
                            );


                }
            });
        } else if (user_id != null && type == 5) {
            // For type 5 pushes without an avatar URL, the icon is drawn locally: a round
            // background colored from the user id, with the "geo_chat_<index>" drawable for that
            // id inset by the padding. Any failure, such as a non-numeric user_id or a missing
            // resource, is swallowed. The finally block still posts the notification, without an
            // avatar if drawing stopped before the assignment.
            try {
                int userid = Integer.parseInt(user_id);
                GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.round_background);
                gradientDrawable.setColor(GeoChatMessage.getColor(userid));
                int padding = getResources().getDimensionPixelSize(R.dimen.very_tiny_margin);
                int wh = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                Bitmap bitmap = Bitmap.createBitmap(wh, wh, android.graphics.Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                gradientDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                gradientDrawable.draw(canvas);
                Drawable emotionDrawable = getResources().getDrawable(getResources().getIdentifier("geo_chat_" + GeoChatMessage.getIndex(userid), "drawable", getResources().getString(R.string.package_name_for_resources)));
                emotionDrawable.setBounds(padding, padding, wh - padding, wh - padding);
                emotionDrawable.draw(canvas);
                avatarBitmap = bitmap;
            } catch (Exception e) {
            } finally {
                showNotification.run();
            }
        } else
            showNotification.run();
    }

    /**
     * Receives the delete intent set on each notification and resets the counter of a dismissed
     * type 1 to 5 notification to 1, so the next push of that type starts its title count from 1.
     */
    public static class onNotifyDeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notifyAction = intent.getAction();
            if (notifyAction.equals("onNotifyDeleteReceiver")) {
                Log.v("TEST", "onNotifyDeleteReceiver");
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Log.i("TEST", "onNotifyDeleteReceiver intent extras " + bundle + " size:" + bundle.size());
                    int type = bundle.getInt("type", 0);
                    if (type == 1 || type == 2 || type == 3 || type == 4 || type == 5)
                        AppPreferences.setPushStackData(type, 1);
                }
            }
        }
    }

}
