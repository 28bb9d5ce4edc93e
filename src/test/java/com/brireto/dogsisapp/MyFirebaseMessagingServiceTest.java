/*
 * Feeds RemoteMessage objects straight into onMessageReceived and reads the results back from the
 * NotificationManager shadow and the default SharedPreferences. A data message carries link,
 * profil_pic, title, body and tag. The service posts under the tag with id 0, with genel used for
 * an empty tag, and attaches the decoded picture. It keeps a copy under resim_ plus the file's
 * base name, which later messages reuse. A message missing a key posts nothing, and a plain
 * notification message posts a simple notification on a channel that exists.
 */
package com.brireto.dogsisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance per test method, so each test gets a freshly created service.
     */
    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    private final NotificationManager notifications = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Builds a payload with every key the service reads; a test removes one to check the
     * lacking-key case.
     */
    private static Map<String, String> data(String picture, String tag) {
        Map<String, String> data = new HashMap<>();
        data.put("link", "https://portal.example/haber/5");
        data.put("profil_pic", picture);
        data.put("title", "Yeni haber");
        data.put("body", "Köpeğiniz için bir haber var");
        data.put("tag", tag);
        return data;
    }

    private static Bitmap picture(Notification notification) {
        return notification.extras.getParcelable(Notification.EXTRA_PICTURE);
    }

    @Test
    public void dataMessagePostsAPictureNotificationThatOpensTheLink() throws Exception {
        File file = folder.newFile("haber5.jpg");
        // Written as PNG under a .jpg name; BitmapFactory decodes by content, and only the 6-pixel
        // width is checked later.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", file);

        // An empty tag, so the notification is looked up below under genel.
        service.onMessageReceived(new RemoteMessage(data(file.toURI().toString(), ""), null, null));

        Notification notification = shadowOf(notifications).getNotification("genel", 0);
        assertEquals(service.getString(R.string.channel_id), notification.getChannelId());
        assertEquals("Yeni haber", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Köpeğiniz için bir haber var", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the intent wrapped in the PendingIntent that a tap would fire.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://portal.example/haber/5", tap.getStringExtra("islem"));
        assertEquals(6, picture(notification).getWidth());
        // The copy is kept under resim_ plus the file's base name, here resim_haber5.
        String kept = prefs.getString("resim_haber5", "");
        assertNotEquals("", kept);

        // the kept copy serves the same picture again, without reading it
        assertTrue(file.delete());
        // Same picture address but tag kampanya, so a second notification is posted instead of
        // replacing the first.
        service.onMessageReceived(new RemoteMessage(data(file.toURI().toString(), "kampanya"), null, null));
        assertEquals(6, picture(shadowOf(notifications).getNotification("kampanya", 0)).getWidth());
        // Reusing the kept copy leaves the stored value unchanged.
        assertEquals(kept, prefs.getString("resim_haber5", ""));
        // the later notification leaves the earlier one's tap working
        assertFalse(shadowOf(notification.contentIntent).isCanceled());
    }

    @Test
    public void unreadablePictureLeavesTheLoadingPictureAndKeepsNothing() throws Exception {
        service.onMessageReceived(new RemoteMessage(
                data(new File(folder.getRoot(), "yok.jpg").toURI().toString(), "genel"), null, null));

        // 64 is the width the test expects of the loading picture that stays when the file cannot
        // be read.
        assertEquals(64, picture(shadowOf(notifications).getNotification("genel", 0)).getWidth());
        // Nothing is kept for a picture that failed to load.
        assertEquals("", prefs.getString("resim_yok", ""));

        // as on a device, content that is no picture decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = folder.newFile("metin.jpg");
        // Text bytes under a .jpg name, so only decoding can reject the file.
        Files.write(text.toPath(), "resim degil".getBytes());
        service.onMessageReceived(new RemoteMessage(data(text.toURI().toString(), "metin"), null, null));

        assertEquals(64, picture(shadowOf(notifications).getNotification("metin", 0)).getWidth());
        assertEquals("", prefs.getString("resim_metin", ""));
    }

    @Test
    public void messageLackingAKeyPostsNothing() {
        Map<String, String> data = data("https://portal.example/img/a.jpg", "genel");
        // Dropping title alone must be enough for the service to post nothing.
        data.remove("title");

        service.onMessageReceived(new RemoteMessage(data, null, null));

        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notificationMessagePostsAPlainNotification() {
        // No data, only a title and a body, which takes the notification-message path.
        service.onMessageReceived(new RemoteMessage(new HashMap<>(), "Merhaba", "Hoş geldiniz"));

        Notification notification = shadowOf(notifications).getNotification(0);
        // The channel must really have been created on the manager, not only named.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals("Merhaba", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hoş geldiniz", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsLogged() {
        service.onNewToken("token-42");

        // The token is the message of a log entry tagged NEW_TOKEN.
        assertEquals("token-42", ShadowLog.getLogsForTag("NEW_TOKEN").get(0).msg);
    }
}
