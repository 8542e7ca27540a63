package com.Lantaren

import androidx.navigation.NavHostController

/**
 * Arguments arrive as userId, username, role; positional callers must keep that order.
 */
internal data class LoginSuccessHandler(private val sharedViewModel: QrScannerViewModel, private val navController: NavHostController) : (String, String, String) -> Unit {

    override fun invoke(userId: String, username: String, role: String) {
        // Set username and userRole in shared ViewModel
        sharedViewModel.username.value = username
        sharedViewModel.userRole.value = role

        // Also set guardId and guardName
        sharedViewModel.guardId.value = userId
        // The role home screens display guardName, so it is set before navigating.
        sharedViewModel.guardName.value = username

        // Create User object without password and save credentials locally
        val user = User(username, "", role, userId, username)
        sharedViewModel.saveUserCredentialsLocally(user)

        // Navigate to the appropriate home screen based on role
        navController.navigate(route = "role_based_home", builder = NavigateToRoleHome)
    }
}
