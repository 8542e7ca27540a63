/*
 * Writes one fixed status value into shared delivery-status state when invoked as a callback.
 */
package com.Lantaren

import androidx.compose.runtime.MutableState

class SetDeliveryStatus(
    private val deliveryStatus: MutableState<String>,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        deliveryStatus.value = value
    }
}
