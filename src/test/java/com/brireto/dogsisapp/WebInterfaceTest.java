/*
 * Calls WebInterface methods directly, as the page would through the mobilapp bridge, and reads
 * the intents they start from the activity's shadow. Store links open with market: first. When
 * checkActivities makes market: unresolvable, they open on the Play Store's https page instead.
 * newActivity launches an installed package or else its store page. openUrl starts a view intent
 * and copyText fills the clipboard.
 */
package com.brireto.dogsisapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebInterfaceTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh activity and
     * bridge.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebInterface bridge =
            (WebInterface) shadowOf(activity.browser1).getJavascriptInterface("mobilapp");
    private final ShadowActivity started = shadowOf(activity);

    /** Makes an app that handles the filter's intents installed. */
    private void install(String packageName, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // Registers the component before a filter is attached to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void storePagesOpenInTheStoreElseOnTheWeb() {
        bridge.appRate1();
        assertEquals("market://details?id=com.brireto.dogsisapp", started.getNextStartedActivity().getDataString());

        // nothing handles market: here, a browser handles https
        shadowOf(activity.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        install("org.ornek.tarayici", web);
        bridge.appRate2("com.ornek.oyun");
        assertEquals("https://play.google.com/store/apps/details?id=com.ornek.oyun",
                started.getNextStartedActivity().getDataString());
    }

    @Test
    public void newActivityStartsAnInstalledAppElseItsStorePage() {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher entry is what makes com.ornek.oyun count as installed.
        install("com.ornek.oyun", launcher);

        bridge.newActivity("com.ornek.oyun");
        assertEquals("com.ornek.oyun.Main", started.getNextStartedActivity().getComponent().getClassName());

        // No app is installed under this package, so its store page opens instead.
        bridge.newActivity("com.ornek.yok");
        assertEquals("market://details?id=com.ornek.yok", started.getNextStartedActivity().getDataString());
    }

    @Test
    public void linksOpenAndTextIsCopied() {
        bridge.openUrl("https://portal.example/kampanya");
        assertEquals("https://portal.example/kampanya", started.getNextStartedActivity().getDataString());

        bridge.copyText("DOGSIS-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the first item of the primary clip.
        assertEquals("DOGSIS-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
