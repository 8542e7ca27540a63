/*
 * Marks a popUpTo as inclusive, so the target route itself is removed too.
 */
package com.Lantaren

import androidx.navigation.PopUpToBuilder

internal data object PopUpToInclusive : (PopUpToBuilder) -> Unit {

    override fun invoke(
        builder: PopUpToBuilder,
    ) {
        builder.inclusive = true
    }
}
