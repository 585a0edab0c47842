/*
 * Which payment methods a merchant accepts: cards, UPI, or both.
 */
package com.payu.gpay.util;

public enum MerchantPaymentType {
    CARDS_UPI_BOTH, UPI_ONLY, CARDS_ONLY
}
