/*
 * Signs the user in. Two text fields follow the view model's saved credentials until the user
 * edits them, and a button validates them and calls loginWithMobileApi. A forced-update dialog
 * driven by view-model state cannot be dismissed. On first composition an effect starts the
 * version check, then keeps following the saved username and password flows. A successful login
 * saves the typed credentials and passes the server's id, username and role to onLoginSuccess. A
 * failure shows the message under the fields.
 */
package com.Lantaren

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.combine

/**
 * صفحه ورود: نام کاربری و رمز عبور، ورود از طریق API موبایل و دیالوگ به‌روزرسانی اجباری.
 * onLoginSuccess receives userId, username, role in that order.
 */
@Composable
fun LoginScreen(
    viewModel: QrScannerViewModel,
    onLoginSuccess: (String, String, String) -> Unit
) {
    val context = LocalContext.current
    // remember keeps these values across recompositions, but not across a configuration change or
    // the loss of the process.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }

    // Delegated reads of view-model state, so the dialog appears or disappears as soon as the view
    // model changes it.
    val showUpdateDialog by viewModel.showForceUpdateDialog
    val updateMessage by viewModel.updateMessage
    val updateDownloadUrl by viewModel.updateDownloadUrl

    // Fields follow the saved credentials until the user types (a logout's clear then empties them).
    var edited by remember { mutableStateOf(false) }

    // Runs once per visit of the login screen; the version check itself skips if done this week.
    LaunchedEffect(Unit) {
        // The version check is called before collecting, because collect suspends for as long as
        // the flows stay active. Anything placed after it in this block would never run.
        viewModel.checkAppVersion()
        // combine emits only after both flows have produced a value, then on every change of
        // either, as a pair.
        viewModel.savedUsername.combine(viewModel.savedPassword, ::Pair).collect { (savedUser, savedPass) ->
            if (!edited) {
                username = savedUser
                password = savedPass
            }
        }
    }

    // Two gradient stops for the background. The first is reused as the title colour.
    val gradientColors = listOf(Color(0xFF667EEA), Color(0xFF764BA2))

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(brush = Brush.verticalGradient(colors = gradientColors)),
            contentAlignment = Alignment.Center
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(0.88f),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "🏢 ورود به سامانه شهرک‌های صنعتی",
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontFamily = vazir,
                            fontWeight = FontWeight.Bold,
                            color = gradientColors[0]
                        ),
                        textAlign = TextAlign.Center
                    )

                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it; edited = true; loginError = null },
                        modifier = Modifier.fillMaxWidth().testTag("login_username"),
                        label = { Text("نام کاربری", fontFamily = vazir) },
                        singleLine = true,
                        shape = RoundedCornerShape(8.dp),
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline
                        )
                    )

                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; edited = true; loginError = null },
                        modifier = Modifier.fillMaxWidth().testTag("login_password"),
                        label = { Text("رمز عبور", fontFamily = vazir) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        shape = RoundedCornerShape(8.dp),
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline
                        )
                    )

                    loginError?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = vazir),
                            textAlign = TextAlign.Center
                        )
                    }

                    // isBlank treats whitespace as empty, so "  " is refused before any request.
                    // On success the typed username and password, not the server's, are saved,
                    // then user.guardId, user.username and user.role go to onLoginSuccess. Both
                    // callbacks clear isLoading, and the button stays disabled while it is true,
                    // so one login runs at a time.
                    Button(
                        onClick = {
                            if (username.isBlank() || password.isBlank()) {
                                // Refused here; no request is sent.
                                loginError = "لطفاً نام کاربری و رمز عبور را وارد کنید"
                                // Exits only the onClick lambda. The label is named after the
                                // Button call it is passed to.
                                return@Button
                            }
                            isLoading = true
                            loginError = null
                            viewModel.loginWithMobileApi(
                                username,
                                password,
                                onSuccess = { user, _ ->
                                    isLoading = false
                                    viewModel.saveLoginCredentials(username, password)
                                    onLoginSuccess(user.guardId, user.username, user.role)
                                },
                                onError = { message ->
                                    isLoading = false
                                    loginError = message
                                }
                            )
                        },
                        enabled = !isLoading,
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("login_button")
                    ) {
                        // A spinner replaces the label while the request is in flight.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(text = "ورود", fontFamily = vazir)
                        }
                    }
                }
            }
        }

        // Forced update: no dismiss, the only way on is the download link.
        if (showUpdateDialog) {
            // The empty onDismissRequest means back presses and outside taps do nothing. The
            // confirm button opens updateDownloadUrl through ACTION_VIEW, and the dialog stays
            // until showForceUpdateDialog turns false.
            AlertDialog(
                onDismissRequest = {},
                title = { Text("به‌روزرسانی اجباری", fontFamily = vazir) },
                text = { Text(updateMessage, fontFamily = vazir) },
                confirmButton = {
                    Button(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateDownloadUrl)))
                    }) {
                        Text("دریافت نسخه جدید", fontFamily = vazir)
                    }
                }
            )
        }
    }
}
