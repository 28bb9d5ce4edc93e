package com.brireto.dogsisapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.security.SecureRandom;
import java.time.Duration;

import portal.PortalServer;

/**
 * The start: runs MainActivity under Robolectric, the app's host here, with the stand-ins of stubs/ and the
 * portal's stand-in on this machine, and prints what the app did. Not a test: `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PortalServer portal = new PortalServer();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("portal_url", portal.url()).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the push token comes after 0.2 s, the prices 2 s after the billing client connects
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ShadowRecordingWebView web = Shadow.extract(activity.browser1);
        System.out.println("page: " + web.loadedUrls.get(0));
        System.out.println("login: POST " + web.postedUrl + "\n       " + web.postedData);
        web.loadedUrls.stream().filter(url -> url.startsWith("javascript:"))
                .forEach(url -> System.out.println("into the page: " + url));
        System.out.println("payments the portal recorded: " + portal.payments);
        portal.stop();
    }
}
