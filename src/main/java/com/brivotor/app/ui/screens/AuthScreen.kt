/*
 * Draws the whole sign-in flow from an AppUiState and forwards every button press to AppViewModel.
 * The view is picked first by state.authStage (boot splash, login code check, registration code
 * check, or the form card) and only then by a local mode integer that switches between login,
 * register and forgot-password forms. Typed text lives in remembered local variables and reaches
 * the view model only when a button is pressed. The view model's state then decides the next
 * stage, the busy labels, and which code fields appear.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import com.brivotor.app.R
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorSegmentChip
import com.brivotor.app.ui.theme.brivotorFieldColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel
import com.brivotor.app.viewmodel.AuthStage

// ---------------------------------------------------------------------------
// AuthScreen — public login / register + email OTP + 2FA TOTP
// ---------------------------------------------------------------------------
@Composable
fun AuthScreen(state: AppUiState, vm: AppViewModel) {
    // 0=login, 1=register, 2=forgot password
    var mode by remember { mutableIntStateOf(0) }

    // OTP / 2FA fields
    var emailOtp    by remember { mutableStateOf("") }
    // Holds the authenticator code. Like every field here it lives in remember, so it is lost when
    // AuthScreen leaves the composition or the activity is recreated.
    var totpCode    by remember { mutableStateOf("") }
    // Kept apart from emailOtp so the registration check never reuses digits typed for the login
    // check. It holds up to 8 characters, uppercased.
    var registerOtp by remember { mutableStateOf("") }

    // Forgot-password fields
    var forgotId          by remember { mutableStateOf("") }
    // Filled only with digits, at most 6. The reset callback clears it together with
    // forgotNewPassword.
    var forgotCode        by remember { mutableStateOf("") }
    // Cleared by the reset callback. forgotId is not cleared there, so the identifier stays filled
    // if the user comes back to forgot-password.
    var forgotNewPassword by remember { mutableStateOf("") }

    // Login/register fields
    var loginId      by remember { mutableStateOf("") }
    // Shared by the login and register forms, so a password typed on one tab is already filled in
    // when the user switches to the other.
    var password     by remember { mutableStateOf("") }
    // One toggle serves both password fields, so revealing the password on one tab also reveals it
    // on the other.
    var showPassword by remember { mutableStateOf(false) }
    // The register fields are stored raw. Only the birth-date fields below are filtered as they
    // are typed.
    var regUsername  by remember { mutableStateOf("") }
    var regDisplayName by remember { mutableStateOf("") }
    var regEmail     by remember { mutableStateOf("") }
    // The day, month and year fields hold digits only, cut to 2, 2 and 4 characters by their
    // onValueChange handlers.
    var regBirthDay   by remember { mutableStateOf("") }
    var regBirthMonth by remember { mutableStateOf("") }
    var regBirthYear  by remember { mutableStateOf("") }

    // With an invite code, go straight to the register tab
    LaunchedEffect(state.pendingPricoinRefCode) {
        // Runs on first composition and whenever pendingPricoinRefCode changes. It moves only from
        // the login tab to register, so forgot-password (mode 2) is left alone, a blank code does
        // nothing, and it never switches back.
        if (state.pendingPricoinRefCode.isNotBlank() && mode == 0) mode = 1
    }

    // systemBarsPadding and imePadding keep the centred content clear of the system bars and push
    // it above the on-screen keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BrivotorColors.bgApp)
            .systemBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // --- Startup loading (BOOTING) ---
        if (state.authStage == AuthStage.BOOTING) {
            // Splash shown only while the stage is BOOTING. It has no inputs and no buttons.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Same drawable as the card logo below, drawn larger at 68dp.
                Image(
                    painter = painterResource(R.drawable.brivotor_logo),
                    contentDescription = "BrivoTor",
                    modifier = Modifier
                        .size(68.dp)
                        .clip(RoundedCornerShape(16.dp)),
                )
                // Same styling as the title inside the card, so the switch from splash to card
                // keeps the same wordmark.
                Text(
                    "BRIVOTOR",
                    color = Color.White,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.5.sp,
                )
                // Indeterminate spinner. It stays until authStage leaves BOOTING.
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
            // Ends the Box content lambda early so the card below is not composed during BOOTING.
            // Without it the splash and the card would be drawn on top of each other.
            return@Box
        }

        // --- Login / register card ---
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            shape    = RoundedCornerShape(18.dp),
            color    = BrivotorColors.bgApp,
            border   = BorderStroke(1.dp, BrivotorColors.border),
        ) {
            // The Surface around this Column carries verticalScroll, so the long register form can
            // still be reached when imePadding shrinks the space above the keyboard.
            Column(
                modifier = Modifier
                    .padding(24.dp),
                horizontalAlignment   = Alignment.CenterHorizontally,
                verticalArrangement   = Arrangement.spacedBy(15.dp),
            ) {
                // Logo
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(BrivotorColors.bgApp)
                        .border(1.dp, BrivotorColors.border, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A 36dp image inside the 54dp bordered box leaves (54 - 36) / 2 = 9dp of
                    // margin on each side.
                    Image(
                        painter = painterResource(R.drawable.brivotor_logo),
                        contentDescription = "BrivoTor",
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(9.dp)),
                    )
                }
                // Groups the title and subtitle with 4dp spacing instead of the card's 15dp.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        "BRIVOTOR",
                        color = Color.White,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.5.sp,
                    )
                    // The subtitle is chosen by stage first. mode is checked only for the
                    // remaining stages, so mode 2 shows the reset title only while no verification
                    // stage is active.
                    Text(
                        text = when (state.authStage) {
                            // Shown for the second login step, whichever code fields it asks for.
                            AuthStage.VERIFY_LOGIN_OTP    -> "Giriş Güvenlik Doğrulaması"
                            AuthStage.VERIFY_REGISTER_OTP -> "E-posta Hesap Doğrulaması"
                            else -> if (mode == 2) "Şifre Sıfırlama" else "Devam etmek için giriş yapın veya kayıt olun"
                        },
                        color     = BrivotorColors.textSecondary,
                        fontSize  = 12.5.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // Both verification stages replace the forms entirely. Every other stage reaches
                // here only after BOOTING has already returned, and falls into the else branch
                // with the tabs.
                when (state.authStage) {

                    // -----------------------------------------------------------------
                    // Email OTP + 2FA TOTP verification screen
                    // -----------------------------------------------------------------
                    AuthStage.VERIFY_LOGIN_OTP -> {
                        // requireEmailCode chooses between the email code field and a line telling
                        // the user to open their authenticator app.
                        if (state.requireEmailCode) {
                            // Skipped when the masked address is blank, so no sentence starts with
                            // an empty address.
                            if (state.pendingMaskedEmail.isNotBlank()) {
                                // Builds the prompt from the masked address supplied by the view
                                // model.
                                Text(
                                    "${state.pendingMaskedEmail} adresine gönderilen 6 haneli kodu girin.",
                                    color     = BrivotorColors.textSecondary,
                                    fontSize  = 12.5.sp,
                                    textAlign = TextAlign.Center,
                                )
                            }
                            // The length check runs on the raw input before non-digits are
                            // removed. For example, "12a45" (5 characters) is stored as "1245",
                            // while a 7-character paste such as "123-456" is dropped whole and the
                            // field keeps its previous value.
                            OutlinedTextField(
                                value           = emailOtp,
                                onValueChange   = { if (it.length <= 6) emailOtp = it.filter { c -> c.isDigit() } },
                                modifier        = Modifier.fillMaxWidth(),
                                textStyle       = LocalTextStyle.current.copy(
                                    fontFamily     = FontFamily.Monospace,
                                    fontSize       = 20.sp,
                                    letterSpacing  = 4.sp,
                                    textAlign      = TextAlign.Center,
                                ),
                                label           = { Text("E-posta Kodu") },
                                shape           = RoundedCornerShape(12.dp),
                                colors          = brivotorFieldColors(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                                singleLine      = true,
                            )
                        } else {
                            // Appears only when no email code is asked for.
                            Text(
                                "Hesabınıza giriş yapmak için Authenticator (2FA) uygulamanızdaki 6 haneli kodu girin.",
                                color     = BrivotorColors.textSecondary,
                                fontSize  = 12.5.sp,
                                textAlign = TextAlign.Center,
                            )
                        }

                        // Independent of requireEmailCode, so the email field and the 2FA field
                        // can both appear at once.
                        if (state.requireTotpCode) {
                            // Same input rule as the email field: raw length at most 6, digits
                            // kept.
                            OutlinedTextField(
                                value           = totpCode,
                                onValueChange   = { if (it.length <= 6) totpCode = it.filter { c -> c.isDigit() } },
                                modifier        = Modifier.fillMaxWidth(),
                                textStyle       = LocalTextStyle.current.copy(
                                    fontFamily     = FontFamily.Monospace,
                                    fontSize       = 20.sp,
                                    letterSpacing  = 4.sp,
                                    textAlign      = TextAlign.Center,
                                ),
                                label           = { Text("2FA Kodu") },
                                shape           = RoundedCornerShape(12.dp),
                                colors          = brivotorFieldColors(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                                singleLine      = true,
                            )
                        }

                        // Each code counts only when its flag is set. For example, with both flags
                        // true, emailOtp "123456" and totpCode "12345" the button stays disabled
                        // until the sixth 2FA digit. With only requireEmailCode true, an empty
                        // totpCode does not block.
                        val canVerify = !state.isBusy &&
                            (!state.requireEmailCode || emailOtp.length == 6) &&
                            (!state.requireTotpCode  || totpCode.length == 6)

                        // Both strings are passed even when a code is not required. An unused one
                        // is empty, or whatever was typed earlier.
                        BrivotorButton(
                            text     = if (state.isBusy) "Doğrulanıyor..." else "Doğrula ve Giriş Yap",
                            onClick  = { vm.verifyLoginOtp(emailOtp, totpCode) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled  = canVerify,
                            height   = 48.dp,
                        )
                        // Places the back button and, if present, the resend button at opposite
                        // ends of the row.
                        Row(
                            modifier              = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment     = Alignment.Top,
                        ) {
                            // Only the view model is told. The local code fields are not cleared,
                            // so while AuthScreen stays composed a later return to this stage
                            // shows the earlier digits.
                            TextButton(onClick = { vm.backToAuthHome() }) { Text("Geri") }
                            // Resend is offered only when an email code is required. There is no
                            // resend for the 2FA code.
                            if (state.requireEmailCode) {
                                // Asks the view model to send the login email code again. emailOtp
                                // is not cleared.
                                TextButton(onClick = { vm.resendLoginOtp() }) { Text("Kodu Tekrar Gönder") }
                            }
                        }
                    }

                    // -----------------------------------------------------------------
                    // Register OTP verification
                    // -----------------------------------------------------------------
                    AuthStage.VERIFY_REGISTER_OTP -> {
                        // Uses pendingRegisterEmail directly, with no blank check, unlike the
                        // masked address in the login step.
                        Text(
                            "${state.pendingRegisterEmail} adresine gönderilen 8 haneli doğrulama kodunu girin.",
                            color     = BrivotorColors.textSecondary,
                            fontSize  = 12.5.sp,
                            textAlign = TextAlign.Center,
                        )
                        // Any characters are accepted and uppercased, on the default keyboard.
                        // "ab12cd" is stored as "AB12CD". As with the other code fields, input
                        // longer than 8 raw characters is dropped whole.
                        OutlinedTextField(
                            value           = registerOtp,
                            onValueChange   = { if (it.length <= 8) registerOtp = it.uppercase() },
                            modifier        = Modifier.fillMaxWidth(),
                            textStyle       = LocalTextStyle.current.copy(
                                fontFamily     = FontFamily.Monospace,
                                fontSize       = 19.sp,
                                letterSpacing  = 3.sp,
                                textAlign      = TextAlign.Center,
                            ),
                            label           = { Text("Doğrulama Kodu") },
                            shape           = RoundedCornerShape(12.dp),
                            colors          = brivotorFieldColors(),
                            singleLine      = true,
                        )
                        // Accepts 6 to 8 characters after trimming. "AB12CD" enables the button,
                        // while "  AB12" trims to 4 and does not.
                        val canVerifyRegister = !state.isBusy && registerOtp.trim().length >= 6
                        // verifyRegisterOtp receives registerOtp untrimmed. The trim applies only
                        // to the enable check.
                        BrivotorButton(
                            text     = if (state.isBusy) "Onaylanıyor..." else "Hesabı Doğrula",
                            onClick  = { vm.verifyRegisterOtp(registerOtp) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled  = canVerifyRegister,
                            height   = 48.dp,
                        )
                        // Same back action as the login check, and registerOtp is likewise left as
                        // typed.
                        TextButton(onClick = { vm.backToAuthHome() }) { Text("Geri") }
                    }

                    // -----------------------------------------------------------------
                    // Login / register tabs
                    // -----------------------------------------------------------------
                    else -> {
                        // The forgot-password flow has two steps. Which one shows is decided by
                        // the view model's forgotStep2Active, not by local state.
                        if (mode == 2) {
                            // ---- Forgot password ----
                            if (!state.forgotStep2Active) {
                                // Step one takes a free-text identifier with no filtering.
                                OutlinedTextField(
                                    value         = forgotId,
                                    onValueChange = { forgotId = it },
                                    modifier      = Modifier.fillMaxWidth(),
                                    label         = { Text("Kullanıcı adı veya e-posta") },
                                    shape         = RoundedCornerShape(12.dp),
                                    colors        = brivotorFieldColors(),
                                    singleLine    = true,
                                )
                                // Enabled once the identifier has any non-blank text. Moving on to
                                // step two is left to the view model's state.
                                BrivotorButton(
                                    text     = if (state.isBusy) "Gönderiliyor..." else "Doğrulama Kodu Gönder",
                                    onClick  = { vm.sendForgotPasswordCode(forgotId) },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled  = !state.isBusy && forgotId.isNotBlank(),
                                    height   = 48.dp,
                                )
                            } else {
                                // Skipped when blank, the same rule as the login step's masked
                                // address.
                                if (state.forgotMaskedEmail.isNotBlank()) {
                                    // Builds the step-two prompt from forgotMaskedEmail.
                                    Text(
                                        "${state.forgotMaskedEmail} adresine gönderilen 6 haneli kodu ve yeni şifrenizi girin.",
                                        color     = BrivotorColors.textSecondary,
                                        fontSize  = 12.sp,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                                // Same rule as the login code fields: raw length at most 6, digits
                                // kept.
                                OutlinedTextField(
                                    value           = forgotCode,
                                    onValueChange   = { if (it.length <= 6) forgotCode = it.filter { c -> c.isDigit() } },
                                    modifier        = Modifier.fillMaxWidth(),
                                    label           = { Text("Doğrulama Kodu") },
                                    shape           = RoundedCornerShape(12.dp),
                                    colors          = brivotorFieldColors(),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                                    singleLine      = true,
                                )
                                // Always masked, with no show/hide toggle, and kept apart from the
                                // shared password variable.
                                OutlinedTextField(
                                    value                = forgotNewPassword,
                                    onValueChange        = { forgotNewPassword = it },
                                    modifier             = Modifier.fillMaxWidth(),
                                    label                = { Text("Yeni Şifre") },
                                    visualTransformation = PasswordVisualTransformation(),
                                    shape                = RoundedCornerShape(12.dp),
                                    colors               = brivotorFieldColors(),
                                    singleLine           = true,
                                )
                                // Needs exactly 6 code digits and a new password of at least 6
                                // characters. Code "123456" with password "abc12" stays disabled,
                                // and "abc123" enables it.
                                BrivotorButton(
                                    text     = if (state.isBusy) "Sıfırlanıyor..." else "Şifreyi Sıfırla",
                                    onClick  = {
                                        vm.resetForgotPassword(forgotCode, forgotNewPassword) {
                                            // The trailing lambda handed to resetForgotPassword
                                            // returns to the login tab and clears the code and the
                                            // new password. It leaves loginId and password
                                            // untouched.
                                            mode = 0; forgotCode = ""; forgotNewPassword = ""
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled  = !state.isBusy && forgotCode.length == 6 && forgotNewPassword.length >= 6,
                                    height   = 48.dp,
                                )
                            }
                            // Available in both steps. It resets the view model's forgot state
                            // before switching mode, so the flow is left in a known state.
                            TextButton(onClick = { vm.resetForgotState(); mode = 0 }) { Text("Girişe Dön") }
                        } else {
                            // ---- Login / register tabs ----
                            Row(
                                modifier            = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment   = Alignment.Top,
                            ) {
                                // Switching tabs only changes mode. Each form keeps its own typed
                                // text, apart from the shared password.
                                BrivotorSegmentChip("Giriş Yap", selected = mode == 0, onClick = { mode = 0 }, modifier = Modifier.weight(1f))
                                // Selecting register by hand works whether or not an invite code
                                // is pending.
                                BrivotorSegmentChip("Kayıt Ol",  selected = mode == 1, onClick = { mode = 1 }, modifier = Modifier.weight(1f))
                            }

                            // The login form. mode 0 is also the starting value.
                            if (mode == 0) {
                                // --- Login form ---
                                OutlinedTextField(
                                    value         = loginId,
                                    onValueChange = { loginId = it },
                                    modifier      = Modifier.fillMaxWidth(),
                                    label         = { Text("Kullanıcı adı veya e-posta") },
                                    shape         = RoundedCornerShape(12.dp),
                                    colors        = brivotorFieldColors(),
                                    singleLine    = true,
                                )
                                // Groups the password field with the forgot link so the link sits
                                // right under the field, outside the card's 15dp spacing.
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    // Shares password and showPassword with the register form.
                                    OutlinedTextField(
                                        value                = password,
                                        onValueChange        = { password = it },
                                        modifier             = Modifier.fillMaxWidth(),
                                        label                = { Text("Şifre") },
                                        // Show / hide the password
                                        trailingIcon         = {
                                            TextButton(onClick = { showPassword = !showPassword }) {
                                                // The label names the action the next tap performs:
                                                // hide while shown, show while hidden.
                                                Text(if (showPassword) "Gizle" else "Göster")
                                            }
                                        },
                                        visualTransformation = if (showPassword) VisualTransformation.None
                                                               else PasswordVisualTransformation(),
                                        shape                = RoundedCornerShape(12.dp),
                                        colors               = brivotorFieldColors(),
                                        singleLine           = true,
                                    )
                                    // CenterEnd aligns the small link to the right edge under the
                                    // password field.
                                    Box(
                                        modifier         = Modifier.fillMaxWidth(),
                                        contentAlignment = Alignment.CenterEnd,
                                    ) {
                                        // Calls resetForgotState before entering mode 2, the same
                                        // call the return button makes on the way back.
                                        TextButton(
                                            onClick        = { vm.resetForgotState(); mode = 2 },
                                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
                                        ) { Text("Şifremi Unuttum") }
                                    }
                                }

                                // Enabled whenever the screen is not busy. Empty loginId or
                                // password values are passed to vm.login as they are.
                                BrivotorButton(
                                    text     = if (state.isBusy) "Giriş Yapılıyor..." else "Giriş Yap",
                                    onClick  = { vm.login(loginId, password) },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled  = !state.isBusy,
                                    height   = 48.dp,
                                )
                            } else {
                                // --- Register form ---
                                if (state.pendingPricoinRefCode.isNotBlank()) {
                                    // The banner appears whenever a referral code is pending, even
                                    // if no inviter details were loaded.
                                    val inviter = state.pendingPricoinInviter
                                    // Prefers displayName, then username, then a generic phrase.
                                    // Both lookups read the same pendingPricoinInviter, so a null
                                    // inviter goes straight to the phrase.
                                    val inviterName = inviter?.displayName
                                        ?: state.pendingPricoinInviter?.username
                                        ?: "Bir Brivotor üyesi"
                                    // Colours here are literal values rather than BrivotorColors
                                    // entries, except the border.
                                    Surface(
                                        modifier = Modifier.fillMaxWidth(),
                                        shape    = RoundedCornerShape(11.dp),
                                        color    = Color(0xFF191919),
                                        border   = BorderStroke(1.dp, BrivotorColors.border),
                                    ) {
                                        // The inviter name is placed into a fixed sentence, 11sp
                                        // bold and centred.
                                        Text(
                                            text = "$inviterName seni davet etti. Kaydolunca ve aktif kaldıkça Pricoin puanı kazanacaksın.",
                                            color        = Color(0xFFC7C2F2),
                                            fontSize     = 11.sp,
                                            fontWeight   = FontWeight.Bold,
                                            modifier     = Modifier.padding(10.dp),
                                            lineHeight   = 15.sp,
                                            textAlign    = TextAlign.Center,
                                        )
                                    }
                                }

                                // The username, display name and email are passed to vm.register
                                // exactly as typed, untrimmed.
                                OutlinedTextField(
                                    value         = regUsername,
                                    onValueChange = { regUsername = it },
                                    modifier      = Modifier.fillMaxWidth(),
                                    label         = { Text("Kullanıcı adı") },
                                    shape         = RoundedCornerShape(12.dp),
                                    colors        = brivotorFieldColors(),
                                    singleLine    = true,
                                )
                                // Free text with no length or character limits in this screen.
                                OutlinedTextField(
                                    value         = regDisplayName,
                                    onValueChange = { regDisplayName = it },
                                    modifier      = Modifier.fillMaxWidth(),
                                    label         = { Text("Görünen ad") },
                                    shape         = RoundedCornerShape(12.dp),
                                    colors        = brivotorFieldColors(),
                                    singleLine    = true,
                                )
                                // Only the keyboard type is set for email. Nothing here checks the
                                // address format.
                                OutlinedTextField(
                                    value          = regEmail,
                                    onValueChange  = { regEmail = it },
                                    modifier       = Modifier.fillMaxWidth(),
                                    label          = { Text("E-posta") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                                    shape          = RoundedCornerShape(12.dp),
                                    colors         = brivotorFieldColors(),
                                    singleLine     = true,
                                )
                                // The same password state as the login form, so switching tabs
                                // keeps its value and its visibility.
                                OutlinedTextField(
                                    value                = password,
                                    onValueChange        = { password = it },
                                    modifier             = Modifier.fillMaxWidth(),
                                    label                = { Text("Şifre") },
                                    // Show / hide the password
                                    trailingIcon         = {
                                        TextButton(onClick = { showPassword = !showPassword }) {
                                            // Mirrors the login form's toggle label, driven by the
                                            // shared showPassword flag.
                                            Text(if (showPassword) "Gizle" else "Göster")
                                        }
                                    },
                                    visualTransformation = if (showPassword) VisualTransformation.None
                                                           else PasswordVisualTransformation(),
                                    shape                = RoundedCornerShape(12.dp),
                                    colors               = brivotorFieldColors(),
                                    singleLine           = true,
                                )

                                // Left-aligned block holding the label, the three date fields and
                                // the privacy note.
                                Column(
                                    modifier            = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // The section label sits above the three date fields.
                                    Text(
                                        "DOĞUM TARİHİ",
                                        color      = BrivotorColors.textSecondary,
                                        fontSize   = 11.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                    )
                                    // Day and month share equal weight, and the year field gets
                                    // 1.25 so four digits fit.
                                    Row(
                                        modifier            = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment   = Alignment.Top,
                                    ) {
                                        // Non-digits are filtered out first and the result is cut
                                        // to 2 characters, so extra digits are cut off rather than
                                        // rejected: "123" becomes "12", and "1a" becomes "1".
                                        OutlinedTextField(
                                            value = regBirthDay, onValueChange = { regBirthDay = it.filter { c -> c.isDigit() }.take(2) },
                                            modifier = Modifier.weight(1f), label = { Text("Gün") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                            shape = RoundedCornerShape(12.dp), colors = brivotorFieldColors(), singleLine = true,
                                        )
                                        // Same filter-then-take rule as the day field, with a
                                        // 2-digit limit.
                                        OutlinedTextField(
                                            value = regBirthMonth, onValueChange = { regBirthMonth = it.filter { c -> c.isDigit() }.take(2) },
                                            modifier = Modifier.weight(1f), label = { Text("Ay") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                            shape = RoundedCornerShape(12.dp), colors = brivotorFieldColors(), singleLine = true,
                                        )
                                        // Same rule with a 4-digit limit. "19985" becomes "1998".
                                        OutlinedTextField(
                                            value = regBirthYear, onValueChange = { regBirthYear = it.filter { c -> c.isDigit() }.take(4) },
                                            modifier = Modifier.weight(1.25f), label = { Text("Yıl") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                            shape = RoundedCornerShape(12.dp), colors = brivotorFieldColors(), singleLine = true,
                                        )
                                    }
                                    // Static text. Nothing in this screen acts on it.
                                    Text(
                                        "Yaş bilginiz yalnızca veritabanında gizli tutulur; profilinizde veya herhangi bir yerde kimseye gösterilmez.",
                                        color      = BrivotorColors.textMuted,
                                        fontSize   = 11.sp,
                                        lineHeight = 15.sp,
                                    )
                                }

                                // Builds an ISO-style date only when day and month are filled and
                                // the year has 4 digits. Day "5", month "3", year "1998" gives
                                // "1998-03-05". Year "98", or a blank day, gives "" and register
                                // receives an empty birth date. Only presence and the year's
                                // length are checked here.
                                BrivotorButton(
                                    text     = if (state.isBusy) "Kayıt Olunuyor..." else "Kayıt Ol",
                                    onClick  = {
                                        val d = regBirthDay.trim().padStart(2, '0')
                                        val m = regBirthMonth.trim().padStart(2, '0')
                                        val y = regBirthYear.trim()
                                        val birthDate = if (regBirthDay.isNotBlank() && regBirthMonth.isNotBlank() && y.length == 4) "$y-$m-$d" else ""
                                        vm.register(regUsername, regDisplayName, regEmail, password, birthDate)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled  = !state.isBusy,
                                    height   = 48.dp,
                                )
                                // Plain Text, so tapping the notice does nothing. It is shown only
                                // under the register form.
                                Text(
                                    "Kayıt olarak Hizmet Şartları (app-site.example/rules/tos) ve Gizlilik Politikası'nı kabul etmiş olursunuz.",
                                    color      = BrivotorColors.textMuted,
                                    fontSize   = 11.sp,
                                    textAlign  = TextAlign.Center,
                                    lineHeight = 15.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
