package com.Lantaren

/**
 * Returns its argument unchanged, so 5 maps to 5.
 */
object IdentityIntMapper : Function1<Int, Int> {
    override fun invoke( it: Int): Int {
        return it
    }
}
