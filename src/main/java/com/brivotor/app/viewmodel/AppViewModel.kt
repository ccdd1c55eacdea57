/*
 * The app's single view model: it owns the UI state, the API client and the voice manager, and
 * carries out what the screens ask for. Work that needs the network runs in vmScope and writes its
 * outcome back into _state; failures reach the user through showToast's banner.
 */
package com.brivotor.app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivotor.app.model.FriendItem
import com.brivotor.app.model.InboxMentionItem
import com.brivotor.app.model.JsonParsers
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.voice.VoiceWebRtcManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject
import com.brivotor.app.viewmodel.friendAction as friendActionRequest

class AppViewModel(application: Application) : AndroidViewModel(application) {

    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    val api = BrivotorApi(application)

    /** Cancelled with the view model; a failed job is dropped without taking the others down. */
    val vmScope: CoroutineScope = viewModelScope + AppViewModelSpecialExceptionHandler(CoroutineExceptionHandler)

    val voiceManager = VoiceWebRtcManager(application)

    private var bannerJob: Job? = null

    init {
        restoreSession()
    }

    fun appContext(): Context = getApplication()

    /** Shows a banner for a few seconds; a newer message replaces the one on screen. */
    fun showToast(message: String, isError: Boolean = false) {
        _state.update { it.copy(bannerMessage = message, isErrorBanner = isError) }
        bannerJob?.cancel()
        bannerJob = vmScope.launch {
            delay(3_500L)
            _state.update { it.copy(bannerMessage = null, isErrorBanner = false) }
        }
    }

    fun setTab(tab: MainTab) {
        _state.update { it.copy(activeTab = tab) }
    }

    // --- Sign-in ---

    /** A saved token goes straight to the shell once users/me.php accepts it. */
    private fun restoreSession() {
        if (api.token.isNullOrBlank()) {
            _state.update { it.copy(authStage = AuthStage.SIGNED_OUT) }
            return
        }
        vmScope.launch {
            val result = api.get("users/me.php")
            val user = result.data?.let { it.optJSONObject("user") ?: it }
            if (result.success && user != null) {
                _state.update { it.copy(authStage = AuthStage.AUTHENTICATED, currentUser = JsonParsers.parseUserProfile(user)) }
            } else {
                if (result.statusCode == 401) api.saveToken(null)
                _state.update { it.copy(authStage = AuthStage.SIGNED_OUT) }
                if (result.statusCode != 401) showToast(result.message.ifBlank { "Oturum doğrulanamadı." }, true)
            }
        }
    }

