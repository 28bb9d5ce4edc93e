package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing's client, which needs the Play Store's billing service of a device. It sells
 * the subscriptions of the store's catalogue (catalogue.tsv beside this file) and answers unpaid: a billing flow
 * ends USER_CANCELED with no purchase, and no purchase or history exists, unless a test's own call to
 * payNextFlow() has set the next flow to be paid. The store's purchases are kept for the process, as the Play
 * Store keeps them for the device. Its answers come later on the main thread, as the service's do.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    /** The billing flows launched, for a test to read. */
    public static final List<BillingFlowParams> launchedFlows = new ArrayList<>();
    private static boolean payNextFlow = false;

    /** A test's own call: the user pays in the next billing flow. */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    /** A test's own call: a store with no purchases, no flows and no payment set. */
    public static void resetStore() {
        purchases.clear();
        launchedFlows.clear();
        payNextFlow = false;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainThread.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] product = line.split("\t");
                if (!line.startsWith("#") && params.productIds.contains(product[0])) {
                    found.add(new ProductDetails(product[0], product[1], product[2]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mainThread.post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launchedFlows.add(params);
        if (!payNextFlow) {
            mainThread.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }
        payNextFlow = false;
        Random random = new Random();
        Purchase purchase = new Purchase(params.getProductId(),
                String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000), random.nextInt(10000),
                        random.nextInt(10000), random.nextInt(100000)),
                UUID.randomUUID().toString());
        purchases.add(purchase);
        mainThread.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                Collections.singletonList(purchase)));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> found = new ArrayList<>(purchases);
        mainThread.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> found = new ArrayList<>(purchases);
        mainThread.post(() -> historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                responseCode = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(responseCode);
        mainThread.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(result));
    }
}
