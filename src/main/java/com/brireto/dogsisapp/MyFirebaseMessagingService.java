/*
 * Turns incoming push messages into system notifications and logs refreshed registration tokens.
 * For a data payload, onMessageReceived reads the link, picture url, title, body and tag, then
 * loads the picture from a Base64 cache in default SharedPreferences or by download, falling back
 * to the loading_bg drawable. It then calls createNotification, which posts a big-picture
 * notification that opens MainActivity with the link as the "islem" extra. A notification payload
 * is shown separately by sendNotification as a plain notification, so a message carrying both
 * payloads produces two notifications.
 */
package com.brireto.dogsisapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Looked up on the first createNotification call and reused afterwards; sendNotification
     * fetches its own manager instead.
     */
    private NotificationManager notifManager;
    /**
     * Default notification sound uri; onMessageReceived must assign it before calling
     * createNotification, which passes it to setSound.
     */
    private Uri bildirim_ses;
    private Context context;
    /**
     * Reassigned on each data message; holds the picture cache under keys "resim_" plus the image
     * id, each value a Base64 JPEG.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        context = this;

        String haber_link, haber_resim_url, baslik, mesaj, tag, img_id; //img_id resim url den kirpiyoruz
        Bitmap bitmap;

        // Gelen mesajda veri var ise
        if (remoteMessage.getData().size() > 0) {

            //tercihler alındı
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            editor = preferences.edit();

            try {
                // Each getString below throws JSONException when its key is missing, which jumps
                // to the outer catch, so no data notification is shown.
                JSONObject json = new JSONObject(remoteMessage.getData());
                haber_link = json.getString("link");
                haber_resim_url = json.getString("profil_pic");
                baslik = json.getString("title");
                mesaj = json.getString("body");
                tag = json.getString("tag");
                // An empty tag becomes "genel". The tag both names the posted notification and
                // seeds the PendingIntent request code, so messages sharing a tag replace each
                // other.
                tag = "".equals(tag) ? "genel" : tag;

                //url den resim ismini aldık, önbellek anahtarı olarak kullanılıyor
                if (haber_resim_url.lastIndexOf("/") != -1) {
                    // The cache key is the text after the last slash with every ".jpg" removed,
                    // e.g. a url ending in /pics/abc.jpg gives "abc"; a url ending in a slash
                    // gives "" and skips the cache entirely.
                    img_id = haber_resim_url.substring(haber_resim_url.lastIndexOf("/") + 1).replace(".jpg", "");
                } else
                    img_id = "";

                // Placeholder that stays in use when the url yields no image id.
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.loading_bg);
                if (!"".equals(img_id)) {
                    String resim = preferences.getString("resim_" + img_id, "");
                    // Cache miss: download the picture and decode it.
                    if ("".equals(resim)) {
                        try (InputStream resimAkisi = new URL(haber_resim_url).openStream()) {
                            // decodeStream returns null when the bytes are not a decodable image;
                            // the null checks below handle that case.
                            bitmap = BitmapFactory.decodeStream(resimAkisi);
                        } catch (IOException e) {
                            //resim yüklenemedi ise alttakini kullan
                            bitmap = null;
                            // A failed download is treated like an undecodable one: nothing is
                            // cached and the placeholder is used.
                            Log.e("____HATA", e.getMessage());
                        }
                        //yalnızca indirilen resim önbelleğe alınır
                        if (bitmap != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Re-encoded at JPEG quality 100 whatever the source format was, so
                            // later cache hits always decode a JPEG.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] imageBytes = baos.toByteArray();

                            String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                            editor.putString("resim_" + img_id, encodedImage);
                            // commit writes synchronously, so the entry is stored before the
                            // notification is built.
                            editor.commit();
                        }
                    } else {
                        //base64 var bitmap e dönüştür
                        byte[] decodedString = Base64.decode(resim.getBytes(), Base64.DEFAULT);
                        // If the stored text does not decode to an image, bitmap becomes null and
                        // the placeholder below is used; the stored entry is left as it is.
                        bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }
                }
                //bitmap nullsa birdaha yükle
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.loading_bg);
                }


                //Ses urisini aldık.
                bildirim_ses = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                createNotification(tag, baslik, mesaj, bitmap, haber_link, getApplicationContext());


            } catch (Exception e) {
                // Any failure in parsing, decoding or posting ends up here and is only logged; the
                // notification-payload check below still runs.
                Log.e("____HATA", e.getMessage());
            }

        }

        // Mesajda notification payload var ise

        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Shows a notification with a large picture that opens MainActivity with the given url.
     *
     * @param aTag tag the notification is posted with.
     */
    //===NOTİFİCATİON
    public void createNotification(String aTag, String aNotificationTitle, String aNotificationText, Bitmap resim, String scr, Context context) {
        //titreşim deseni
        final long[] VIBRATE_PATTERN = {100, 200, 300, 400, 500, 400, 300, 200, 400};

        String aChannelName = context.getString(R.string.channel_title);
        String aChannelId = context.getString(R.string.channel_id);
        NotificationCompat.Builder notificationBuilder;
        Intent notifIntent;
        PendingIntent pendingNotifIntent;

        if (notifManager == null) {
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Only created when missing. Once a channel exists, Android keeps its importance and
            // vibration settings, so changing them here would not affect existing installs.
            NotificationChannel notificationChannel = notifManager.getNotificationChannel(aChannelId);

            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel(aChannelId, aChannelName, importance);
                notificationChannel.enableVibration(true);
                // Configure the notification channel.
                notificationChannel.setVibrationPattern(VIBRATE_PATTERN);

                notifManager.createNotificationChannel(notificationChannel);
            }
            // From Android 8 on, the channel's settings govern sound, vibration and importance.
            // The builder's priority, sound, vibrate and lights values matter only on older
            // versions.
            notificationBuilder = new NotificationCompat.Builder(context, aChannelId); // retreive the notifications builder

            notifIntent = new Intent(context, MainActivity.class); // set up the notification intent
            notifIntent.putExtra("islem", scr);
            // The request code is the tag's hash, so each tag gets its own PendingIntent. Extras
            // alone do not distinguish PendingIntents, so FLAG_CANCEL_CURRENT replaces the earlier
            // one for the same tag and the new "islem" value is delivered.
            pendingNotifIntent = PendingIntent.getActivity(context, aTag.hashCode(), notifIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // bigLargeIcon(null) hides the large icon while the notification is expanded, so the
            // picture is not shown twice.
            notificationBuilder.setContentTitle(aNotificationTitle)
                    // required notification parameters
                    .setColor(ContextCompat.getColor(context, R.color.clr1))//kenarlık rengi
                    .setSound(bildirim_ses)
                    .setLargeIcon(resim)
                    .setLights(Color.CYAN, 1000, 1000)
                    .setSmallIcon(R.drawable.logo_t)
                    .setContentText("" + aNotificationText)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingNotifIntent)
                    .setTicker(aNotificationTitle)
                    .setVibrate(VIBRATE_PATTERN)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(resim).bigLargeIcon(null))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

        } else {
            // Before Android 8 the channel id is ignored and the builder settings decide sound,
            // vibration, lights and priority; this chain matches the branch above.
            notificationBuilder = new NotificationCompat.Builder(context, aChannelId); // retreive the notifications builder
            notifIntent = new Intent(context, MainActivity.class); // set up the notification intent
            notifIntent.putExtra("islem", scr);
            pendingNotifIntent = PendingIntent.getActivity(context, aTag.hashCode(), notifIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentTitle(aNotificationTitle)
                    // required notification parameters
                    .setColor(ContextCompat.getColor(context, R.color.clr1))//kenarlık rengi
                    .setSound(bildirim_ses)
                    .setLargeIcon(resim)
                    .setLights(Color.CYAN, 1000, 1000)
                    .setSmallIcon(R.drawable.logo_t)
                    .setContentText("" + aNotificationText)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingNotifIntent)
                    .setTicker(aNotificationTitle)
                    .setVibrate(VIBRATE_PATTERN)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(resim).bigLargeIcon(null))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }


        Notification notification = notificationBuilder.build();

        // The tag together with id 0 identifies the notification, so a new message with the same
        // tag replaces the visible one instead of adding another.
        notifManager.notify(aTag, 0, notification);
    }

    /**
     * Shows a plain notification with no picture or "islem" extra, and plays the app's raw
     * notification sound itself.
     */
    private void sendNotification(String messageTitle, String messageBody) {

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front by clearing the activities above
        // it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so only the first tap opens the
        // activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT| PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setSmallIcon(R.drawable.loading_bg)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setVibrate(new long[]{500, 500, 500, 500})
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Android 8 ve sonrası kanalı olmayan bildirimi göstermez
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(getString(R.string.channel_id)) == null) {
            // Same channel id and title as createNotification but with a different vibration
            // pattern; whichever path creates the channel first decides the pattern it keeps.
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.channel_id),
                    getString(R.string.channel_title), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{500, 500, 500, 500});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // getRingtone returns null if the sound cannot be resolved; the exception that play then
        // throws is caught, so the notification is still posted.
        try {
            // play the app's own notification sound
            Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/raw/notification");
            Ringtone ringtone = RingtoneManager.getRingtone(this, alarmSound);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Untagged id 0: each call replaces the previous notification from this method but leaves
        // the tagged ones from createNotification alone.
        notificationManager.notify(0, notificationBuilder.build());
    }


    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);
        // The token is only logged here and is not sent anywhere.
        Log.d("NEW_TOKEN", token);
    }
}
