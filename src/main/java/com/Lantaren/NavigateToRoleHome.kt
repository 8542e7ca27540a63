/*
 * Pops the back stack through the login route, inclusive, so Back cannot return to login.
 */
package com.Lantaren

import androidx.navigation.NavOptionsBuilder

internal data object NavigateToRoleHome : (NavOptionsBuilder) -> Unit {

    override fun invoke(
        options: NavOptionsBuilder,
    ) {
        options.popUpTo(route = "login", popUpToBuilder = PopUpToInclusive)
    }
}
