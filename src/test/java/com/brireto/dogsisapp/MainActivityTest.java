/*
 * Drives MainActivity under Robolectric and reads what it gave its WebView back through
 * ShadowRecordingWebView. The tests cover the local page and the mobilapp bridge at start, and the
 * login form posted with the device's data. They also cover the addresses the client refuses, the
 * reload of the local page after an error, and the single bildirim_islem call that carries the
 * notification link. Every test starts the activity through start(), which lets posted main-looper
 * work run before any assertion.
 */
package com.brireto.dogsisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String INDEX = "file:///android_asset/www/index.html";

    /**
     * Sets a fixed ANDROID_ID before every test so the posted login form can be compared with a
     * literal string.
     */
    @Before
    public void setAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Advances the main looper by one simulated second so work the activity posted with a
        // delay has run before a test reads the WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static ShadowRecordingWebView web(MainActivity activity) {
        // Shadow.extract returns the shadow Robolectric installed for the WebView, and the generic
        // return assumes it is ShadowRecordingWebView.
        return Shadow.extract(activity.browser1);
    }

    @Test
    public void startShowsTheLocalPageWithTheBridge() {
        MainActivity activity = start(null);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.browser1.getSettings().getJavaScriptEnabled());
        assertTrue(web(activity).getJavascriptInterface("mobilapp") instanceof WebInterface);
        // The local page must be the first address loaded, ahead of every javascript: call.
        assertEquals(INDEX, web(activity).loadedUrls.get(0));
    }

    @Test
    public void tokenLogsInWithTheDevicesData() {
        MainActivity activity = start(null);

        // getRawOffset gives milliseconds without daylight saving, so UTC+3 gives 10800000 / 60000
        // = 180 minutes.
        long offsetMinutes = TimeZone.getDefault().getRawOffset() / 60000;
        assertEquals("https://portal.example/oturum/Android_Girisi", web(activity).postedUrl);
        // Field order and ver=30 are compared literally. Language and country come from the run's
        // default Locale.
        assertEquals("firebase_id=" + FirebaseMessaging.getInstance().getToken().getResult()
                        + "&android_id=a1b2c3d4e5f60718&dil=" + Locale.getDefault().getLanguage()
                        + "&ulke=" + Locale.getDefault().getCountry() + "&dakika_farki=" + offsetMinutes + "&ver=30",
                web(activity).postedData);

        String login = web(activity).postedData;
        // Cleared so the next assertion passes only if openBrowser posts the same form again.
        web(activity).postedData = null;
        ((WebInterface) web(activity).getJavascriptInterface("mobilapp")).openBrowser();
        // Runs any work openBrowser queued on the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login, web(activity).postedData);
    }

    @Test
    public void browsingKeepsOffLogoutAndReloadsTheLocalPageOnError() {
        MainActivity activity = start(null);
        WebViewClient client = web(activity).getWebViewClient();

        // True means the client consumes the address, so the logout page never loads in the
        // WebView, while other portal pages return false and load normally.
        assertTrue(client.shouldOverrideUrlLoading(activity.browser1, "https://portal.example/oturum/cikis_yap"));
        assertFalse(client.shouldOverrideUrlLoading(activity.browser1, "https://portal.example/profil"));

        // Loading a remote page first means the later assertion can only see INDEX if the error
        // handler reloaded it.
        web(activity).loadUrl("https://portal.example/profil");
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client.onReceivedError(activity.browser1, -2, "host lookup", "https://portal.example/profil");
        assertEquals(INDEX, web(activity).getLastLoadedUrl());
    }

    @Test
    public void firstFinishedPageGetsTheNotificationsLinkEscapedOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("islem", "https://portal.example/haber?baslik=it's\\new");
        MainActivity activity = start(intent);
        WebViewClient client = web(activity).getWebViewClient();

        client.onPageFinished(activity.browser1, INDEX);
        // A second finished page must not inject the link again.
        client.onPageFinished(activity.browser1, "https://portal.example/");

        assertEquals(1, web(activity).loadedUrls.stream().filter(url -> url.startsWith("javascript:bildirim_islem")).count());
        // Traced: the extra is it's\new; the apostrophe becomes \' and the backslash becomes \\,
        // giving it\'s\\new inside the quotes.
        assertTrue(web(activity).loadedUrls.contains(
                "javascript:bildirim_islem('https://portal.example/haber?baslik=it\\'s\\\\new')"));
    }

    @Test
    public void firstFinishedPageWithoutALinkGetsADash() {
        MainActivity activity = start(null);

        web(activity).getWebViewClient().onPageFinished(activity.browser1, INDEX);

        // With no islem extra the call still happens, with '-' as its argument.
        assertEquals("javascript:bildirim_islem('-')", web(activity).getLastLoadedUrl());
    }
}
