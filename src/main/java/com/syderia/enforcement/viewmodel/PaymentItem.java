/*
 * Adapts a payment for the checked-item list, using its formatted text as the heading and its
 * expiry time as the second line.
 */
package com.syderia.enforcement.viewmodel;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.Payment;

/**
 * Represents an item in a PaymentsAdapter.
 */
public class PaymentItem extends CheckedAdapterItem<Payment> {

    public PaymentItem(Payment item) {

        super(item);
    }

    @Override
    public String getDescription() {

        return Constants.formatReferenceCode(getItem().toString());
    }

    @Override
    public String getSubDescription() {

        // Placeholders show No current payment, which is also the fallback text passed to the time
        // helper.
        return getItem().getIsPlaceholder() ? "No current payment" :
                Constants.getLongTimeWithSecsFormatOrDefault(getItem().getExpiresOn(), "No current payment");
    }
}
