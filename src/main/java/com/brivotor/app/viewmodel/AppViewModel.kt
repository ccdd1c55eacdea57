/*
 * The app's single view model: it owns the UI state, the API client and the voice manager, and
 * carries out what the screens ask for. Work that needs the network runs in vmScope and writes its
 * outcome back into _state; failures reach the user through showToast's banner.
 */
package com.brivotor.app.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation
import com.brivotor.app.model.JsonParsers
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.ui.components.WebOgPreview
import com.brivotor.app.ui.components.resolveWebOgPreview
import com.brivotor.app.voice.VoiceWebRtcManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.brivotor.app.viewmodel.addGroupDmMembers as addGroupDmMembersRequest
import com.brivotor.app.viewmodel.createGroupDm as createGroupDmRequest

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

    // --- DMs and the chat view ---

    /** Looked-up link previews by URL; a page that gave none is kept as null. */
    private val linkPreviews = java.util.Collections.synchronizedMap(HashMap<String, WebOgPreview?>())

    fun loadDmConversations() {
        vmScope.launch { refreshDmConversations() }
    }

    /** The list (pinned first, otherwise in the server's most-recent-first order) and the requests. */
    private suspend fun refreshDmConversations() {
        _state.update { it.copy(isLoadingDmList = true) }
        val res = api.get("dm/conversations.php")
        val data = res.data
        if (!res.success || data == null) {
            _state.update { it.copy(isLoadingDmList = false) }
            showToast(res.message.ifBlank { "Sohbetler yüklenemedi." }, isError = true)
            return
        }
        fun parse(key: String, isReq: Boolean): List<DmConversation> {
            val arr = data.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { JsonParsers.parseDmConversation(it, isReq) } }
        }
        val conversations = parse("conversations", false).sortedWith(DmConversationPinnedComparator())
        _state.update { it.copy(dmConversations = conversations, dmRequests = parse("requests", true), isLoadingDmList = false) }
    }

    /** Shows the chat of the conversation and loads it; unread messages are marked read on the way. */
    fun openDmConversation(convo: DmConversation) {
        val s = _state.value
        val listed = (s.dmConversations + s.dmRequests).firstOrNull { it.conversationId == convo.conversationId }
        val priorUnread = listed?.unreadCount ?: convo.unreadCount
        val same = s.activeDm?.conversationId == convo.conversationId
        fun List<DmConversation>.read() = map { if (it.conversationId == convo.conversationId) it.copy(unreadCount = 0) else it }
        _state.update {
            it.copy(
                activeTab = MainTab.MESSAGES,
                activeDm = listed ?: convo,
                isDmChatPaneOpen = true,
                isDmProfilePaneOpen = false,
                dmMessages = if (same) it.dmMessages else emptyList(),
                dmUnreadFirstMsgId = 0,
                isLoadingDmMessages = true,
                hasMoreDmMessages = false,
                dmConversations = it.dmConversations.read(),
                dmRequests = it.dmRequests.read(),
            )
        }
        vmScope.launch {
            try {
                OpenDmConversationWork(true, priorUnread, convo, this@AppViewModel).execute()
            } finally {
                _state.update { if (it.activeDm?.conversationId == convo.conversationId) it.copy(isLoadingDmMessages = false) else it }
            }
            if (convo.isGroup) loadGroupDmDetails(convo.conversationId)
        }
    }

    /** Back from a chat to the list, which is loaded again for its last messages and counts. */
    fun closeDmConversation() {
        _state.update { it.copy(isDmChatPaneOpen = false, isDmProfilePaneOpen = false, activeDm = null, dmMessages = emptyList(), dmUnreadFirstMsgId = 0) }
        loadDmConversations()
    }

    /** The one-to-one conversation with the user, made on the server when there is none yet. */
    fun openDmWithUser(userId: Int) {
        val s = _state.value
        (s.dmConversations + s.dmRequests).firstOrNull { !it.isGroup && it.recipientId == userId }?.let {
            openDmConversation(it)
            return
        }
        vmScope.launch {
            val res = api.post("dm/conversations.php", JSONObject().put("action", "open").put("user_id", userId))
            val obj = res.data?.optJSONObject("conversation")
            if (res.success && obj != null) {
                openDmConversation(JsonParsers.parseDmConversation(obj))
                refreshDmConversations()
            } else {
                showToast(res.message.ifBlank { "Sohbet açılamadı." }, isError = true)
            }
        }
    }

    fun openDm(userId: Int) = openDmWithUser(userId)

    /** Marks the one-to-one conversation with the user read. */
    fun markFriendDmSeen(userId: Int) {
        val convo = (_state.value.dmConversations + _state.value.dmRequests).firstOrNull { !it.isGroup && it.recipientId == userId } ?: return
        fun List<DmConversation>.read() = map { if (it.conversationId == convo.conversationId) it.copy(unreadCount = 0) else it }
        _state.update { it.copy(dmConversations = it.dmConversations.read(), dmRequests = it.dmRequests.read()) }
        vmScope.launch { api.post("dm/conversation_prefs.php", JSONObject().put("action", "read").put("conversation_id", convo.conversationId)) }
    }

    fun sendDmMessage(content: String, attachmentUris: List<Uri>, replyToId: Int?) {
        val dm = _state.value.activeDm ?: return
        if (content.isBlank() && attachmentUris.isEmpty()) return
        vmScope.launch { sendDmMessageMulti(attachmentUris, dm, content.trim(), replyToId) }
    }

    fun editDmMessage(message: ChatMessage, content: String) {
        val dm = _state.value.activeDm ?: return
        vmScope.launch {
            val body = JSONObject()
                .put("_method", "PUT")
                .put("action", "edit")
                .put("conversation_id", dm.conversationId)
                .put("message_id", message.id)
                .put("content", content.trim())
            val res = api.post("dm/messages.php", body)
            val m = res.data?.optJSONObject("message")
            if (res.success && m != null) replaceDmMessage(JsonParsers.parseMessage(m))
            else showToast(res.message.ifBlank { "Mesaj düzenlenemedi." }, isError = true)
        }
    }

    /** Adds my reaction with the emoji, or takes it back. */
    fun toggleDmReaction(message: ChatMessage, emoji: String) {
        val dm = _state.value.activeDm ?: return
        vmScope.launch {
            val body = JSONObject().put("conversation_id", dm.conversationId).put("message_id", message.id).put("emoji", emoji)
            val res = api.post("dm/reactions.php", body)
            val m = res.data?.optJSONObject("message")
            if (res.success && m != null) replaceDmMessage(JsonParsers.parseMessage(m))
            else showToast(res.message.ifBlank { "Tepki eklenemedi." }, isError = true)
        }
    }

    private fun replaceDmMessage(updated: ChatMessage) {
        _state.update { s -> s.copy(dmMessages = s.dmMessages.map { if (it.id == updated.id) updated else it }) }
    }

    /** The page of messages before the oldest one shown. */
    fun loadOlderDmMessages() {
        val s = _state.value
        val dm = s.activeDm ?: return
        val oldest = s.dmMessages.firstOrNull { it.id > 0 }?.id ?: return
        if (s.isLoadingOlderDmMessages || !s.hasMoreDmMessages) return
        _state.update { it.copy(isLoadingOlderDmMessages = true) }
        vmScope.launch {
            val res = api.get("dm/messages.php?conversation_id=${dm.conversationId}&limit=50&before_id=$oldest")
            val arr = res.data?.optJSONArray("messages")
            val older = if (res.success && arr != null) (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(JsonParsers::parseMessage) } else emptyList()
            _state.update {
                if (it.activeDm?.conversationId != dm.conversationId) it.copy(isLoadingOlderDmMessages = false)
                else it.copy(
                    dmMessages = older.filter { o -> it.dmMessages.none { m -> m.id == o.id } } + it.dmMessages,
                    hasMoreDmMessages = res.success && older.size >= 50,
                    isLoadingOlderDmMessages = false,
                )
            }
            if (!res.success) showToast(res.message.ifBlank { "Eski mesajlar yüklenemedi." }, isError = true)
        }
    }

    /** minutes: null or 0 unmutes, a negative number mutes until unmuted. */
    fun muteDm(convo: DmConversation, minutes: Int?) {
        vmScope.launch { muteDmConversation(convo, minutes) }
    }

    fun pinDm(convo: DmConversation, pinned: Boolean) {
        vmScope.launch {
            val res = api.post("dm/conversation_prefs.php", JSONObject().put("action", "pin").put("conversation_id", convo.conversationId).put("pinned", pinned))
            if (res.success) refreshDmConversations() else showToast(res.message.ifBlank { "İşlem yapılamadı." }, isError = true)
        }
    }

    fun setDmProfilePaneOpen(open: Boolean) {
        _state.update { it.copy(isDmProfilePaneOpen = open) }
    }

    fun createGroupDm(participantIds: List<Int>, title: String) {
        vmScope.launch { createGroupDmRequest(participantIds, title) }
    }

    fun addGroupDmMembers(userIds: List<Int>, conversationId: Int) {
        vmScope.launch { addGroupDmMembersRequest(userIds, conversationId) }
    }

    /** The group's creator takes a member out. */
    fun removeGroupDmMember(conversationId: Int, userId: Int) {
        vmScope.launch {
            val body = JSONObject().put("action", "remove_member").put("conversation_id", conversationId).put("user_id", userId)
            val res = api.post("dm/groups.php", body)
            if (res.success) {
                showToast("Üye gruptan çıkarıldı.")
                loadGroupDmDetails(conversationId)
                refreshDmConversations()
            } else {
                showToast(res.message.ifBlank { "Üye çıkarılamadı." }, isError = true)
            }
        }
    }

    /** The group's title and participants, into the open conversation and the list. */
    fun loadGroupDmDetails(conversationId: Int) {
        vmScope.launch {
            val res = api.get("dm/groups.php?conversation_id=$conversationId")
            val obj = res.data?.optJSONObject("conversation") ?: return@launch
            if (!res.success) return@launch
            val group = JsonParsers.parseDmConversation(obj)
            _state.update { s ->
                s.copy(
                    activeDm = s.activeDm?.let { if (it.conversationId == conversationId) group.copy(unreadCount = 0) else it },
                    dmConversations = s.dmConversations.map { if (it.conversationId == conversationId) group.copy(unreadCount = it.unreadCount) else it },
                )
            }
        }
    }

    /** The link previews hidden in a conversation ("dm") or channel, as "<kind>:<message id>:<url>" keys. */
    suspend fun loadSuppressedPreviews(kind: String, id: Int) {
        val res = api.get("messages/suppressed_previews.php?kind=$kind&id=$id")
        val arr = res.data?.optJSONArray("keys") ?: return
        val keys = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        _state.update { it.copy(suppressedPreviewKeys = it.suppressedPreviewKeys + keys) }
    }

    /** Hides a link preview; for everyone when allowed (own message, moderators), else on this phone. */
    fun suppressLinkPreview(kind: String, scopeId: Int, messageId: Int, url: String, forEveryone: Boolean) {
        _state.update { it.copy(suppressedPreviewKeys = it.suppressedPreviewKeys + "$kind:$messageId:$url") }
        if (!forEveryone) return
        vmScope.launch {
            val body = JSONObject().put("kind", kind).put("id", scopeId).put("message_id", messageId).put("url", url)
            val res = api.post("messages/suppressed_previews.php", body)
            if (!res.success) showToast(res.message.ifBlank { "Önizleme kaldırılamadı." }, isError = true)
        }
    }

    suspend fun fetchWebLinkPreview(url: String): WebOgPreview? {
        if (linkPreviews.containsKey(url)) return linkPreviews[url]
        val host = runCatching { Uri.parse(url).host }.getOrNull().orEmpty()
        val fallback = WebOgPreview(url, host.removePrefix("www."), "", "", null, "https://$host/favicon.ico")
        val preview = withContext(Dispatchers.IO) { resolveWebOgPreview(url, fallback) }
        linkPreviews[url] = preview
        return preview
    }

    fun openImageLightbox(url: String) {
        _state.update { it.copy(lightboxImageUrl = url) }
    }

    fun closeImageLightbox() {
        _state.update { it.copy(lightboxImageUrl = null) }
    }

    fun openDmSearchScreen(show: Boolean, conversationId: Int = 0) {
        _state.update { it.copy(showDmSearchScreen = show, dmSearchScopeConvoId = if (show) conversationId else 0) }
    }

    /** The chat has scrolled to the message a jump asked for. */
    fun clearPendingJump() {
        _state.update { it.copy(pendingJumpMessageId = 0) }
    }

    /** An invite link tapped in a chat goes to the invite window. */
    fun openInviteModal(code: String) {
        _state.update { it.copy(activeInviteModalCode = code) }
    }
}
