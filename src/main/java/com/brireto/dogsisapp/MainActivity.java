/*
 * Hosts a portrait WebView that first shows a bundled start page. Once a Firebase messaging token
 * arrives, it posts device and locale data to the portal login endpoint and starts a 5-second
 * status timer. Google Play subscription billing is bridged into the page: product prices are
 * pushed in through a JavaScript call, and purchases are stored in default SharedPreferences as
 * numbered slots 1..lastPayId keyed by purchase token. LocalSave adds slots and WebSave sends
 * unconfirmed ones to the portal through JsonTask. The timer asks the portal about each
 * unconfirmed slot and marks it confirmed when the reply echoes its token. The shared field
 * lastRequestProcess must be set right before each JsonTask is created, because the task copies it
 * in its constructor.
 */
package com.brireto.dogsisapp;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ImmutableList;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Single activity owning the WebView, the billing client and the purchase slots; every handler
 * here is created on the main thread, so posted work, JsonTask results and billing price updates
 * all touch the WebView from that thread.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The only WebView; every page-bound JavaScript call (prices, payment completion, notification
     * action) is issued through it, so it must be assigned in onCreate before billing or token
     * callbacks run.
     */
    WebView browser1;

    private BillingClient myBillingClient;

    /**
     * Holds the purchase slots as keys pay_state_N, pay_consume_N, pay_m_id_N, pay_m_aid_N,
     * pay_sku_N, pay_orderid_N and pay_token_N, plus the counter lastPayId, for N from 1 up.
     */
    SharedPreferences mySharedPreferences;
    /**
     * One editor reused for every write; each write is followed by commit, so values are on disk
     * before the next read.
     */
    SharedPreferences.Editor mySharedPreferenceEditor;

    /**
     * Stays null until the token request succeeds; StartBrowser1 is only called after it is set.
     */
    private String firebaseId = null;
    private String androidId = null;
    /**
     * Read once in onCreate from the portal_url preference, falling back to a built-in default;
     * every endpoint below is built by appending a path to it.
     */
    private String portalUrl;

    public  final Handler myHandler = new Handler();

    /**
     * Formatted prices for the six subscription products, empty until product details arrive; they
     * are passed to the page in the fixed order w1, w2, w3, m1, m2, m3.
     */
    String com_brireto_w1 = "";
    String com_brireto_w2 = "";
    String com_brireto_w3 = "";
    String com_brireto_m1 = "";
    String com_brireto_m2 = "";
    String com_brireto_m3 = "";

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        mySharedPreferenceEditor = mySharedPreferences.edit();
        portalUrl = mySharedPreferences.getString("portal_url", "https://portal.example");

        browser1 = findViewById(R.id.browser1);
        // The bridge object is registered before the first loadUrl so that the very first page can
        // already call it under the name mobilapp.
        browser1.addJavascriptInterface(new WebInterface(this), "mobilapp");
        WebSettings webSettings = browser1.getSettings();
        webSettings.setJavaScriptEnabled(true);
        browser1.getSettings().setBuiltInZoomControls(true);
        browser1.getSettings().setDisplayZoomControls(false);
        browser1.getSettings().setSupportZoom(false);
        browser1.getSettings().setUseWideViewPort(true);
        browser1.getSettings().setLoadWithOverviewMode(true);
        browser1.setInitialScale(63);
        browser1.setWebChromeClient(new WebChromeClient());
        browser1.setWebViewClient(new MHTWebViewClient());

        // Lets the portal pages opened in this WebView keep third-party cookies, which
        // onPageFinished later flushes to storage.
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser1,true);

        // The bundled page stays on screen until StartBrowser1 replaces it with the portal login
        // post.
        browser1.loadUrl("file:///android_asset/www/index.html");

        // Billing setup runs independently of the token fetch; prices reach the page whenever
        // product details return.
        this.SetupBillingClient();

        // Read here, before GetFirebaseId's first 200 ms delay ends, so androidId is already set
        // when StartBrowser1 encodes it and when LocalSave stores it.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        this.GetFirebaseId();
    }

    /**
     * Waits 200 ms, then asks for the messaging token. On failure it calls itself again, so
     * attempts repeat every 200 ms with no limit. On success it stores the token, posts the portal
     * login and starts the payment status timer with zero delay; the timer therefore never runs
     * before a token exists.
     */
    public void GetFirebaseId() {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        GetFirebaseId();
                                        return;
                                    }
                                    firebaseId = task.getResult();
                                    StartBrowser1();

                                    timer1Handler.postDelayed(timer1Runnable, 0);
                                }
                            });
                }
            }, 200);
        }
        catch (Exception e){
            // If scheduling itself throws, the retry starts at once instead of after a failed
            // token task.
            this.GetFirebaseId();
        }
    }

    /**
     * Builds a URL-encoded form body and posts it to the login path. The minute offset uses the
     * zone's raw offset, which leaves out daylight saving: UTC+3 gives 10,800,000 ms, so 180, and
     * UTC-5 gives -18,000,000 ms, so -300. The ver field is a fixed constant. If any encoding
     * throws, the empty body is posted.
     */
    public void StartBrowser1() {
        GregorianCalendar gc = new GregorianCalendar();
        int offset = gc.getTimeZone().getRawOffset();
        long offsetMinutes = TimeUnit.MINUTES.convert(offset, TimeUnit.MILLISECONDS);

        String postData = "";

        try {
            postData =
                "firebase_id=" + URLEncoder.encode(this.firebaseId, "UTF-8") +
                "&android_id=" + URLEncoder.encode(this.androidId, "UTF-8") +
                "&dil=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8") +
                "&ulke=" + URLEncoder.encode(Locale.getDefault().getCountry(), "UTF-8") +
                "&dakika_farki=" + URLEncoder.encode("" + offsetMinutes, "UTF-8") +
                "&ver=" + URLEncoder.encode("30", "UTF-8");
        }
        catch (Exception e){ }

        // Every value was URL-encoded above, so the body is plain ASCII and the default charset in
        // getBytes gives the same bytes.
        browser1.postUrl(portalUrl + "/oturum/Android_Girisi", postData.getBytes());
    }

    /**
     * Created on the main thread, so timer1Runnable always runs there.
     */
    Handler timer1Handler   = new Handler();
    /**
     * Each run scans slots 1..lastPayId and sends a check_pay request for every slot whose
     * pay_state is still false. Slots without that key default to true and are skipped. An
     * exception ends the scan, but the reschedule below still happens, so the check repeats every
     * 5000 ms for as long as the handler keeps it.
     */
    Runnable timer1Runnable = new Runnable() {
        @Override
        public void run() {
            int allSavedId = mySharedPreferences.getInt("lastPayId", 0);

            for(int i = 1; i <= allSavedId; i++) {
                try {
                    boolean pay_state = mySharedPreferences.getBoolean("pay_state_" + i, true);
                    if(!pay_state) {
                        String[] allParams = {
                            portalUrl + "/androidapi/check_pay?token=" + mySharedPreferences.getString("pay_token_" + i, "-")
                        };

                        // Must be set before the JsonTask is constructed, because the task
                        // captures this tag in a field initializer.
                        lastRequestProcess = "check_pay";
                        new JsonTask().execute(allParams);
                    }
                }
                catch (Exception ignored){
                    break;
                }
            }

            timer1Handler.postDelayed(this, 5000);
        }
    };

    /**
     * Debounce stamp measured with elapsedRealtime, which does not jump when the wall clock
     * changes.
     */
    private long lastBuyClickTime = 0;

    /**
     * Ignores calls within 3000 ms of the previous one. For example, with a call at 10,000 ms, a
     * call at 12,500 is dropped and one at 13,100 proceeds. The stamp is updated before the
     * search, so a call whose plan_id matches nothing, or that comes before details load, still
     * starts the wait. On a match, the first subscription offer's token is used and m_aid is
     * attached as the account identifier.
     */
    public void BuyPremium(String m_aid, String plan_id) {
        if (SystemClock.elapsedRealtime() - lastBuyClickTime < 3000){
            return;
        }
        lastBuyClickTime = SystemClock.elapsedRealtime();

        int i;
        for(i = 0; i < productDetailsList.size(); i++) {
            if(plan_id.equals(productDetailsList.get(i).getProductId())) {
                ImmutableList productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetailsList.get(i))
                                        .setOfferToken(productDetailsList.get(i).getSubscriptionOfferDetails().get(0).getOfferToken())
                                        .build()
                        );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                              .setProductDetailsParamsList(productDetailsParamsList)
                                                              .setObfuscatedAccountId(m_aid)
                                                              .build();

                // The outcome is not returned here; it arrives later in purchasesUpdatedListener.
                myBillingClient.launchBillingFlow(this, billingFlowParams);
                break;
            }
        }
    }

    /**
     * The update listener has to be given to the builder, because purchases from launchBillingFlow
     * are reported only through it. Once setup returns OK, product details are requested and owned
     * subscriptions are queried, and the first owned purchase is saved with a marker order id. A
     * disconnect is only logged by the empty override; nothing reconnects.
     */
    private void SetupBillingClient() {
        myBillingClient = BillingClient.newBuilder(this)
                                            .setListener(purchasesUpdatedListener)
                                            .enablePendingPurchases()
                                            .build();

        myBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    GetAvailableProducts();

                    myBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (billingResult1, purchasesList) -> {
                                if(billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // Only the first purchase and its first product id are
                                    // recorded; LocalSave skips it if its token is already stored.
                                    if(purchasesList.size() > 0) {
                                        LocalSave(
                                            purchasesList.get(0).getSkus().get(0),
                                            "GPA.RESTORE-OLD-PAYMENTS",
                                            purchasesList.get(0).getPurchaseToken()
                                        );
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() { }
        });
    }

    /**
     * Cleared in each details callback and refilled 2 s later on the main thread; BuyPremium finds
     * no match during that gap.
     */
    private List<ProductDetails> productDetailsList = new ArrayList<>();
    /**
     * Created at field initialization on the main thread, so the posted price update runs on the
     * UI thread where the WebView must be used.
     */
    Handler handler = new Handler();
    /**
     * Requests details for six fixed subscription ids, then fills productDetailsList and the six
     * price fields and calls the page's fiyat_ayarla with the prices in the fixed w1..m3 order.
     */
    private void GetAvailableProducts() {
        ImmutableList productList = ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("com.brireto.w1")
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("com.brireto.w2")
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("com.brireto.w3")
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("com.brireto.m1")
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("com.brireto.m2")
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("com.brireto.m3")
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()
                                        );

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                                                                    .setProductList(productList)
                                                                    .build();

        myBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult2, productDetailsList2) -> {
                    productDetailsList.clear();

                    // The refill and the page call are delayed 2000 ms and moved to the
                    // main-thread handler; the list was already emptied, so stale entries never
                    // mix with new ones.
                    handler.postDelayed(() -> {
                        productDetailsList.addAll(productDetailsList2);

                        for (ProductDetails productDetail: productDetailsList2){
                            // Takes the price of the first pricing phase of the first offer; a
                            // product with several offers or phases shows only that one.
                            String formattedPrice =
                                productDetail.getSubscriptionOfferDetails()
                                    .get(0)
                                    .getPricingPhases()
                                    .getPricingPhaseList()
                                    .get(0)
                                    .getFormattedPrice();

                            // Each returned id updates exactly one price field; a field whose
                            // product is missing from the reply keeps its earlier value, initially
                            // empty.
                            if(productDetail.getProductId().equals("com.brireto.w1")){
                                com_brireto_w1 = formattedPrice;
                            }
                            else if(productDetail.getProductId().equals("com.brireto.w2")){
                                com_brireto_w2 = formattedPrice;
                            }
                            else if(productDetail.getProductId().equals("com.brireto.w3")){
                                com_brireto_w3 = formattedPrice;
                            }
                            else if(productDetail.getProductId().equals("com.brireto.m1")){
                                com_brireto_m1 = formattedPrice;
                            }
                            else if(productDetail.getProductId().equals("com.brireto.m2")){
                                com_brireto_m2 = formattedPrice;
                            }
                            else if(productDetail.getProductId().equals("com.brireto.m3")){
                                com_brireto_m3 = formattedPrice;
                            }
                        }

                        // ara büyük küçük harfler uyumlu olmalı
                        browser1.loadUrl("javascript:fiyat_ayarla('" +
                            com_brireto_w1 + "', '" +
                            com_brireto_w2 + "', '" +
                            com_brireto_w3 + "', '" +
                            com_brireto_m1 + "', '" +
                            com_brireto_m2 + "', '" +
                            com_brireto_m3 + "')"
                        );
                    }, 2000);
                });
    }

    /**
     * Handles only OK results that carry a list; cancelled or failed flows and a null list fall
     * through without action.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
                    for(Purchase purchase:purchases) {
                        HandlePurchase(purchase);
                    }
            }
        }
    };

    /**
     * Acts only on PURCHASED, so pending purchases are left alone. It first saves the purchase to
     * a slot (which also starts WebSave) and then acknowledges it if needed. When the
     * acknowledgement succeeds, every slot whose token matches has pay_consume set to true.
     */
    private void HandlePurchase(Purchase purchase) {
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)  {
            LocalSave(purchase.getSkus().get(0), purchase.getOrderId(), purchase.getPurchaseToken());

            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        int allSavedId = mySharedPreferences.getInt("lastPayId", 0);

                        for(int i = 1; i <= allSavedId; i++) {
                            if (mySharedPreferences.getString("pay_token_" + i, "-").equals(purchase.getPurchaseToken())) {
                                mySharedPreferenceEditor.putBoolean("pay_consume_" + i, true);
                                mySharedPreferenceEditor.commit();
                            }
                        }
                    }
                }
            };

            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Already acknowledged purchases, such as repeated updates, are saved but not
                // acknowledged again.
                if(!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    myBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            }
        }
    }

    /**
     * With the flag true, first resends every unconfirmed slot. Then, whatever the flag, it
     * queries the subscription purchase history and saves each record with the marker order id;
     * LocalSave skips tokens already stored.
     */
    public void RestoreOldPayments(boolean only_web_save) {
        if(only_web_save) {
            try {
                this.WebSave();
            } catch (Exception ignored) {
            }
        }

        try {
            myBillingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(
                        @NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        // Each record goes through LocalSave, so each one also schedules its own
                        // WebSave.
                        for (PurchaseHistoryRecord purchaseHistoryRecordItem : purchaseHistoryRecordList) {
                            LocalSave(purchaseHistoryRecordItem.getSkus().get(0),
                                "GPA.RESTORE-OLD-PAYMENTS",
                                purchaseHistoryRecordItem.getPurchaseToken()
                            );
                        }
                    }
                });
        } catch (Exception ignored){ }
    }

    /**
     * Tries slot lastPayId + 1 and scans slots 1..that number for the token. Only an unseen token
     * gets a new slot, written with pay_state false so it is sent and checked until the portal
     * confirms it; lastPayId advances and commit is synchronous. For example, lastPayId 2 and a
     * new token fill slot 3 and set lastPayId to 3, while the same token later matches slot 3 and
     * nothing is written. WebSave runs in both cases.
     */
    protected void LocalSave(final String productId, String orderId, String purchaseToken) {
        int lastPayId = 1 + mySharedPreferences.getInt("lastPayId", 0);
        int i, bos_yuva = 0;
        for(i = 1; i <= lastPayId; i++) {
            if (mySharedPreferences.getString("pay_token_" + i, "-").equals(purchaseToken))
                bos_yuva = 1;
        }

        if(bos_yuva == 0) {
            mySharedPreferenceEditor.putBoolean("pay_state_" + lastPayId, false);      //WebSave yapildi mi
            mySharedPreferenceEditor.putBoolean("pay_consume_" + lastPayId, true);     //Consume yapildi mi

            mySharedPreferenceEditor.putString("pay_m_id_" + lastPayId, Locale.getDefault().getCountry());
            mySharedPreferenceEditor.putString("pay_m_aid_" + lastPayId, androidId);
            mySharedPreferenceEditor.putString("pay_sku_" + lastPayId, productId);         //com.brireto.m1
            mySharedPreferenceEditor.putString("pay_orderid_" + lastPayId, orderId);
            mySharedPreferenceEditor.putString("pay_token_" + lastPayId, purchaseToken);

            mySharedPreferenceEditor.putInt("lastPayId", lastPayId);

            mySharedPreferenceEditor.commit();
        }

        this.WebSave();
    }

    /**
     * After 100 ms on the main thread, sends a GPAY_v1_2 request for every slot whose pay_state is
     * false. Nothing here sets pay_state, so the same slot is sent on every call until a check_pay
     * reply confirms it. Replies are handled under the LocalSave tag.
     */
    protected void WebSave() { //and send
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int i;
                int allSavedId = mySharedPreferences.getInt("lastPayId", 0);
                for(i = 1; i <= allSavedId; i++)
                {
                    try {
                        boolean pay_state = mySharedPreferences.getBoolean("pay_state_"+i ,true);

                        if(!pay_state) {
                            String[] allParams = {
                                portalUrl + "/androidapi/GPAY_v1_2?" +
                                    "k_ulke=" + Locale.getDefault().getCountry() +
                                    "&android_id=" + androidId +
                                    "&sku=" + mySharedPreferences.getString("pay_sku_" + i, "-") +
                                    "&order_id=" + mySharedPreferences.getString("pay_orderid_" + i, "-") +
                                    "&token=" + mySharedPreferences.getString("pay_token_" + i, "-")
                            };

                            lastRequestProcess = "LocalSave";
                            new JsonTask().execute(allParams);
                        }
                    }
                    catch (Exception ignored){
                        break;
                    }
                }
            }
        }, 100);
    }

    /**
     * Tag for the next JsonTask; set right before each construction and never read again by a task
     * already created.
     */
    String lastRequestProcess = "";
    /**
     * The value "--" means the notification action has not yet been sent to the page; the first
     * page load replaces it, so bildirim_islem is called only once per activity instance.
     */
    private String getNotificationProcess = "--";
    /**
     * Runs a GET for params[0] off the main thread and gives back the body, or null on a malformed
     * URL or I/O error. onPostExecute then acts on the reply, on the main thread, according to the
     * tag it captured.
     */
    private class JsonTask extends AsyncTask<String, String, String> {
        private final String process = lastRequestProcess;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("WrongThread")
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                // Each line is stored with a trailing newline, which is why replies go through
                // ClearText before comparison.
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                return buffer.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after the return above too, so the connection and reader are closed on
                // success as well as on error.
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // request failed, nothing to process
            if (result == null) {
                return;
            }

            // A payment report reply other than 0 (after removing line breaks) makes the page run
            // odeme_tamamlandi.
            if (process == "LocalSave") {
                if(!ClearText(result).equals("0")) {
                    browser1.loadUrl("javascript:odeme_tamamlandi()");
                }
            }
            else if (process == "check_pay") {
                // The check reply is expected to be a token. Every slot holding that token gets
                // pay_state true, which removes it from both the timer checks and WebSave sends.
                // For example, the reply abc followed by a newline becomes abc and confirms the
                // slot whose token is abc.
                if(!ClearText(result).equals("0")) {
                    int allSavedId = mySharedPreferences.getInt("lastPayId", 0);
                    for (int i = 1; i <= allSavedId; i++) {
                        if (mySharedPreferences.getString("pay_token_" + i, "-").equals(ClearText(result))) {
                            mySharedPreferenceEditor.putBoolean("pay_state_" + i, true);
                            mySharedPreferenceEditor.commit();
                        }
                    }
                }
            }
        }
    }
    /**
     * Removes every LF and CR anywhere in the text, not only at the end.
     */
    protected String ClearText(String s) {
        return s.replace("\n", "").replace("\r", "");
    }

    private class MHTWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns true for any URL containing this path, so the WebView does not navigate
            // there; all other URLs load normally.
            return url.indexOf("oturum/cikis_yap")!=-1;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
        }

        /**
         * On the first finished page it reads the islem extra from the launch intent; a missing
         * extras bundle throws and, like a null or empty value, yields "-". It then passes the
         * value to bildirim_islem. Cookies are flushed after every page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(getNotificationProcess == "--") {
                getNotificationProcess = "-";

                try
                {
                    getNotificationProcess = getIntent().getExtras().getString("islem");
                    if(getNotificationProcess == null || getNotificationProcess.length() < 1) {
                        getNotificationProcess = "-";
                    }
                }
                catch (Exception e)
                {
                    getNotificationProcess = "-";
                }

                // escape the intent value before placing it inside a JS string literal
                String escapedProcess = getNotificationProcess.replace("\\", "\\\\").replace("'", "\\'");
                browser1.loadUrl("javascript:bildirim_islem('" + escapedProcess + "')");
            }

            // Pushes in-memory cookies to persistent storage so the portal session survives a
            // process restart.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            browser1.loadUrl("file:///android_asset/www/index.html");
        }
    }
}
