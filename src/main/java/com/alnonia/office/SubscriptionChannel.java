/*
 * Returns true only for an owner whose store source and billing value both differ from
 * com.android.vending.
 */
package com.alnonia.office;

final class SubscriptionChannel {

    static final String WHATSAPP = "620000000000";
    private SubscriptionChannel() {}

    static boolean contact(boolean owner, String storeSource,
            String billingCountry) {
        return owner && !"com.android.vending".equals(storeSource)
                && !"com.android.vending".equals(billingCountry);
    }
}
