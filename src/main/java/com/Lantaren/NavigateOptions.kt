package com.Lantaren

import androidx.navigation.NavOptionsBuilder

// Navigation options that pop the "navigation" destination off the back stack, inclusive
internal object NavigateOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo("navigation") {
            // Inclusive also removes the "navigation" destination itself, so Back cannot return to
            // it.
            inclusive = true
        }
    }
}
