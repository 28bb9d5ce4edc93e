package com.android.billingclient.api;

/** Stand-in for Play Billing's purchase (see BillingClient); its history record is the purchase itself. */
public class Purchase extends PurchaseHistoryRecord {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String orderId;
    boolean acknowledged = false;

    Purchase(String productId, String orderId, String purchaseToken) {
        super(productId, purchaseToken);
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
