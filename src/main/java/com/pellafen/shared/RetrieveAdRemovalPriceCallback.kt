/*
 * A one-argument callback that stores the received price string in AdsActivity.adRemovalPrice.
 */
package com.pellafen.shared

internal object RetrieveAdRemovalPriceCallback : (String) -> Unit {
    override fun invoke(price: String) {
        AdsActivity.adRemovalPrice = price
    }
}
