/*
 * Names three merchant payment types, stored in GPaySession's paymentTypeForMerchant.
 */
package com.payu.gpay.util;

public enum MerchantPaymentType {
    CARDS_UPI_BOTH,
    UPI_ONLY,
    CARDS_ONLY
}