    /** Posts a sign-in step while the forms show their busy labels; a refusal becomes the banner. */
    private fun authStep(endpoint: String, body: JSONObject, onSuccess: (JSONObject) -> Unit) {
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true, bannerMessage = null) }
        vmScope.launch {
            try {
                val result = api.post(endpoint, body)
                if (result.success) onSuccess(result.data ?: JSONObject()) else showToast(result.message.ifBlank { "İşlem başarısız oldu." }, true)
            } finally {
                _state.update { it.copy(isBusy = false) }
            }
        }
    }

    /** Saves the session token and enters the shell with the signed-in user. */
    private fun completeSignIn(data: JSONObject) {
        api.saveToken(data.optString("token"))
        val user = JsonParsers.parseUserProfile(data.optJSONObject("user") ?: JSONObject())
        _state.update {
            it.copy(
                authStage = AuthStage.AUTHENTICATED,
                currentUser = user,
                pendingChallengeToken = "",
                pendingMaskedEmail = "",
                pendingRegisterEmail = "",
                pendingPricoinRefCode = "",
                pendingPricoinInviter = null,
            )
        }
    }

    fun login(identifier: String, password: String) {
        if (identifier.isBlank() || password.isBlank()) {
            showToast("Kullanıcı adı/e-posta ve şifre gerekli.", true)
            return
        }
        val body = JSONObject().put("identifier", identifier.trim()).put("password", password)
        authStep("auth/login.php", body) { data ->
            _state.update {
                it.copy(
                    authStage = AuthStage.VERIFY_LOGIN_OTP,
                    pendingChallengeToken = data.optString("challenge_token"),
                    pendingMaskedEmail = data.optString("masked_email"),
                    requireEmailCode = data.optBoolean("require_email_code", true),
                    requireTotpCode = data.optBoolean("require_totp", false),
                )
            }
        }
    }

    fun verifyLoginOtp(emailCode: String, totpCode: String) {
        val body = JSONObject()
            .put("challenge_token", _state.value.pendingChallengeToken)
            .put("email_code", emailCode.trim())
            .put("totp_code", totpCode.trim())
        authStep("auth/verify_login.php", body, ::completeSignIn)
    }

    fun resendLoginOtp() {
        authStep("auth/resend_login_code.php", JSONObject().put("challenge_token", _state.value.pendingChallengeToken)) { data ->
            _state.update { it.copy(pendingMaskedEmail = data.optString("masked_email", it.pendingMaskedEmail)) }
            showToast("Yeni kod e-posta adresinize gönderildi.")
        }
    }

    fun register(username: String, displayName: String, email: String, password: String, birthDate: String) {
        if (username.isBlank() || email.isBlank() || password.isBlank()) {
            showToast("Kullanıcı adı, e-posta ve şifre gerekli.", true)
            return
        }
        val body = JSONObject()
            .put("username", username.trim())
            .put("display_name", displayName.trim())
            .put("email", email.trim())
            .put("password", password)
            .put("birth_date", birthDate)
        _state.value.pendingPricoinRefCode.takeIf { it.isNotBlank() }?.let { body.put("ref_code", it) }
        authStep("auth/register.php", body) { data ->
            _state.update {
                it.copy(authStage = AuthStage.VERIFY_REGISTER_OTP, pendingRegisterEmail = data.optString("email", email.trim()))
            }
        }
    }

    fun verifyRegisterOtp(code: String) {
        val body = JSONObject().put("email", _state.value.pendingRegisterEmail).put("code", code.trim())
        authStep("auth/verify_register.php", body, ::completeSignIn)
    }

    /** Leaves a code check for the sign-in forms. */
    fun backToAuthHome() {
        _state.update {
            it.copy(
                authStage = AuthStage.SIGNED_OUT,
                pendingChallengeToken = "",
                pendingMaskedEmail = "",
                pendingRegisterEmail = "",
                requireEmailCode = true,
                requireTotpCode = false,
            )
        }
    }

    fun sendForgotPasswordCode(identifier: String) {
        authStep("auth/forgot_password.php", JSONObject().put("identifier", identifier.trim())) { data ->
            _state.update {
                it.copy(forgotStep2Active = true, forgotIdentifier = identifier.trim(), forgotMaskedEmail = data.optString("masked_email"))
            }
        }
    }

    fun resetForgotPassword(code: String, newPassword: String, onSuccess: () -> Unit) {
        val body = JSONObject()
            .put("identifier", _state.value.forgotIdentifier)
            .put("code", code.trim())
            .put("new_password", newPassword)
        authStep("auth/reset_password.php", body) {
            resetForgotState()
            showToast("Şifreniz güncellendi. Yeni şifrenizle giriş yapabilirsiniz.")
            onSuccess()
        }
    }

    fun resetForgotState() {
        _state.update { it.copy(forgotStep2Active = false, forgotIdentifier = "", forgotMaskedEmail = "") }
    }

    // --- Friends and notifications ---

    /** Shows or closes the friends screen (false closes it); showing it reloads the friends and requests. */
    fun openFriendsScreen(showRequests: Boolean) {
        _state.update { it.copy(showFriendsScreen = showRequests) }
        if (showRequests) loadFriends()
    }

    fun openFriends() = openFriendsScreen(true)

    /** The friends (and the online ones among them) and the pending requests both ways; sent ones are marked outbound. */
    fun loadFriends() {
        vmScope.launch {
            val res = api.get("friends/index.php")
            val data = res.data
            if (!res.success || data == null) {
                showToast(res.message.ifBlank { "Arkadaşlar yüklenemedi." }, true)
                return@launch
            }
            fun list(vararg keys: String): List<FriendItem> {
                val arr = keys.firstNotNullOfOrNull(data::optJSONArray) ?: return emptyList()
                return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(JsonParsers::parseFriend) }
            }
            val friends = list("friends")
            _state.update {
                it.copy(
                    allFriends = friends,
                    onlineFriends = friends.filter { f -> f.status != "offline" },
                    incomingRequests = list("incoming_requests", "incoming"),
                    outgoingRequests = list("outgoing_requests").map { f -> f.copy(requestDirection = "outbound") },
                )
            }
        }
    }

    /** Sends a request by username ("send") or answers one; the lists reload after a success. */
    fun friendAction(action: String, username: String = "", userId: Int = 0, requestId: Int = 0) {
        vmScope.launch { friendActionRequest(action, username, userId, requestId) }
    }

    /** Accepts the request that the user with this username sent. */
    fun acceptFriend(username: String) = friendAction("accept", username)

    /** Loads a user's profile for the profile popover; fromServer: opened from a server's member list. */
    fun inspectUserPopover(userId: Int, fromServer: Boolean) {
        vmScope.launch {
            val res = api.get("users/profile.php?user_id=$userId")
            val user = res.data?.optJSONObject("user")
            if (res.success && user != null) {
                _state.update { it.copy(activeUserPopover = JsonParsers.parseUserProfile(user), activeUserPopoverFromServer = fromServer) }
            } else {
                showToast(res.message.ifBlank { "Profil yüklenemedi." }, true)
            }
        }
    }

    /** Shows or closes the notifications screen; showing it reloads the mentions inbox and the requests. */
    fun openNotificationsScreen(show: Boolean) {
        _state.update { it.copy(showNotificationsScreen = show) }
        if (!show) return
        loadFriends()
        loadInboxMentions()
    }

    /** Messages that mention the user in the first servers of the list, newest first. */
    private fun loadInboxMentions() {
        val me = _state.value.currentUser ?: return
        vmScope.launch {
            _state.update { it.copy(isNotificationsLoading = true) }
            val collected = mutableListOf<InboxMentionItem>()
            coroutineScope { collectServerMentions(_state.value.servers, this@AppViewModel, me, collected) }
            _state.update { it.copy(notificationsInboxMentions = collected.sortedWith(InboxMentionIdDescending<Unit>()), isNotificationsLoading = false) }
        }
    }
}
