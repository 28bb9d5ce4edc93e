/*
 * Bridge object whose @JavascriptInterface methods can be called from page script in a WebView,
 * letting the page open store pages, urls and other apps, copy text and drive MainActivity.
 * JavaScript calls arrive on a background thread, so the methods that touch MainActivity post
 * Runnables to its myHandler instead of calling it directly. Those methods cast myContext to
 * MainActivity, so the object must be built with that activity as its context.
 */
package com.brireto.dogsisapp;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class WebInterface {
    Context myContext;
    WebInterface(Context myc){
        myContext = myc;
    }

    @JavascriptInterface
    public void appRate1() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + myContext.getApplicationContext().getPackageName()));
        // If no app handles the market: scheme, fall back to the web store page; a failure there
        // is ignored.
        if (!rateActivity(intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + myContext.getApplicationContext().getPackageName()));
            rateActivity(intent);
        }
    }

    @JavascriptInterface
    public void appRate2(String pack) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Same two-step fallback as appRate1, but for a package name supplied by the page.
        intent.setData(Uri.parse("market://details?id=" + pack));
        if (!rateActivity(intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pack));
            rateActivity(intent);
        }

    }

    /**
     * Returns false only when no activity resolves the intent; any other exception reaches the
     * caller.
     */
    private boolean rateActivity(Intent intent) {
        try {
            myContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public void openUrl(String url) {
        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        // The result is ignored, so a url that no app can open does nothing.
        rateActivity(myIntent);
    }

    @JavascriptInterface
    public void newActivity(final String uri) {
        // Returns null when the package is not installed or has no launcher activity.
        Intent intent = myContext.getPackageManager().getLaunchIntentForPackage(uri);

        //Uygulama yüklü ise aç, değil ise market sayfasını aç
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myContext.startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + uri));

            // If no app handles the market: link, nothing opens; unlike appRate1 there is no web
            // fallback.
            rateActivity(intent);
        }
    }

    @JavascriptInterface
    public void closeApp(){
        ((MainActivity)myContext).myHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)myContext).finish();
                // Runs on the activity's handler after finish, so the whole process stops, not
                // just the activity.
                System.exit(0);
            }
        });

    }

    @JavascriptInterface
    public void openBrowser(){
        ((MainActivity)myContext).myHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)myContext).StartBrowser1();
            }
        });

    }

    @JavascriptInterface
    public void copyText(String txt){
        ClipboardManager cm = (ClipboardManager) myContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current clipboard content with txt as plain text labelled "Copied Text".
        ClipData clip = ClipData.newPlainText("Copied Text", txt);
        cm.setPrimaryClip(clip);

    }

    /**
     * user_id and urun_id are passed unchanged to MainActivity.BuyPremium on the handler's thread.
     */
    @JavascriptInterface
    public void BuyPremium(String user_id, String urun_id){
        ((MainActivity)myContext).myHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)myContext).BuyPremium(user_id,urun_id);
            }
        });

    }

    /**
     * Always passes true to RestoreOldPayments.
     */
    @JavascriptInterface
    public void RestoreOldPayments(){
        ((MainActivity)myContext).myHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)myContext).RestoreOldPayments(true);
            }
        });

    }




}
