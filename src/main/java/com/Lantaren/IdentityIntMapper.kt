/*
 * Returns each integer unchanged, as a function object of type (Int) -> Int.
 */
package com.Lantaren

object IdentityIntMapper : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return value
    }
}
