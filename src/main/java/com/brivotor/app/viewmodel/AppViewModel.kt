/*
 * The app's single view model: it owns the UI state, the API client and the voice manager, and
 * carries out what the screens ask for. Work that needs the network runs in vmScope and writes its
 * outcome back into _state; failures reach the user through showToast's banner.
 */
package com.brivotor.app.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.ForumThreadItem
import com.brivotor.app.model.JsonParsers
import com.brivotor.app.model.ServerFolderModel
import com.brivotor.app.model.ServerModel
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.notifications.BrivotorOngoingCallBridge
import com.brivotor.app.notifications.BrivotorRealtimeService
import com.brivotor.app.voice.BrivotorSoundEngine
import com.brivotor.app.voice.VoiceWebRtcManager
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONArray
import org.json.JSONObject
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation
import com.brivotor.app.ui.components.WebOgPreview
import com.brivotor.app.ui.components.resolveWebOgPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.brivotor.app.model.FriendItem
import com.brivotor.app.model.InboxMentionItem
import kotlinx.coroutines.coroutineScope
import com.brivotor.app.model.AutoModSettings
import com.brivotor.app.model.LocaTag
import com.brivotor.app.model.ActiveSessionItem
import com.brivotor.app.model.BRIVOTOR_BASE_URL
import com.brivotor.app.model.DecorItem
import com.brivotor.app.model.OwnedBotApp
import com.brivotor.app.model.PendingReferralInviter
import com.brivotor.app.model.UserConnection
import com.brivotor.app.model.boolVal
import com.brivotor.app.model.nullableStr
import com.brivotor.app.model.numInt
import com.brivotor.app.model.resolveMediaUrl
import com.brivotor.app.model.resolveOptionalMediaUrl
import com.brivotor.app.model.resolveEffectivePermissions
import com.brivotor.app.model.str
import io.socket.client.IO
import io.socket.client.Socket
import com.brivotor.app.model.BotModalDef
import com.brivotor.app.model.BotModalField
import com.brivotor.app.model.SlashCommandDef
import com.brivotor.app.model.DmCallState
import com.brivotor.app.model.VoiceParticipant
import com.brivotor.app.model.defaultUserAvatarUrl
import com.brivotor.app.model.resolveDecorUrl
import com.brivotor.app.notifications.BrivotorAppVisibility
import com.brivotor.app.notifications.BrivotorNotificationHelper
import com.brivotor.app.notifications.isReplyToUser
import com.brivotor.app.notifications.mentionsUser
import kotlinx.coroutines.async

class AppViewModel(application: Application) : AndroidViewModel(application) {

    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    val api = BrivotorApi(application)

    /** Cancelled with the view model; a failed job is dropped without taking the others down. */
    val vmScope: CoroutineScope = viewModelScope + SilentExceptionHandler(CoroutineExceptionHandler)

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

    // --- Servers and channels ---

    /** The user's saved settings: the app settings map (theme_variant...) and the server rail's folders and order. */
    fun loadUserSettings() {
        vmScope.launch {
            val res = api.get("users/settings.php")
            val settings = res.data?.optJSONObject("settings")
            if (!res.success || settings == null) return@launch
            val order = settings.optJSONArray("server_order")
            _state.update {
                it.copy(
                    userSettingsMap = settings.keys().asSequence().associateWith(settings::get),
                    serverFolders = parseServerFolders(settings.optJSONArray("server_folders")),
                    serverOrder = (0 until (order?.length() ?: 0)).map { i -> order!!.optString(i) },
                )
            }
        }
    }

    /** Keeps the rail's folders and order and saves them in the user settings. */
    fun saveServerRail(folders: List<ServerFolderModel>, order: List<String>) {
        _state.update { it.copy(serverFolders = folders, serverOrder = order) }
        vmScope.launch { PersistRailStateSave(serverFoldersJson(folders), JSONArray(order), this@AppViewModel)() }
    }

    /** Reloads the joined servers, then selects selectServerId when positive, else keeps the active one (or takes the first). */
    suspend fun loadServers(selectServerId: Int = 0) {
        _state.update { it.copy(isLoadingServers = true) }
        val res = api.get("servers/index.php")
        val arr = res.data?.optJSONArray("servers")
        if (!res.success || arr == null) {
            _state.update { it.copy(isLoadingServers = false) }
            showToast(res.message.ifBlank { "Sunucular yüklenemedi." }, true)
            return
        }
        val servers = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(JsonParsers::parseServer) }
        _state.update { it.copy(servers = servers, isLoadingServers = false) }
        val current = _state.value.activeServerId
        val target = when {
            servers.any { it.id == selectServerId } -> selectServerId
            servers.any { it.id == current } -> current
            else -> servers.firstOrNull()?.id ?: 0
        }
        if (target != current || target == selectServerId) selectServer(target)
    }

    /** Shows the server's channel list; the channels load after this returns. Selecting the open server again only reloads them. */
    fun selectServer(serverId: Int) {
        if (serverId != _state.value.activeServerId) {
            _state.update {
                // Another server's members, roles and my rights there would grant or deny the wrong things.
                it.copy(
                    activeServerId = serverId, categories = emptyList(), channels = emptyList(), activeChannel = null, isServerChatPaneOpen = false,
                    members = emptyList(), myServerPermissions = emptyMap(), serverRoles = emptyList(),
                )
            }
        }
        if (serverId > 0) vmScope.launch { loadChannelsAndMembers(serverId) }
    }

    /** The server's categories and channels; an open channel that is gone closes its pane. */
    suspend fun loadChannelsAndMembers(serverId: Int) {
        _state.update { it.copy(isLoadingChannels = true) }
        val res = api.get("servers/channels.php?server_id=$serverId")
        val data = res.data
        if (_state.value.activeServerId != serverId) return
        if (!res.success || data == null) {
            _state.update { it.copy(isLoadingChannels = false) }
            showToast(res.message.ifBlank { "Kanallar yüklenemedi." }, true)
            return
        }
        val cats = data.optJSONArray("categories")
        val chans = data.optJSONArray("channels")
        val categories = (0 until (cats?.length() ?: 0)).mapNotNull { i -> cats!!.optJSONObject(i)?.let(JsonParsers::parseCategory) }
        val channels = (0 until (chans?.length() ?: 0)).mapNotNull { i -> chans!!.optJSONObject(i)?.let { JsonParsers.parseChannel(it) } }
        _state.update { s ->
            // A thread opened as a channel is not in the list; it stays while its parent does.
            val active = s.activeChannel?.let { open -> channels.firstOrNull { it.id == open.id } ?: open.takeIf { channels.any { c -> c.id == it.parentChannelId } } }
            s.copy(categories = categories, channels = channels, isLoadingChannels = false, activeChannel = active, isServerChatPaneOpen = s.isServerChatPaneOpen && active != null)
        }
        loadMembers(serverId)
        loadServerCustomRoles(serverId)
        loadServerEvents(serverId)
        loadSlashCommands(serverId)
        loadServerEmojis(serverId)
    }

    fun openChannel(channel: ChannelModel) {
        if (channel.type == "voice" || channel.type == "stage") return joinVoiceChannel(channel)
        _state.update { it.copy(activeChannel = channel, isServerChatPaneOpen = true, unreadChannelIds = it.unreadChannelIds - channel.id) }
        loadChannelMessages(channel)
    }

    /** A channel card of the server search: the search closes and the channel opens. */
    fun openChannel(channelId: Int, @Suppress("UNUSED_PARAMETER") type: String) {
        openServerSearchScreen(false)
        _state.value.channels.firstOrNull { it.id == channelId }?.let { openChannel(it) }
    }

    /** Back from the chat pane to the channel list; the channel stays marked as the open one. */
    fun closeServerChatPane() {
        _state.update { it.copy(isServerChatPaneOpen = false) }
    }

    fun openForumThreadAsChannel(thread: ForumThreadItem, parent: ChannelModel?) {
        openChannel(threadAsChannel(thread, parent))
    }

    private fun threadAsChannel(thread: ForumThreadItem, parent: ChannelModel?) = ChannelModel(
        id = thread.id,
        serverId = thread.serverId,
        categoryId = parent?.categoryId,
        name = thread.name,
        type = "thread",
        parentChannelId = thread.parentChannelId,
        threadArchived = thread.archived,
    )

    private var exploreQuery = ""
    private var exploreJob: Job? = null

    /** Discoverable servers matching the query; without one, the last query is searched again. */
    fun loadExploreServers(query: String = exploreQuery) {
        exploreQuery = query
        exploreJob?.cancel()
        exploreJob = vmScope.launch {
            _state.update { it.copy(isLoadingExplore = true) }
            val res = api.get("servers/explore.php?q=${Uri.encode(query.trim())}")
            val arr = res.data?.optJSONArray("servers")
            if (!res.success || arr == null) showToast(res.message.ifBlank { "Sunucular yüklenemedi." }, true)
            val found = (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr!!.optJSONObject(i)?.let(JsonParsers::parseServer) }
            _state.update { it.copy(exploreServers = if (arr == null) it.exploreServers else found, isLoadingExplore = false) }
        }
    }

    /** Joins (with the server's invite code, if it carries one); a joined invite's preview closes. */
    fun joinServer(server: ServerModel) {
        vmScope.launch {
            joinServerRequest(server)
            if (_state.value.servers.any { it.id == server.id } && _state.value.activeInviteModalServer?.id == server.id) closeInviteModal()
        }
    }

    /** The server an invite code leads to, or null when the code is unknown. */
    suspend fun fetchInviteServerInfo(code: String): ServerModel? {
        val res = api.get("servers/invite.php?code=${Uri.encode(code.trim())}")
        return res.data?.optJSONObject("server")?.takeIf { res.success }?.let(JsonParsers::parseServer)
    }

    /** Shows the preview of the server this invite code leads to. */
    fun openInviteModal(code: String) {
        _state.update { it.copy(activeInviteModalCode = code) }
    }

    /** Fills the invite preview of activeInviteModalCode. */
    fun loadInviteModal(code: String) {
        _state.update { it.copy(isInviteModalLoading = true, activeInviteModalServer = null, inviteModalError = null) }
        vmScope.launch {
            val server = fetchInviteServerInfo(code)
            _state.update {
                if (it.activeInviteModalCode != code) it
                else it.copy(isInviteModalLoading = false, activeInviteModalServer = server, inviteModalError = if (server == null) "Davet bağlantısı geçersiz veya süresi dolmuş." else null)
            }
        }
    }

    fun closeInviteModal() {
        _state.update { it.copy(activeInviteModalCode = null, activeInviteModalServer = null, isInviteModalLoading = false, inviteModalError = null) }
    }

    fun createServer(name: String, description: String, isLoca: Boolean, locaTag: String) {
        vmScope.launch { createServerAction(name, description, isLoca, locaTag) }
    }

    fun createChannel(name: String, type: String, isPrivate: Boolean, isNsfw: Boolean, categoryId: Int?) {
        val sid = _state.value.activeServerId
        vmScope.launch { createChannel(sid, name, type, isPrivate, isNsfw, categoryId) }
    }

    fun setDefaultChannel(channelId: Int) {
        val sid = _state.value.activeServerId
        vmScope.launch { setDefaultChannelRequest(sid, channelId) }
    }

    fun deleteChannel(channelId: Int) {
        val sid = _state.value.activeServerId
        vmScope.launch {
            val body = JSONObject().put("_method", "DELETE").put("action", "delete").put("server_id", sid).put("channel_id", channelId).put("id", channelId)
            val res = api.post("servers/channels.php", body)
            showToast(res.message.ifBlank { if (res.success) "Kanal silindi." else "Kanal silinemedi." }, !res.success)
            if (res.success) loadChannelsAndMembers(sid)
        }
    }

    /** Saves the channel sheet: role overrides travel inside permission_overrides as role_overrides, as channels carry them. */
    fun updateChannelDetails(
        channelId: Int,
        name: String,
        topic: String,
        categoryId: Int?,
        slowmodeSeconds: Int,
        userLimit: Int,
        isPrivate: Boolean,
        isNsfw: Boolean,
        allowedRoleIds: List<Int>,
        permissionOverrides: Map<String, Boolean>,
        roleOverrides: Map<Int, Map<String, Boolean>>,
    ) {
        val sid = _state.value.activeServerId
        val overrides = JSONObject(permissionOverrides)
            .put("role_overrides", JSONObject().apply { roleOverrides.forEach { (roleId, perms) -> put(roleId.toString(), JSONObject(perms)) } })
        val body = JSONObject()
            .put("_method", "PUT")
            .put("action", "update")
            .put("server_id", sid)
            .put("channel_id", channelId)
            .put("id", channelId)
            .put("name", name.trim())
            .put("topic", topic.trim())
            .put("category_id", categoryId ?: JSONObject.NULL)
            .put("slowmode_seconds", slowmodeSeconds)
            .put("user_limit", userLimit)
            .put("is_private", isPrivate)
            .put("is_nsfw", isNsfw)
            .put("allowed_roles", JSONArray(allowedRoleIds))
            .put("permission_overrides", overrides)
        vmScope.launch {
            val res = api.post("servers/channels.php", body)
            showToast(res.message.ifBlank { if (res.success) "Kanal güncellendi." else "Kanal güncellenemedi." }, !res.success)
            if (res.success) loadChannelsAndMembers(sid)
        }
    }

    fun renameCategory(categoryId: Int, newName: String) {
        val sid = _state.value.activeServerId
        vmScope.launch { RenameCategoryRun(sid, categoryId, newName, this@AppViewModel)() }
    }

    fun deleteCategory(categoryId: Int) {
        val sid = _state.value.activeServerId
        vmScope.launch { deleteCategoryAction(sid, categoryId) }
    }

    /** Shows the new order at once (positions follow the lists) and saves it. */
    fun reorderChannelsAndCategories(newCategories: List<ChannelCategory>, newChannels: List<ChannelModel>) {
        val sid = _state.value.activeServerId
        _state.update {
            it.copy(
                categories = newCategories.mapIndexed { i, c -> c.copy(position = i + 1) },
                channels = newChannels.mapIndexed { i, c -> c.copy(position = i + 1) },
            )
        }
        vmScope.launch { reorderChannelsAndCategories(newCategories, sid, newChannels) }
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

    /** voice: a recorded voice message, uploaded as one and sent as the message's attachment. */
    fun sendDmMessage(content: String, attachmentUris: List<Uri>, replyToId: Int?, voice: File? = null) {
        val dm = _state.value.activeDm ?: return
        if (content.isBlank() && attachmentUris.isEmpty() && voice == null) return
        vmScope.launch { sendDmMessageMulti(attachmentUris, dm, content.trim(), replyToId, voice) }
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
            val older = if (res.success) parseMessages(res.data?.optJSONArray("messages")) else emptyList()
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

    // --- Friends and notifications ---

    /** Shows or closes the friends screen (false closes it); showing it reloads the friends and requests. */
    fun openFriendsScreen(show: Boolean) {
        _state.update { it.copy(showFriendsScreen = show) }
        if (show) loadFriends()
    }

    /** Friends over whatever was open: the notifications screen closes first, as its requests header does. */
    fun openFriends() {
        openNotificationsScreen(false)
        openFriendsScreen(true)
    }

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
        _state.update { it.copy(activeUserPopover = null, isUserPopoverLoading = true) }
        vmScope.launch {
            val res = api.get("users/profile.php?user_id=$userId")
            val user = res.data?.optJSONObject("user")
            if (res.success && user != null) {
                _state.update { it.copy(activeUserPopover = JsonParsers.parseUserProfile(user), activeUserPopoverFromServer = fromServer, isUserPopoverLoading = false) }
            } else {
                _state.update { it.copy(isUserPopoverLoading = false) }
                showToast(res.message.ifBlank { "Profil yüklenemedi." }, true)
            }
        }
    }

    /** Shows or closes the notifications screen; showing it reloads the mentions inbox and the requests. */
    fun openNotificationsScreen(show: Boolean) {
        _state.update { it.copy(showNotificationsScreen = show) }
        if (!show) return
        loadFriends()
        loadDmConversations()
        loadInboxMentions()
    }

    /** A direct message picked on the notifications screen: the screen closes and the DM opens. */
    fun openFriendDm(userId: Int) {
        openNotificationsScreen(false)
        openDmWithUser(userId)
    }

    /** Messages that mention the user in the first servers of the list, newest first. */
    private fun loadInboxMentions() {
        val me = _state.value.currentUser ?: return
        vmScope.launch {
            _state.update { it.copy(isNotificationsLoading = true) }
            val collected = mutableListOf<InboxMentionItem>()
            coroutineScope { collectServerMentions(_state.value.servers, this@AppViewModel, me, collected) }
            _state.update { it.copy(notificationsInboxMentions = collected.sortedWith(InboxMentionIdDescending()), isNotificationsLoading = false) }
        }
    }

    // --- Members and server settings ---

    /** The server's members (with their roles), the user's own permissions in it and whether they may manage events. */
    suspend fun loadMembers(serverId: Int) {
        val res = api.get("servers/members.php?server_id=$serverId")
        val data = res.data
        if (!res.success || data == null || _state.value.activeServerId != serverId) return
        val members = jsonObjects(data.optJSONArray("members")).map(JsonParsers::parseMember)
        val mine = JsonParsers.parsePermissionsMap(data.opt("my_permissions"))
        _state.update { it.copy(members = members, myServerPermissions = mine, canManageEvents = data.optBoolean("can_manage_events", mine["manage_events"] == true)) }
    }

    /** The server's roles, @everyone included. */
    suspend fun loadServerCustomRoles(serverId: Int) {
        val res = api.get("servers/custom_roles.php?server_id=$serverId")
        val arr = res.data?.optJSONArray("roles")
        if (res.success && arr != null && _state.value.activeServerId == serverId) {
            _state.update { it.copy(serverRoles = jsonObjects(arr).map(JsonParsers::parseRole)) }
        }
    }

    fun setMemberRoles(userId: Int, roleIds: List<Int>) {
        val sid = _state.value.activeServerId
        vmScope.launch { setMemberRolesRequest(roleIds, sid, userId) }
    }

    /** The user's own nickname in the open server, or (targetUserId > 0) another member's. */
    fun updateMyServerNickname(nickname: String, targetUserId: Int) {
        val sid = _state.value.activeServerId
        vmScope.launch { updateMyServerNickname(sid, nickname, targetUserId) }
    }

    fun kickMember(userId: Int) = moderate(JSONObject().put("action", "kick").put("user_id", userId), "Üye sunucudan atıldı.")

    fun banMember(userId: Int, reason: String) =
        moderate(JSONObject().put("action", "ban").put("user_id", userId).put("reason", reason.trim()), "Üye yasaklandı.")

    /** Mutes the member for the given minutes; 0 lifts a timeout. */
    fun timeoutMember(userId: Int, minutes: Int) = moderate(
        JSONObject().put("action", "timeout").put("user_id", userId).put("minutes", minutes),
        if (minutes > 0) "Üyeye zaman aşımı uygulandı." else "Zaman aşımı kaldırıldı.",
    )

    fun unbanMember(userId: Int) = moderate(JSONObject().put("action", "unban").put("user_id", userId), "Yasak kaldırıldı.")

    private fun moderate(body: JSONObject, done: String) {
        val sid = _state.value.activeServerId
        serverAction("servers/moderation.php", body.put("server_id", sid), done) {
            loadMembers(sid)
            if (_state.value.showServerSettingsScreen) loadServerBans(sid)
        }
    }

    fun closeUserPopover() {
        _state.update { it.copy(activeUserPopover = null, activeUserPopoverFromServer = false) }
    }

    fun openLocaTagCard(tag: LocaTag) {
        _state.update { it.copy(activeLocaCard = tag) }
    }

    fun closeLocaTagCard() {
        _state.update { it.copy(activeLocaCard = null) }
    }

    /** Shows or closes the open server's settings; showing loads what its tabs list. */
    fun openServerSettings(show: Boolean) {
        _state.update { it.copy(showServerSettingsScreen = show) }
        val sid = _state.value.activeServerId
        if (!show || sid <= 0) return
        vmScope.launch {
            val perms = _state.value.myServerPermissions
            launch { loadServerPrimaum(sid) }
            if (_state.value.servers.any { it.id == sid && it.isLoca }) launch { loadLocaTagIcons() }
            loadServerCustomRoles(sid)
            loadServerEmojis(sid)
            loadServerAutoMod(sid)
            loadServerAfk(sid)
            loadServerBots(sid)
            if (perms["ban_members"] == true) loadServerBans(sid)
            if (perms["manage_server"] == true) {
                loadServerInvites(sid)
                loadServerAuditLog(sid)
            }
        }
    }

    /** The server's Primaum level, how many members its next level still needs and its perks, for the settings' Primaum card. */
    private suspend fun loadServerPrimaum(serverId: Int) {
        _state.update { it.copy(activePrimaumModalServerId = serverId, isPrimaumModalLoading = true) }
        val info = api.get("servers/primaum.php?server_id=$serverId").data?.optJSONObject("primaum")?.let(JsonParsers::parseServerPrimaumInfo)
        _state.update { it.copy(activePrimaumInfo = info ?: it.activePrimaumInfo, isPrimaumModalLoading = false) }
    }

    /** The tag icons a Loca server's owner picks from in the overview tab. */
    private suspend fun loadLocaTagIcons() {
        val arr = api.get("servers/loca_tag_icons.php").data?.optJSONArray("icons") ?: return
        _state.update { it.copy(locaTagIcons = (0 until arr.length()).map(arr::optString).filter(String::isNotBlank)) }
    }

    /** Saves the overview tab; the AFK pair goes to its own endpoint when it changed. */
    fun updateServer(
        name: String,
        description: String,
        inviteCode: String?,
        iconUrl: String?,
        bannerUrl: String?,
        locaTag: String?,
        locaTagIconRaw: String?,
        isDiscoverable: Boolean,
        requireApproval: Boolean,
        disableLinkPreviews: Boolean,
        afkChannelId: Int,
        afkTimeout: Int,
    ) {
        val s = _state.value
        val sid = s.activeServerId
        val body = JSONObject()
            .put("server_id", sid)
            .put("name", name.trim())
            .put("description", description.trim())
            .put("is_discoverable", isDiscoverable)
            .put("require_approval", requireApproval)
            .put("disable_link_previews", disableLinkPreviews)
        inviteCode?.let { body.put("invite_code", it) }
        iconUrl?.let { body.put("icon", it) }
        bannerUrl?.let { body.put("banner", it) }
        locaTag?.let { body.put("loca_tag", it) }
        locaTagIconRaw?.let { body.put("loca_tag_icon", it) }
        _state.update { it.copy(isBusy = true) }
        vmScope.launch {
            try {
                if (afkChannelId != s.serverAfkChannelId || afkTimeout != s.serverAfkTimeout) saveServerAfkSettings(sid, afkChannelId, afkTimeout)
                val res = api.post("servers/update.php", body)
                showToast(res.message.ifBlank { if (res.success) "Sunucu ayarları kaydedildi." else "Sunucu ayarları kaydedilemedi." }, !res.success)
                if (res.success) {
                    loadServers(sid)
                    loadServerAuditLog(sid)
                }
            } finally {
                _state.update { it.copy(isBusy = false) }
            }
        }
    }

    fun uploadServerIcon(context: Context, uri: Uri, allowAnimated: Boolean, onComplete: () -> Unit) =
        uploadServerImage("icon", context, uri, allowAnimated, onComplete)

    fun uploadServerBanner(context: Context, uri: Uri, allowAnimated: Boolean, onComplete: () -> Unit) =
        uploadServerImage("banner", context, uri, allowAnimated, onComplete)

    /** An animated (GIF) image is refused here unless the server's perks allow it. */
    private fun uploadServerImage(kind: String, context: Context, uri: Uri, allowAnimated: Boolean, onComplete: () -> Unit) {
        val sid = _state.value.activeServerId
        if (!allowAnimated && context.contentResolver.getType(uri).orEmpty().contains("gif", ignoreCase = true)) {
            showToast("Hareketli (GIF) görsel için Primaum Seviye 1 gerekir.", true)
            onComplete()
            return
        }
        vmScope.launch {
            try {
                val res = api.postMultipart("servers/media.php", mapOf("server_id" to sid.toString(), "kind" to kind), mapOf("file" to uri))
                showToast(res.message.ifBlank { if (res.success) "Görsel güncellendi." else "Görsel yüklenemedi." }, !res.success)
                if (res.success) loadServers(sid)
            } finally {
                onComplete()
            }
        }
    }

    /** Deletes the server (the owner only); the settings close and the rail moves on to another server. */
    fun deleteServer(serverId: Int = _state.value.activeServerId) {
        vmScope.launch {
            val res = api.post("servers/delete.php", JSONObject().put("server_id", serverId))
            showToast(res.message.ifBlank { if (res.success) "Sunucu silindi." else "Sunucu silinemedi." }, !res.success)
            if (!res.success) return@launch
            _state.update { it.copy(showServerSettingsScreen = false, activeServerId = if (it.activeServerId == serverId) 0 else it.activeServerId) }
            loadServers()
        }
    }

    suspend fun loadServerJoinRequests(serverId: Int) {
        if (serverId <= 0) return
        _state.update { it.copy(joinRequestsLoading = true) }
        val res = api.get("servers/join_requests.php?server_id=$serverId")
        val arr = res.data?.optJSONArray("requests")
        _state.update {
            it.copy(joinRequestsLoading = false, serverJoinRequests = if (res.success && arr != null) jsonObjects(arr).map(JsonParsers::parseJoinRequest) else it.serverJoinRequests)
        }
    }

    /** Approves the join request with this id; the server takes the requesting user. */
    fun approveJoinRequest(requestId: Int) = answerJoinRequest("approve", requestId)

    fun rejectJoinRequest(requestId: Int) = answerJoinRequest("reject", requestId)

    fun approveAllPendingJoinRequests() = answerJoinRequest("approve_all", 0)

    private fun answerJoinRequest(action: String, requestId: Int) {
        val sid = _state.value.activeServerId
        val userId = _state.value.serverJoinRequests.firstOrNull { it.id == requestId }?.userId ?: 0
        vmScope.launch {
            handleServerJoinRequest(sid, action, userId)
            loadServerAuditLog(sid)
        }
    }

    fun createServerRole(name: String, color: String, permissions: Map<String, Boolean>) {
        val sid = _state.value.activeServerId
        vmScope.launch {
            createCustomRole(permissions, sid, name, color)
            loadServerAuditLog(sid)
        }
    }

    fun updateServerRole(roleId: Int, name: String, color: String, permissions: Map<String, Boolean>) {
        val sid = _state.value.activeServerId
        vmScope.launch {
            updateCustomRole(permissions, sid, roleId, name, color)
            loadServerAuditLog(sid)
        }
    }

    fun deleteServerRole(roleId: Int) {
        val sid = _state.value.activeServerId
        val body = JSONObject().put("_method", "DELETE").put("action", "delete").put("server_id", sid).put("role_id", roleId).put("id", roleId)
        serverAction("servers/custom_roles.php", body, "Rol silindi.") {
            loadServerCustomRoles(sid)
            loadMembers(sid)
        }
    }

    /** A new invite link to the open server, with no use limit or expiry. */
    fun createServerInvite() {
        val sid = _state.value.activeServerId
        serverAction("servers/invites.php", JSONObject().put("server_id", sid), "Davet bağlantısı oluşturuldu.") { loadServerInvites(sid) }
    }

    fun deleteServerInvite(inviteId: Int) {
        val sid = _state.value.activeServerId
        val body = JSONObject().put("_method", "DELETE").put("server_id", sid).put("invite_id", inviteId).put("id", inviteId)
        serverAction("servers/invites.php", body, "Davet silindi.") { loadServerInvites(sid) }
    }

    fun addBotToServer(botId: Int) = botAction("add", botId, "Bot sunucuya eklendi.")

    fun removeBotFromServer(botId: Int) = botAction("remove", botId, "Bot sunucudan çıkarıldı.")

    private fun botAction(action: String, botId: Int, done: String) {
        val sid = _state.value.activeServerId
        serverAction("servers/bots.php", JSONObject().put("action", action).put("server_id", sid).put("bot_id", botId), done) {
            loadServerBots(sid)
            loadMembers(sid)
        }
    }

    fun uploadServerEmoji(name: String, uri: Uri) {
        val sid = _state.value.activeServerId
        vmScope.launch {
            val res = api.postMultipart("servers/emojis.php", mapOf("server_id" to sid.toString(), "name" to name.trim()), mapOf("file" to uri))
            showToast(res.message.ifBlank { if (res.success) "Emoji yüklendi." else "Emoji yüklenemedi." }, !res.success)
            if (res.success) {
                loadServerEmojis(sid)
                loadServerAuditLog(sid)
            }
        }
    }

    fun deleteServerEmoji(emojiId: Int) {
        val sid = _state.value.activeServerId
        val body = JSONObject().put("_method", "DELETE").put("server_id", sid).put("emoji_id", emojiId).put("id", emojiId)
        serverAction("servers/emojis.php", body, "Emoji silindi.") { loadServerEmojis(sid) }
    }

    fun saveServerAutoMod(settings: AutoModSettings) {
        val sid = _state.value.activeServerId
        val json = JSONObject()
            .put("verification_level", settings.verificationLevel)
            .put("anti_raid", settings.antiRaid)
            .put("anti_spam", settings.antiSpam)
            .put("block_invites", settings.blockInvites)
            .put("block_links", settings.blockLinks)
            .put("block_caps", settings.blockCaps)
            .put("max_mentions", settings.maxMentions)
        serverAction("servers/automod.php", JSONObject().put("server_id", sid).put("settings", json), "AutoMod ayarları kaydedildi.") { loadServerAutoMod(sid) }
    }

    suspend fun loadServerEvents(serverId: Int) {
        val res = api.get("servers/events.php?server_id=$serverId")
        val data = res.data
        if (!res.success || data == null || _state.value.activeServerId != serverId) return
        _state.update {
            it.copy(serverEvents = jsonObjects(data.optJSONArray("events")).map(JsonParsers::parseServerEvent), canManageEvents = data.optBoolean("can_manage_events", it.canManageEvents))
        }
    }

    /** startTime: "YYYY-AA-GG SS:DD"; channelId > 0 holds the event in that voice channel. */
    fun createServerEvent(title: String, description: String, startTime: String, channelId: Int?) {
        val sid = _state.value.activeServerId
        vmScope.launch { createServerEventAction(sid, title, description, startTime, channelId) }
    }

    fun deleteServerEvent(eventId: Int) {
        val sid = _state.value.activeServerId
        serverAction("servers/events.php", JSONObject().put("action", "delete").put("server_id", sid).put("event_id", eventId), "Etkinlik silindi.") { loadServerEvents(sid) }
    }

    fun toggleEventInterest(eventId: Int) {
        val sid = _state.value.activeServerId
        vmScope.launch {
            val res = api.post("servers/events.php", JSONObject().put("action", "interest").put("server_id", sid).put("event_id", eventId))
            if (res.success) loadServerEvents(sid) else showToast(res.message.ifBlank { "İşlem başarısız." }, true)
        }
    }

    /** Posts a settings change, shows the outcome and, once it succeeded, reloads what it changed and the audit log. */
    private fun serverAction(endpoint: String, body: JSONObject, done: String, reload: suspend () -> Unit) {
        val sid = body.optInt("server_id")
        vmScope.launch {
            val res = api.post(endpoint, body)
            showToast(res.message.ifBlank { if (res.success) done else "İşlem başarısız." }, !res.success)
            if (!res.success) return@launch
            reload()
            if (_state.value.showServerSettingsScreen) loadServerAuditLog(sid)
        }
    }

    /** GETs a list of the open server's settings and stores it, unless the user moved to another server meanwhile. */
    private suspend fun <T> loadServerList(endpoint: String, key: String, serverId: Int, parse: (JSONObject) -> T?, store: (AppUiState, List<T>) -> AppUiState) {
        val res = api.get("$endpoint?server_id=$serverId")
        val arr = res.data?.optJSONArray(key)
        if (res.success && arr != null && _state.value.activeServerId == serverId) {
            val items = jsonObjects(arr).mapNotNull(parse)
            _state.update { store(it, items) }
        }
    }

    private suspend fun loadServerInvites(serverId: Int) =
        loadServerList("servers/invites.php", "invites", serverId, JsonParsers::parseServerInvite) { s, l -> s.copy(serverInvites = l) }

    private suspend fun loadServerBans(serverId: Int) =
        loadServerList("servers/bans.php", "bans", serverId, JsonParsers::parseServerBan) { s, l -> s.copy(serverBans = l) }

    private suspend fun loadServerAuditLog(serverId: Int) {
        if (_state.value.myServerPermissions["manage_server"] != true) return
        loadServerList("servers/audit_log.php", "logs", serverId, JsonParsers::parseAuditLog) { s, l -> s.copy(serverAuditLogs = l) }
    }

    /** The open server's emojis; chat text and reactions find them (and those of servers opened before) by lowercased name. */
    private suspend fun loadServerEmojis(serverId: Int) =
        loadServerList("servers/emojis.php", "emojis", serverId, JsonParsers::parseServerEmoji) { s, l ->
            s.copy(serverEmojis = l, globalEmojiCatalog = s.globalEmojiCatalog + (s.memberEmojis + l).associate { it.name.lowercase() to it.imageUrl })
        }

    private suspend fun loadServerBots(serverId: Int) {
        loadServerList("servers/bots.php", "bots", serverId, JsonParsers::parseServerBot) { s, l -> s.copy(serverBots = l) }
        loadServerList("servers/bots.php", "my_bots", serverId, JsonParsers::parseServerBot) { s, l -> s.copy(availableMyBotsForServer = l) }
    }

    private suspend fun loadServerAutoMod(serverId: Int) {
        val res = api.get("servers/automod.php?server_id=$serverId")
        val obj = res.data?.optJSONObject("automod")
        if (res.success && obj != null) _state.update { it.copy(autoModSettings = JsonParsers.parseAutoModSettings(obj)) }
    }

    private suspend fun loadServerAfk(serverId: Int) {
        val res = api.get("servers/afk.php?server_id=$serverId")
        val data = res.data
        if (res.success && data != null) {
            _state.update { it.copy(serverAfkChannelId = data.optInt("afk_channel_id", 0), serverAfkTimeout = data.optInt("afk_timeout", 300)) }
        }
    }

    private fun jsonObjects(arr: JSONArray?): List<JSONObject> = (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }

    // --- Voice channels ---

    /** The voice participants last applied, as text; "" lets the next sync apply whatever comes. */
    var lastVoiceStateJson: String = ""
    private var voicePollJob: Job? = null

    init {
        voiceManager.onFetchVoiceToken = { channelId -> api.get("voice/token.php?channel_id=$channelId").takeIf { it.success }?.data }
        voiceManager.onSendP2PSignal = { channelId, toUserId, type, signal ->
            api.post("voice/signal.php", JSONObject().put("channel_id", channelId).put("to_user_id", toUserId).put("type", type).put("signal", signal))
        }
        voiceManager.onSpeakingChanged = { speaking ->
            _state.update { it.copy(isSelfSpeaking = speaking) }
            _state.value.activeVoiceChannel?.let { vc -> vmScope.launch { sendVoiceState(vc.id, speaking) } }
        }
        // A share that starts, or ends (from the stage, the system or leaving), is told to the channel.
        vmScope.launch {
            voiceManager.isLocalScreenSharing.drop(1).collect { sharing ->
                BrivotorOngoingCallBridge.updateScreenSharing(sharing)
                val vc = _state.value.activeVoiceChannel
                if (sharing) BrivotorSoundEngine.playScreenShareStart() else BrivotorSoundEngine.playScreenShareStop()
                if (vc != null) if (sharing) startScreenShareRequest(vc.id) else stopScreenShareRequest(vc.id)
            }
        }
    }

    /**
     * Joins the voice channel (leaving the one the user is in) where its permissions let me connect,
     * muted where they do not let me speak; tapping the joined one opens its stage.
     */
    private fun joinVoiceChannel(channel: ChannelModel) {
        val s = _state.value
        if (s.activeVoiceChannel?.id == channel.id) return openVoiceStage(true)
        val me = s.currentUser ?: return
        val perms = channelPermissions(channel)
        if (perms["connect"] != true) return showToast("Bu sesli kanala bağlanma iznin yok.", true)
        val muted = s.isVoiceMuted || perms["speak"] != true
        if (muted != s.isVoiceMuted) {
            _state.update { it.copy(isVoiceMuted = true) }
            voiceManager.setMuted(true)
        }
        vmScope.launch {
            endVoiceSession()
            val res = api.post("voice/join.php", JSONObject().put("channel_id", channel.id).put("muted", muted).put("deafened", s.isVoiceDeafened))
            val arr = res.data?.optJSONArray("participants")
            if (!res.success || arr == null) return@launch showToast(res.message.ifBlank { "Sesli kanala bağlanılamadı." }, true)
            val joined = channel.copy(voiceUsers = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(JsonParsers::parseVoiceParticipant) })
            _state.update { st -> st.copy(activeVoiceChannel = joined, isSelfSpeaking = false, watchedStreamUserId = 0, channels = st.channels.map { if (it.id == joined.id) joined else it }) }
            voiceManager.startSession(joined.id, me.id, joined.voiceUsers)
            BrivotorSoundEngine.playVoiceJoin()
            val server = _state.value.servers.firstOrNull { it.id == joined.serverId }
            BrivotorOngoingCallBridge.update(true, isDmCall = false, title = joined.name, subtitle = server?.name.orEmpty(), avatarUrl = server?.iconUrl, isMuted = muted, isDeafened = s.isVoiceDeafened, isScreenSharing = false)
            BrivotorRealtimeService.startOrUpdate(appContext(), inOngoingVoice = true, ongoingTitle = joined.name, ongoingSubtitle = server?.name.orEmpty())
            lastVoiceStateJson = ""
            voicePollJob = vmScope.launch {
                while (true) {
                    delay(2_500L)
                    syncVoiceStatesNow()
                }
            }
        }
    }

    /** Ends the local side of the voice session: engine, state, sounds, the ongoing-call bridge and notification. */
    private fun endVoiceSession() {
        val vc = _state.value.activeVoiceChannel ?: return
        val myId = _state.value.currentUser?.id ?: 0
        voicePollJob?.cancel()
        voiceManager.stopSession()
        _state.update { st ->
            st.copy(
                activeVoiceChannel = null,
                showVoiceStageScreen = false,
                isSelfSpeaking = false,
                watchedStreamUserId = 0,
                channels = st.channels.map { if (it.id == vc.id) it.copy(voiceUsers = it.voiceUsers.filter { p -> p.userId != myId }) else it },
            )
        }
        BrivotorSoundEngine.playVoiceLeave()
        BrivotorOngoingCallBridge.update(false)
        BrivotorRealtimeService.startOrUpdate(appContext(), inOngoingVoice = false)
    }

    fun leaveVoiceChannel() {
        val vc = _state.value.activeVoiceChannel ?: return
        endVoiceSession()
        vmScope.launch {
            api.post("voice/leave.php", JSONObject().put("channel_id", vc.id))
            lastVoiceStateJson = ""
            syncVoiceStatesNow()
        }
    }

    /** Sets the user's flags in the joined channel, then shows the channel as the server has it. */
    private fun postVoiceFlags(flags: JSONObject) {
        val vc = _state.value.activeVoiceChannel ?: return
        vmScope.launch {
            api.post("voice/state.php", flags.put("channel_id", vc.id))
            lastVoiceStateJson = ""
            syncVoiceStatesNow()
        }
    }

    /** In a voice channel whose permissions deny speaking the microphone stays muted. */
    fun toggleVoiceMute() {
        val muted = !_state.value.isVoiceMuted
        val vc = _state.value.activeVoiceChannel
        if (!muted && vc != null && channelPermissions(vc)["speak"] != true) return showToast("Bu kanalda konuşma iznin yok.", true)
        _state.update { it.copy(isVoiceMuted = muted) }
        voiceManager.setMuted(muted)
        if (muted) BrivotorSoundEngine.playMute() else BrivotorSoundEngine.playUnmute()
        BrivotorOngoingCallBridge.updateAudioFlags(muted, _state.value.isVoiceDeafened)
        postVoiceFlags(JSONObject().put("muted", muted))
    }

    fun toggleVoiceDeafen() {
        val deafened = !_state.value.isVoiceDeafened
        _state.update { it.copy(isVoiceDeafened = deafened) }
        voiceManager.setDeafened(deafened)
        if (deafened) BrivotorSoundEngine.playDeafen() else BrivotorSoundEngine.playUndeafen()
        BrivotorOngoingCallBridge.updateAudioFlags(_state.value.isVoiceMuted, deafened)
        postVoiceFlags(JSONObject().put("deafened", deafened))
    }

    fun toggleVoiceSpeakerphone() {
        voiceManager.setSpeakerphone(!voiceManager.isSpeakerOn.value)
    }

    /** The UI asks for CAMERA before turning it on. */
    fun toggleLocalCamera() {
        val on = !voiceManager.isLocalCameraOn.value
        if (on && !mayStream()) return
        voiceManager.setLocalCamera(on)
        postVoiceFlags(JSONObject().put("camera", on))
    }

    /** Whether I may share video (camera, screen) where I am; in a voice channel that denies it a toast says so. */
    fun mayStream(): Boolean {
        val vc = _state.value.activeVoiceChannel ?: return true
        return (channelPermissions(vc)["stream"] == true).also { if (!it) showToast("Bu kanalda kamera ve ekran paylaşma iznin yok.", true) }
    }

    fun switchLocalCameraFacing() {
        voiceManager.switchCameraFacing()
    }

    /** With the consent result of the screen capture prompt. */
    fun startScreenShare(resultCode: Int, data: Intent) {
        vmScope.launch {
            if (!voiceManager.startLocalScreenShare(resultCode, data)) showToast("Ekran paylaşımı başlatılamadı.", true)
        }
    }

    fun stopScreenShare() {
        if (voiceManager.isLocalScreenSharing.value) voiceManager.stopLocalScreenShare(false)
    }

    /** Watches a stream: "<user id>:<source>" or "local:<source>" (the user's own); "" watches none. */
    fun selectVideoStream(streamKey: String) {
        val owner = streamKey.substringBefore(':')
        val userId = if (owner == "local") _state.value.currentUser?.id ?: 0 else owner.toIntOrNull() ?: 0
        _state.update { it.copy(watchedStreamUserId = userId, watchedStreamSource = if (userId > 0) streamKey.substringAfter(':') else "screen") }
    }

    fun openVoiceStage(show: Boolean) {
        _state.update { it.copy(showVoiceStageScreen = show) }
    }

    // The call overlay also serves a DM call: its two actions.
    fun openDmCallScreen(show: Boolean) {
        _state.update { it.copy(showDmCallScreen = show) }
    }

    /** Hangs up this side of the DM call and leaves it on the server, as the notification's hang-up does. */
    fun endActiveDmCall() {
        if (_state.value.activeDmCall == null) return
        dmCallPollJob?.cancel()
        BrivotorSoundEngine.stopCallRing()
        voiceManager.stopSession()
        _state.update { it.copy(activeDmCall = null, showDmCallScreen = false) }
        BrivotorOngoingCallBridge.update(false)
        BrivotorRealtimeService.startOrUpdate(appContext(), inOngoingVoice = false)
        vmScope.launch { api.post("dm/call.php", JSONObject().put("action", "leave_all")) }
    }

    /**
     * The voice channels of the user's servers with their participants (applied when they differ
     * from lastVoiceStateJson), and the engine signals other members sent the user.
     */
    suspend fun syncVoiceStatesNow() {
        val res = api.get("voice/state.php")
        val data = res.data?.takeIf { res.success } ?: return
        val vcId = _state.value.activeVoiceChannel?.id ?: 0
        val signals = data.optJSONArray("signals")
        for (i in 0 until (signals?.length() ?: 0)) {
            val sig = signals!!.optJSONObject(i) ?: continue
            if (sig.optInt("channel_id") == vcId) voiceManager.handleRemoteSignal(sig.optInt("from_user_id"), sig.optString("type"), sig.optJSONObject("signal") ?: JSONObject())
        }
        val chans = data.optJSONArray("channels") ?: return
        if (chans.toString() == lastVoiceStateJson) return
        lastVoiceStateJson = chans.toString()
        val byChannel = (0 until chans.length()).mapNotNull { chans.optJSONObject(it) }.associate { ch ->
            val arr = ch.optJSONArray("participants")
            ch.optInt("channel_id") to (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr!!.optJSONObject(i)?.let(JsonParsers::parseVoiceParticipant) }
        }
        _state.update { st ->
            st.copy(
                channels = st.channels.map { ch -> byChannel[ch.id]?.let { ch.copy(voiceUsers = it) } ?: ch },
                activeVoiceChannel = st.activeVoiceChannel?.let { vc -> byChannel[vc.id]?.let { vc.copy(voiceUsers = it) } ?: vc },
            )
        }
        _state.value.activeVoiceChannel?.let { voiceManager.updateParticipants(it.voiceUsers) }
    }

    // --- Profile, decor, wallet, app settings, developer portal ---

    suspend fun refreshMeProfile() {
        val result = api.get("users/me.php")
        val user = result.data?.let { it.optJSONObject("user") ?: it }
        if (result.success && user != null) _state.update { it.copy(currentUser = JsonParsers.parseUserProfile(user)) }
    }

    /** What the profile tab shows: the user, the decor catalogs, the wallet and the taggable Loca servers. */
    fun loadProfileData() {
        vmScope.launch { refreshMeProfile() }
        vmScope.launch { loadCosmeticCatalogs() }
        vmScope.launch { loadPricoinWallet() }
        vmScope.launch { loadMyLocaServers() }
    }

    /** Saves the edited name, bio and status with a new or removed avatar and banner. */
    fun saveProfile(
        displayName: String,
        bio: String,
        status: String,
        avatarUri: Uri?,
        bannerUri: Uri?,
        removeAvatar: Boolean,
        removeBanner: Boolean,
        onSaved: () -> Unit,
    ) {
        vmScope.launch {
            val fields = mapOf(
                "display_name" to displayName.trim(),
                "bio" to bio.trim(),
                "status" to status,
                "remove_avatar" to if (removeAvatar) "1" else "0",
                "remove_banner" to if (removeBanner) "1" else "0",
            )
            val files = listOfNotNull(avatarUri?.let { "avatar" to it }, bannerUri?.let { "banner" to it }).toMap()
            val result = api.postMultipart("users/profile.php", fields, files)
            if (!result.success) {
                showToast(result.message.ifBlank { "Profil kaydedilemedi." }, true)
                return@launch
            }
            refreshMeProfile()
            showToast("Profil güncellendi!")
            onSaved()
        }
    }

    fun saveUserExtras(connections: List<UserConnection>, emoji: String, statusText: String) {
        vmScope.launch { saveUserExtrasRequest(connections, emoji, statusText) }
    }

    /** Status tiles and the custom status of the quick dock; the status image travels as the status emoji. */
    fun quickUpdatePresence(status: String, statusImgPath: String, customText: String) {
        vmScope.launch {
            val body = JSONObject()
                .put("status", status)
                .put("custom_status_emoji", statusImgPath)
                .put("custom_status_text", customText.trim())
            val result = api.post("users/profile.php", body)
            if (result.success) refreshMeProfile() else showToast(result.message.ifBlank { "Durum güncellenemedi." }, true)
        }
    }

    /** A picture from the phone's gallery for the custom status: uploaded, then its address handed to onUploaded. */
    fun uploadStatusIcon(uri: Uri, onUploaded: (String) -> Unit) {
        vmScope.launch {
            val result = api.uploadStatusIcon(uri)
            val url = result.data?.optString("url").orEmpty()
            if (result.success && url.isNotBlank()) onUploaded(url) else showToast(result.message.ifBlank { "Durum simgesi yüklenemedi." }, true)
        }
    }

    fun equipLocaTag(serverId: Int) {
        vmScope.launch {
            val result = api.post("users/profile.php", JSONObject().put("loca_tag_server_id", serverId))
            if (!result.success) {
                showToast(result.message.ifBlank { "Loca tagı kaydedilemedi." }, true)
                return@launch
            }
            refreshMeProfile()
            showToast(if (serverId == 0) "Loca tagı kaldırıldı." else "Loca tagı güncellendi!")
        }
    }


    private suspend fun loadMyLocaServers() {
        val result = api.get("servers/index.php")
        val arr = result.data?.optJSONArray("servers") ?: return
        val servers = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(JsonParsers::parseServer) }
        _state.update { s -> s.copy(myLocaServers = servers.filter { it.isLoca && !it.locaTag.isNullOrBlank() }) }
    }

    suspend fun loadCosmeticCatalogs() {
        val user = _state.value.currentUser
        val isAdmin = user?.role == "admin"
        suspend fun items(endpoint: String, folder: String): List<DecorItem>? {
            val arr = api.get(endpoint).data?.optJSONArray("items") ?: return null
            return (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { JsonParsers.parseDecorItem(it, folder, user?.id ?: 0, isAdmin) }
            }
        }
        items("users/member_frames.php", "memberframe")?.let { frames ->
            _state.update {
                it.copy(
                    officialFrames = frames.filter { f -> !f.isCommunity && !f.isBloody },
                    bloodyFrames = frames.filter { f -> !f.isCommunity && f.isBloody },
                    communityFrames = frames.filter { f -> f.isCommunity },
                )
            }
        }
        items("users/member_themes.php", "membertheme")?.let { themes ->
            _state.update { it.copy(officialThemes = themes.filterNot(DecorItem::isCommunity), communityThemes = themes.filter(DecorItem::isCommunity)) }
        }
        items("users/member_popovers.php", "memberpopover")?.let { popovers ->
            _state.update { it.copy(officialPopovers = popovers.filterNot(DecorItem::isCommunity), communityPopovers = popovers.filter(DecorItem::isCommunity)) }
        }
    }

    /** Wears an owned decor item; fieldKey is member_frame, member_theme or member_popover, "none" takes it off. */
    fun equipDecorItem(fieldKey: String, itemId: String) {
        vmScope.launch { equipDecorItemRequest(fieldKey, itemId) }
    }

    fun deleteCommunityDecor(kind: String, item: DecorItem) {
        vmScope.launch { deleteCommunityDecorAction(kind, item) }
    }

    /** A community item's creator sets its price (kind: frame, theme, popover). */
    fun updateCommunityDecorPrice(kind: String, item: DecorItem, price: Int, onDone: () -> Unit) {
        vmScope.launch {
            val endpoint = when (kind) {
                "frame" -> "users/member_frames.php"
                "theme" -> "users/member_themes.php"
                else -> "users/member_popovers.php"
            }
            val result = api.post("$endpoint?action=update_price", JSONObject().put("db_id", item.dbId).put("price", price))
            onDone()
            if (!result.success) {
                showToast(result.message.ifBlank { "Fiyat kaydedilemedi." }, true)
                return@launch
            }
            showToast("Fiyat güncellendi.")
            loadCosmeticCatalogs()
        }
    }

    suspend fun loadPricoinWallet() {
        val result = api.get("users/pricoin.php")
        val data = result.data
        if (result.success && data != null) _state.update { it.copy(pricoinWallet = JsonParsers.parsePricoinWallet(data)) }
    }

    /** Spends the coin balance on a decor item (kind: frame, theme, popover); it is the user's from then on. */
    fun purchaseDecorItem(kind: String, item: DecorItem, onDone: () -> Unit) {
        vmScope.launch {
            val body = JSONObject().put("action", "purchase").put("kind", kind).put("item_id", item.id)
            val result = api.post("users/pricoin.php", body)
            onDone()
            val data = result.data
            if (!result.success || data == null) {
                showToast(result.message.ifBlank { "Satın alma başarısız." }, true)
                return@launch
            }
            _state.update { it.copy(pricoinWallet = JsonParsers.parsePricoinWallet(data)) }
            showToast("${item.name} satın alındı!")
            loadCosmeticCatalogs()
        }
    }

    /** The register form's referral banner names the owner of the code. */
    fun loadPendingPricoinInviter(code: String) {
        vmScope.launch {
            val result = api.get("users/referral.php?code=" + Uri.encode(code.trim()))
            val inviter = result.data?.optJSONObject("inviter")
            _state.update {
                it.copy(
                    pendingPricoinInviter = inviter?.let { o ->
                        PendingReferralInviter(
                            code = o.str("code", code),
                            username = o.str("username"),
                            displayName = o.str("display_name", o.str("username")),
                            avatarUrl = resolveOptionalMediaUrl(o.nullableStr("avatar")),
                            inviteCount = o.numInt("invite_count", 0),
                        )
                    },
                )
            }
        }
    }

    /** Applies the change at once (the theme follows theme_variant), then saves it; null removes a key. */
    fun saveUserAppSetting(updates: Map<String, Any?>) {
        _state.update { s ->
            val merged = s.userSettingsMap.toMutableMap()
            updates.forEach { (key, value) -> if (value == null) merged.remove(key) else merged[key] = value }
            s.copy(userSettingsMap = merged)
        }
        vmScope.launch { saveUserAppSettingRequest(updates) }
    }

    fun openAppSettings(show: Boolean) {
        _state.update { it.copy(showAppSettingsScreen = show) }
        if (show) vmScope.launch { loadActiveSessions() }
    }

    suspend fun loadActiveSessions() {
        val arr = api.get("users/sessions.php").data?.optJSONArray("sessions") ?: return
        val sessions = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                ActiveSessionItem(
                    id = o.numInt("id"),
                    deviceLabel = o.str("device_label", o.str("device", "")),
                    ipAddress = o.str("ip_address", ""),
                    createdAt = o.str("created_at", ""),
                    isCurrent = o.boolVal("is_current"),
                )
            }
        }
        _state.update { it.copy(activeSessions = sessions) }
    }

    fun revokeSession(revokeAllOthers: Boolean, sessionId: Int) {
        vmScope.launch { revokeSessionRequest(revokeAllOthers, sessionId) }
    }

    fun loadOwnedBots() {
        vmScope.launch {
            val arr = api.get("bots/my_bots.php").data?.optJSONArray("bots") ?: return@launch
            val bots = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { o ->
                    OwnedBotApp(
                        id = o.numInt("id"),
                        userId = o.numInt("user_id"),
                        clientId = o.str("client_id"),
                        name = o.str("name"),
                        username = o.str("username"),
                        description = o.str("description"),
                        avatarUrl = resolveMediaUrl(o.nullableStr("avatar"), "$BRIVOTOR_BASE_URL/defaultbot.png"),
                        isPublic = o.boolVal("is_public"),
                        commandCount = o.numInt("command_count"),
                        serverCount = o.numInt("server_count"),
                    )
                }
            }
            _state.update { it.copy(ownedBots = bots) }
        }
    }

    /** Create, regenerate_token and delete; a token in the answer is shown once. */
    private fun ownedBotAction(body: JSONObject, done: String) {
        vmScope.launch {
            val result = api.post("bots/my_bots.php", body)
            if (!result.success) {
                showToast(result.message.ifBlank { "İşlem başarısız." }, true)
                return@launch
            }
            result.data?.nullableStr("token")?.let { token -> _state.update { it.copy(newlyGeneratedBotToken = token) } }
            showToast(done)
            loadOwnedBots()
        }
    }

    fun createOwnedBot(name: String, username: String, description: String) {
        val body = JSONObject().put("action", "create").put("name", name.trim()).put("username", username.trim()).put("description", description.trim())
        ownedBotAction(body, "Bot uygulaması oluşturuldu.")
    }

    fun regenerateBotToken(botId: Int) = ownedBotAction(JSONObject().put("action", "regenerate_token").put("bot_id", botId), "Yeni token oluşturuldu.")

    fun deleteOwnedBot(botId: Int) = ownedBotAction(JSONObject().put("action", "delete").put("bot_id", botId), "Bot silindi.")

    fun clearDisplayedBotToken() {
        _state.update { it.copy(newlyGeneratedBotToken = null) }
    }

    // --- Channel chat ---

    private var channelLoadJob: Job? = null
    private var realtimeSocket: Socket? = null

    private fun parseMessages(arr: JSONArray?): List<ChatMessage> =
        (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr!!.optJSONObject(i)?.let(JsonParsers::parseMessage) }

    /**
     * The open channel's newest page (or, with aroundId, the page around that message), the first
     * message I had not read, whether slowmode spares me there and the link previews hidden in it.
     * A forum shows its posts instead of messages. Messages that came in while the page loaded and
     * are newer than its last one stay after it.
     */
    private fun loadChannelMessages(channel: ChannelModel, aroundId: Int = 0) {
        channelLoadJob?.cancel()
        _state.update {
            it.copy(channelMessages = emptyList(), channelUnreadAfterMsgId = 0, isLoadingChannelMessages = channel.type != "forum", hasMoreChannelMessages = false, isLoadingOlderChannelMessages = false)
        }
        channelLoadJob = vmScope.launch {
            // A forum shows its posts; a channel's thread counts are brought up to date.
            if (channel.type == "forum") {
                loadForumThreadsForChannel(channel.id)
                return@launch
            }
            if (channel.type != "thread") launch { loadForumThreadsForChannel(channel.id) }
            val around = if (aroundId > 0) "&around_id=$aroundId" else ""
            val res = api.get("channels/messages.php?channel_id=${channel.id}&limit=50$around")
            val data = res.data
            if (_state.value.activeChannel?.id != channel.id) return@launch
            if (!res.success || data == null) {
                _state.update { it.copy(isLoadingChannelMessages = false) }
                showToast(res.message.ifBlank { "Mesajlar yüklenemedi." }, isError = true)
                return@launch
            }
            val messages = parseMessages(data.optJSONArray("messages"))
            val lastRead = data.numInt("last_read_id", 0)
            val me = _state.value.currentUser?.id ?: 0
            val retryAfter = data.numInt("retry_after", 0)
            _state.update { s ->
                s.copy(
                    channelMessages = messages + s.channelMessages.filter { m -> m.id > (messages.lastOrNull()?.id ?: 0) },
                    channelUnreadAfterMsgId = if (lastRead > 0) messages.firstOrNull { it.id > lastRead && it.userId != me }?.id ?: 0 else 0,
                    hasMoreChannelMessages = data.optBoolean("has_more"),
                    isLoadingChannelMessages = false,
                    channelSlowmodeExempt = s.channelSlowmodeExempt + (channel.id to data.optBoolean("slowmode_exempt")),
                    channelSlowmodeUntilMs = if (retryAfter > 0) s.channelSlowmodeUntilMs + (channel.id to System.currentTimeMillis() + retryAfter * 1000L) else s.channelSlowmodeUntilMs,
                )
            }
            loadSuppressedPreviews("channel", channel.id)
        }
    }

    /** The page of channel messages before the oldest one shown. */
    fun loadOlderChannelMessages() {
        val s = _state.value
        val channel = s.activeChannel ?: return
        val oldest = s.channelMessages.firstOrNull { it.id > 0 }?.id ?: return
        if (s.isLoadingOlderChannelMessages || !s.hasMoreChannelMessages) return
        _state.update { it.copy(isLoadingOlderChannelMessages = true) }
        vmScope.launch {
            val res = api.get("channels/messages.php?channel_id=${channel.id}&limit=50&before_id=$oldest")
            val older = if (res.success) parseMessages(res.data?.optJSONArray("messages")) else emptyList()
            _state.update {
                if (it.activeChannel?.id != channel.id) it.copy(isLoadingOlderChannelMessages = false)
                else it.copy(
                    channelMessages = older.filter { o -> it.channelMessages.none { m -> m.id == o.id } } + it.channelMessages,
                    hasMoreChannelMessages = res.success && res.data?.optBoolean("has_more") == true,
                    isLoadingOlderChannelMessages = false,
                )
            }
            if (!res.success) showToast(res.message.ifBlank { "Eski mesajlar yüklenemedi." }, isError = true)
        }
    }

    /** The commands of the server's bots (slash commands and user commands). */
    private suspend fun loadSlashCommands(serverId: Int) {
        val res = api.get("bots/commands.php?server_id=$serverId")
        val arr = res.data?.optJSONArray("commands") ?: return
        if (!res.success || _state.value.activeServerId != serverId) return
        _state.update { it.copy(slashCommands = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(JsonParsers::parseSlashCommand) }) }
    }

    /**
     * Sends to the open channel, unless its slowmode or my timeout in the server still holds me
     * back: then the banner says how long.
     */
    fun sendChannelMessage(content: String, attachmentUris: List<Uri>, replyToId: Int?, voice: File? = null) {
        val s = _state.value
        val channel = s.activeChannel ?: return
        if (content.isBlank() && attachmentUris.isEmpty() && voice == null) return
        val now = System.currentTimeMillis()
        val timeoutUntil = s.serverTimeoutUntilMs[channel.serverId] ?: 0L
        if (timeoutUntil > now) {
            showToast("Zaman aşımındasın: ${(timeoutUntil - now + 59_999) / 60_000} dakika sonra yeniden yazabilirsin.", isError = true)
            return
        }
        val slowUntil = s.channelSlowmodeUntilMs[channel.id] ?: 0L
        if (slowUntil > now && !isSlowmodeExempt(channel)) {
            showToast("Yavaş mod açık: ${(slowUntil - now + 999) / 1000} saniye sonra yeniden yazabilirsin.", isError = true)
            return
        }
        vmScope.launch { sendChannelMessageMulti(attachmentUris, channel, content.trim(), replyToId, voice) }
    }

    /** Whether slowmode spares me in the channel: the server says so, or I manage its messages. */
    fun isSlowmodeExempt(channel: ChannelModel): Boolean =
        _state.value.channelSlowmodeExempt[channel.id] ?: canManageMessages(channel)

    /** Who manages the channel's messages (pins, others' previews). */
    fun canManageMessages(channel: ChannelModel): Boolean = channelPermissions(channel)["manage_messages"] == true

    /** What I may do in the channel, by the server's owner, my roles and the channel's overrides. */
    fun channelPermissions(channel: ChannelModel): Map<String, Boolean> {
        val s = _state.value
        val me = s.currentUser
        val ownerId = s.servers.firstOrNull { it.id == channel.serverId }?.ownerId ?: 0
        return channel.resolveEffectivePermissions(me, ownerId, s.myServerPermissions, s.members.firstOrNull { it.id == me?.id }, s.serverRoles)
    }

    /** A message of the open channel, new (at its place by id) or changed. */
    fun appendOrUpdateChannelMessage(msg: ChatMessage) {
        _state.update { s ->
            if (s.activeChannel?.id != msg.channelId) s
            else if (s.channelMessages.any { it.id == msg.id }) s.copy(channelMessages = s.channelMessages.map { if (it.id == msg.id) msg else it })
            else s.copy(channelMessages = (s.channelMessages + msg).sortedWith(ChatMessageIdAscending()))
        }
    }

    /** Posts to a channel endpoint and puts the message it answers with into the chat. */
    private fun channelMessageAction(endpoint: String, body: JSONObject, failure: String, done: String? = null) {
        vmScope.launch {
            val res = api.post(endpoint, body)
            val m = res.data?.optJSONObject("message")
            if (res.success && m != null) {
                appendOrUpdateChannelMessage(JsonParsers.parseMessage(m))
                done?.let { showToast(it) }
            } else {
                showToast(res.message.ifBlank { failure }, isError = true)
            }
        }
    }

    fun editChannelMessage(message: ChatMessage, content: String) = channelMessageAction(
        "channels/messages.php",
        JSONObject().put("_method", "PUT").put("action", "edit").put("channel_id", message.channelId).put("message_id", message.id).put("content", content.trim()),
        "Mesaj düzenlenemedi.",
    )

    /** Adds my reaction with the emoji, or takes it back. */
    fun toggleChannelReaction(message: ChatMessage, emoji: String) = channelMessageAction(
        "channels/reactions.php",
        JSONObject().put("channel_id", message.channelId).put("message_id", message.id).put("emoji", emoji),
        "Tepki eklenemedi.",
    )

    fun setMessagePinned(message: ChatMessage, pinned: Boolean) = channelMessageAction(
        "channels/pins.php",
        JSONObject().put("action", if (pinned) "pin" else "unpin").put("channel_id", message.channelId).put("message_id", message.id),
        "İşlem yapılamadı.",
        if (pinned) "Mesaj sabitlendi." else "Sabitleme kaldırıldı.",
    )

    /** The open channel's pinned messages, into pinnedMessages. */
    fun loadChannelPins() {
        _state.update { it.copy(pinnedMessages = emptyList()) }
        vmScope.launch { loadPinnedMessages(this@AppViewModel, false) }
    }

    /** Chooses a poll option, or takes the choice back. */
    fun votePoll(messageId: Int, optionIndex: Int) {
        val channel = _state.value.activeChannel ?: return
        channelMessageAction(
            "channels/poll.php",
            JSONObject().put("action", "vote").put("channel_id", channel.id).put("message_id", messageId).put("option_id", optionIndex),
            "Oy verilemedi.",
        )
    }

    /** A poll in the open channel; blank options are left out. */
    fun createChannelPoll(question: String, options: List<String>, allowMultiple: Boolean) {
        val channel = _state.value.activeChannel ?: return
        vmScope.launch { createChannelPoll(options.map { it.trim() }.filter { it.isNotEmpty() }, channel, question, allowMultiple) }
    }

    /** Opens the message's thread, made (with the name, or the server's default) when there is none. */
    fun createMessageThread(message: ChatMessage, name: String) {
        val channel = _state.value.activeChannel ?: return
        vmScope.launch { createOrOpenMessageThreadAction(channel.id, message, name) }
    }

    /** The channel's threads (a forum's posts), into the channel list and the open channel. */
    suspend fun loadForumThreadsForChannel(channelId: Int) {
        val res = api.get("channels/threads.php?channel_id=$channelId")
        val arr = res.data?.optJSONArray("threads")
        if (!res.success || arr == null) {
            showToast(res.message.ifBlank { "Konular yüklenemedi." }, isError = true)
            return
        }
        val threads = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { JsonParsers.parseForumThread(it, channelId) } }
        _state.update { s ->
            s.copy(
                channels = s.channels.map { if (it.id == channelId) it.copy(forumThreads = threads) else it },
                activeChannel = s.activeChannel?.let { if (it.id == channelId) it.copy(forumThreads = threads) else it },
            )
        }
    }

    /** Shares a post in a forum (its file goes up first); onSuccess closes the form. */
    fun createForumPost(channelId: Int, title: String, content: String, attachmentUri: Uri?, onSuccess: () -> Unit) {
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true) }
        vmScope.launch {
            try {
                val body = JSONObject().put("action", "create_post").put("channel_id", channelId).put("name", title.trim()).put("content", content.trim())
                if (attachmentUri != null) {
                    val up = api.uploadChatAttachment(attachmentUri)
                    val url = up.data?.optString("url").orEmpty()
                    if (!up.success || url.isBlank()) {
                        showToast(up.message.ifBlank { "Dosya yüklenemedi." }, isError = true)
                        return@launch
                    }
                    body.put("attachment_url", url).put("attachment_type", up.data?.optString("attachment_type", "image"))
                }
                val res = api.post("channels/threads.php", body)
                if (!res.success) {
                    showToast(res.message.ifBlank { "Gönderi paylaşılamadı." }, isError = true)
                    return@launch
                }
                showToast("Gönderi paylaşıldı.")
                onSuccess()
                loadForumThreadsForChannel(channelId)
            } finally {
                _state.update { it.copy(isBusy = false) }
            }
        }
    }

    /** Renames or archives (or brings back) a thread or forum post. */
    fun updateThreadOrForumPost(threadId: Int, newName: String?, archived: Boolean?, parentChannelId: Int?) {
        vmScope.launch { updateThreadOrForumPostRequest(threadId, newName, archived, parentChannelId) }
    }

    /** Searches the open channel; the hits go to searchResults. */
    fun searchChannelMessages(query: String) {
        if (query.isBlank()) return
        vmScope.launch { searchMessages(query, isDm = false, globalDm = false) }
    }

    /**
     * Opens the channel (or thread) of a message and scrolls to it, loading the page around it
     * when it is not among the messages shown.
     */
    fun jumpToServerMessage(channelId: Int, messageId: Int) {
        val s = _state.value
        if (s.activeChannel?.id == channelId && s.channelMessages.any { it.id == messageId }) {
            _state.update { it.copy(isServerChatPaneOpen = true, pendingJumpMessageId = messageId) }
            return
        }
        val channel = s.channels.firstOrNull { it.id == channelId }
            ?: s.channels.firstNotNullOfOrNull { parent -> parent.forumThreads.firstOrNull { it.id == channelId }?.let { threadAsChannel(it, parent) } }
            ?: s.activeChannel?.takeIf { it.id == channelId }
        if (channel == null) {
            showToast("Mesajın kanalı bulunamadı.", isError = true)
            return
        }
        _state.update {
            it.copy(activeChannel = channel, isServerChatPaneOpen = true, pendingJumpMessageId = messageId, unreadChannelIds = it.unreadChannelIds - channelId)
        }
        loadChannelMessages(channel, aroundId = messageId)
    }

    /** Hides a message only I could see. */
    fun dismissEphemeralMessage(message: ChatMessage) {
        _state.update { s -> s.copy(channelMessages = s.channelMessages.filterNot { it.id == message.id }) }
    }

    /** A bot's button on a message of the open channel. */
    fun clickBotButton(messageId: Int, customId: String) {
        val channel = _state.value.activeChannel ?: return
        botInteraction(JSONObject().put("action", "button").put("channel_id", channel.id).put("message_id", messageId).put("custom_id", customId), channel.id)
    }

    fun submitBotSelectMenu(values: List<String>, messageId: Int, customId: String) {
        val channel = _state.value.activeChannel ?: return
        vmScope.launch { submitBotSelectMenuRequest(values, messageId, channel.id, customId) }
    }

    /** Sends the open bot form's answers; the form closes. */
    fun submitBotModal(fieldValues: Map<String, String>) {
        val modal = _state.value.activeBotModal ?: return
        _state.update { it.copy(activeBotModal = null) }
        vmScope.launch { submitBotModalRequest(fieldValues, modal) }
    }

    fun closeBotModal() {
        _state.update { it.copy(activeBotModal = null) }
    }

    /** Runs a bot's user command (isUserCommand) on a member, in the open channel. */
    fun triggerContextCommand(isUserCommand: Boolean, def: SlashCommandDef, targetUserId: Int) {
        val s = _state.value
        val channel = s.activeChannel ?: s.channels.firstOrNull { it.isDefault } ?: return
        val body = JSONObject()
            .put("action", "context_command")
            .put("channel_id", channel.id)
            .put("bot_id", def.botId)
            .put("command_id", def.id)
            .put("command_type", if (isUserCommand) "user" else "message")
            .put("target_user_id", targetUserId)
        botInteraction(body, channel.id)
    }

    private fun botInteraction(body: JSONObject, channelId: Int) {
        vmScope.launch {
            val res = api.post("bots/interaction_callback.php", body)
            val id = res.data?.numInt("interaction_id", 0) ?: 0
            if (res.success && id > 0) pollBotInteraction(id, channelId)
            else if (!res.success) showToast(res.message.ifBlank { "Bot yanıt vermedi." }, isError = true)
        }
    }

    /**
     * Asks for a bot interaction until the bot has answered: its message joins the channel, or its
     * form (modal) opens. Gives up after about five seconds.
     */
    suspend fun pollBotInteraction(interactionId: Int, channelId: Int) {
        repeat(8) { attempt ->
            if (attempt > 0) delay(700L)
            val res = api.get("bots/interaction_callback.php?interaction_id=$interactionId&channel_id=$channelId")
            val data = res.data
            if (!res.success || data == null) {
                showToast(res.message.ifBlank { "Bot yanıt vermedi." }, isError = true)
                return
            }
            data.optJSONObject("modal")?.let { m ->
                val arr = m.optJSONArray("fields")
                val fields = (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr!!.optJSONObject(i) }.map { f ->
                    BotModalField(
                        customId = f.str("custom_id"),
                        label = f.str("label"),
                        style = f.numInt("style", 1),
                        placeholder = f.str("placeholder"),
                        defaultValue = f.str("value"),
                        required = f.boolVal("required", true),
                        minLength = f.numInt("min_length", 0),
                        maxLength = f.numInt("max_length", 4000),
                    )
                }
                val modal = BotModalDef(
                    interactionId, m.numInt("channel_id", channelId), m.numInt("message_id", 0), m.numInt("bot_id", 0),
                    m.str("bot_name", "Bot"), m.str("custom_id"), m.str("title", "Form"), fields,
                )
                _state.update { it.copy(activeBotModal = modal) }
                return
            }
            data.optJSONObject("message")?.let {
                appendOrUpdateChannelMessage(JsonParsers.parseMessage(it))
                return
            }
            if (data.optString("status") == "failed") {
                showToast(data.str("error", "Bot yanıt vermedi."), isError = true)
                return
            }
        }
    }

    /**
     * The socket while the app is in front: a message in the open channel or DM joins it (another's
     * with a ping), one in another channel of the server marks that channel unread, another DM
     * refreshes the DM list. What the user is not looking at (another's DM, a mention elsewhere, a
     * friend request) is notified.
     */
    fun connectSocketRealtime() {
        val token = api.token?.takeIf { it.isNotBlank() } ?: return
        if (realtimeSocket != null) return
        val socket = IO.socket("https://realtime.example:3001", IO.Options.builder().setAuth(mapOf("token" to token)).setReconnection(true).build())
        socket.on("new_message") { args -> (args.firstOrNull() as? JSONObject)?.let(::onRealtimeChannelMessage) }
        socket.on("new_dm_message") { args -> (args.firstOrNull() as? JSONObject)?.let(::onRealtimeDmMessage) }
        socket.on("friend_request") { args -> (args.firstOrNull() as? JSONObject)?.let(::onRealtimeFriendRequest) }
        // DM calls: a call ringing for the user, and changes to calls (a sync on connect finds one that rang while it was down).
        socket.on(Socket.EVENT_CONNECT) { vmScope.launch { syncDmCalls() } }
        socket.on("dm_incoming_call") { args -> (args.firstOrNull() as? JSONObject)?.let { raw -> vmScope.launch { applyIncomingDmCall(raw) } } }
        for (event in listOf("dm_call_ended", "dm_call_declined", "dm_call_accepted")) socket.on(event) { vmScope.launch { syncDmCalls() } }
        socket.connect()
        realtimeSocket = socket
    }

    private fun onRealtimeChannelMessage(root: JSONObject) {
        val raw = root.optJSONObject("message") ?: root
        val msg = JsonParsers.parseMessage(raw)
        val s = _state.value
        if (s.isServerChatPaneOpen && s.activeChannel?.id == msg.channelId) {
            if (msg.userId != s.currentUser?.id) BrivotorSoundEngine.playMessagePing()
            return appendOrUpdateChannelMessage(msg)
        }
        if (s.channels.any { it.id == msg.channelId }) _state.update { it.copy(unreadChannelIds = it.unreadChannelIds + msg.channelId) }
        // Elsewhere, a mention of the user (or a reply to them) is notified, by the realtime service's rules.
        val me = s.currentUser ?: return
        if (msg.userId == me.id) return
        val mentioned = mentionsUser(msg.content, me.id, me.username)
        if (!mentioned && !isReplyToUser(msg.replyToUserId, msg.replyAuthorUsername.orEmpty(), me.id, me.username)) return
        val title = "#" + raw.str("channel_name", "").ifBlank { "kanal" }
        vmScope.launch { notifyChannelMessage(msg, raw.numInt("server_id", root.numInt("server_id", 0)), if (mentioned) title else "↩ $title") }
    }

    private fun onRealtimeDmMessage(root: JSONObject) {
        val msg = JsonParsers.parseMessage(root.optJSONObject("message") ?: root)
        val conversationId = msg.conversationId.takeIf { it > 0 } ?: root.numInt("conversation_id", 0)
        val s = _state.value
        if (s.isDmChatPaneOpen && s.activeDm?.conversationId == conversationId) {
            if (msg.userId != s.currentUser?.id) BrivotorSoundEngine.playMessagePing()
            _state.update { if (it.dmMessages.any { m -> m.id == msg.id }) it else it.copy(dmMessages = it.dmMessages + msg) }
            vmScope.launch { api.post("dm/conversation_prefs.php", JSONObject().put("action", "read").put("conversation_id", conversationId)) }
        } else {
            loadDmConversations()
            // Another's message in a conversation that is not open is notified, unless the conversation is muted.
            val convo = s.dmConversations.find { it.conversationId == conversationId }
            if (msg.userId != s.currentUser?.id && convo?.mutedUntil == null) vmScope.launch { notifyDmMessage(msg.copy(conversationId = conversationId), convo) }
        }
    }

    /** A friend request sent to the user: the lists reload, and it is notified unless the friends screen shows them. */
    private fun onRealtimeFriendRequest(raw: JSONObject) {
        loadFriends()
        if (_state.value.showFriendsScreen) return
        val from = JsonParsers.parseFriend(raw)
        vmScope.launch { notifyFriendRequest(from.id, from.displayName, from.avatarUrl) }
    }

    override fun onCleared() {
        realtimeSocket?.off()
        realtimeSocket?.disconnect()
        dmCallPollJob?.cancel()
        super.onCleared()
    }

    // --- DM calls and the background ---

    /** While in a DM call: the call's participants and the engine signals, every 2 s. */
    private var dmCallPollJob: Job? = null

    init {
        // Taps on the notifications, and their call buttons, come in as action events.
        vmScope.launch { BrivotorAppVisibility.events.collect(NotificationActionEventCollector(this@AppViewModel)) }
    }

    /** Calls the user: the one-to-one conversation with them (made when there is none), then a call in it. */
    fun startDmCallWithUser(userId: Int) {
        vmScope.launch {
            val res = api.post("dm/conversations.php", JSONObject().put("action", "open").put("user_id", userId))
            val convo = res.data?.optJSONObject("conversation")?.let { JsonParsers.parseDmConversation(it) }
            if (!res.success || convo == null) return@launch showToast(res.message.ifBlank { "Arama başlatılamadı." }, true)
            val call = api.post("dm/call.php", JSONObject().put("action", "start").put("conversation_id", convo.conversationId))
            val obj = call.data?.optJSONObject("call")
            if (!call.success || obj == null) return@launch showToast(call.message.ifBlank { "Arama başlatılamadı." }, true)
            enterDmCall(parseDmCall(obj))
            if (_state.value.activeDmCall?.status != "connected") BrivotorSoundEngine.startOutgoingCallRing()
        }
    }

    fun acceptIncomingDmCall() {
        val call = _state.value.incomingDmCall ?: return
        acceptIncomingDmCallFromNotification(call.callId, call.conversationId, call.peerUserId, call.isGroup, call.title, call.avatarUrl)
    }

    /** Accepts the call on the server and enters it; the caller fields are what the notification showed. */
    @Suppress("UNUSED_PARAMETER")
    fun acceptIncomingDmCallFromNotification(callId: Int, conversationId: Int, callerId: Int, isGroup: Boolean, callerName: String, avatarUrl: String) {
        BrivotorSoundEngine.stopCallRing()
        BrivotorNotificationHelper.cancelIncomingCallNotification(appContext())
        _state.update { it.copy(incomingDmCall = null) }
        vmScope.launch {
            val res = api.post("dm/call.php", JSONObject().put("action", "accept").put("call_id", callId).put("conversation_id", conversationId))
            val obj = res.data?.optJSONObject("call")
            if (!res.success || obj == null) return@launch showToast(res.message.ifBlank { "Arama sona erdi." }, true)
            enterDmCall(parseDmCall(obj))
        }
    }

    fun declineIncomingDmCall() {
        val call = _state.value.incomingDmCall ?: return
        _state.update { it.copy(incomingDmCall = null) }
        BrivotorSoundEngine.stopCallRing()
        BrivotorNotificationHelper.cancelIncomingCallNotification(appContext())
        vmScope.launch {
            api.post("dm/call.php", JSONObject().put("action", "decline").put("call_id", call.callId).put("conversation_id", call.conversationId))
        }
    }

    /** The user is in the call: the stage opens, the engine connects to those in it, the call shows as ongoing. */
    private fun enterDmCall(call: DmCallState) {
        val me = _state.value.currentUser ?: return
        if (_state.value.activeVoiceChannel != null) leaveVoiceChannel()
        dmCallPollJob?.cancel()
        _state.update { it.copy(activeDmCall = call, incomingDmCall = null, showDmCallScreen = true, isSelfSpeaking = false) }
        voiceManager.startSession(0, me.id, dmCallVoiceParticipants(call), dmCallId = call.callId) { callId, toUserId, type, signal ->
            sendDmCallSignal(callId, toUserId, type, signal)
        }
        val subtitle = if (call.isGroup) "Grup araması" else "Özel görüşme"
        BrivotorOngoingCallBridge.update(true, isDmCall = true, title = call.title, subtitle = subtitle, avatarUrl = call.avatarUrl, isMuted = _state.value.isVoiceMuted, isDeafened = _state.value.isVoiceDeafened, isScreenSharing = false)
        BrivotorRealtimeService.startOrUpdate(appContext(), inOngoingVoice = true, ongoingTitle = call.title, ongoingSubtitle = subtitle)
        dmCallPollJob = vmScope.launch {
            while (true) {
                delay(2_000L)
                syncDmCallsNow()
            }
        }
    }

    /** Those in the call (accepted), as the engine takes them. */
    private fun dmCallVoiceParticipants(call: DmCallState) = call.participants.filter { it.id in call.acceptedUserIds }.map {
        VoiceParticipant(userId = it.id, username = it.username, displayName = it.displayName, avatarUrl = it.avatarUrl, memberFrameUrl = it.memberFrameUrl, memberThemeUrl = it.memberThemeUrl)
    }

    /** A call as dm/call.php sends it (start, accept, sync's active): the other side is the caller, else the first other member. */
    private fun parseDmCall(obj: JSONObject): DmCallState {
        val myId = _state.value.currentUser?.id ?: 0
        val people = jsonObjects(obj.optJSONArray("participants"))
        val others = people.filter { it.numInt("id") != myId }
        val peer = others.firstOrNull { it.numInt("id") == obj.numInt("caller_id") } ?: others.firstOrNull() ?: JSONObject()
        val peerId = peer.numInt("id")
        val isGroup = obj.boolVal("is_group")
        fun ids(status: String) = people.filter { it.str("call_status") == status }.map { it.numInt("id") }
        return DmCallState(
            callId = obj.numInt("call_id"),
            conversationId = obj.numInt("conversation_id"),
            isGroup = isGroup,
            status = obj.str("status", "calling"),
            peerUserId = peerId,
            title = if (isGroup) obj.str("group_title").ifBlank { "Grup Araması" } else peer.str("display_name", peer.str("username", "Sesli Arama")),
            avatarUrl = resolveMediaUrl(if (isGroup) obj.nullableStr("group_avatar") else peer.nullableStr("avatar"), defaultUserAvatarUrl(peerId.coerceAtLeast(1))),
            memberFrameUrl = if (isGroup) null else resolveDecorUrl(peer.nullableStr("member_frame"), "memberframe"),
            callingUserIds = ids("calling"),
            acceptedUserIds = ids("accepted"),
            declinedUserIds = ids("declined"),
            participants = people.map { JsonParsers.parseDmGroupParticipant(it) },
        )
    }

    /** A call ringing for the user (sync's incoming, or the socket's dm_incoming_call); the user's own and known ones are skipped. */
    fun applyIncomingDmCallObject(raw: JSONObject) {
        val callId = raw.numInt("call_id")
        val caller = raw.optJSONObject("caller") ?: JSONObject()
        val callerId = caller.numInt("id")
        val s = _state.value
        if (callId <= 0 || callerId == s.currentUser?.id || s.incomingDmCall?.callId == callId || s.activeDmCall?.callId == callId) return
        val isGroup = raw.boolVal("is_group")
        val callerName = caller.str("display_name", caller.str("username", "Kullanıcı")).ifBlank { "Kullanıcı" }
        val groupTitle = raw.str("group_title")
        val avatar = if (isGroup) raw.nullableStr("group_avatar") ?: caller.nullableStr("avatar") else caller.nullableStr("avatar")
        val call = DmCallState(
            callId = callId,
            conversationId = raw.numInt("conversation_id"),
            isGroup = isGroup,
            isIncomingRing = true,
            status = "ringing",
            peerUserId = callerId,
            title = if (isGroup && groupTitle.isNotBlank()) "$groupTitle ($callerName)" else callerName,
            avatarUrl = resolveMediaUrl(avatar, defaultUserAvatarUrl(callerId.coerceAtLeast(1))),
            memberFrameUrl = resolveDecorUrl(caller.nullableStr("member_frame"), "memberframe"),
        )
        _state.update { it.copy(incomingDmCall = call) }
        BrivotorSoundEngine.startIncomingCallRing()
    }

    /**
     * The calls as the server has them: the call ringing for the user (or none: it stopped ringing),
     * and, while in a call, who is in it and the signals the others' engines sent. A call the server
     * no longer has the user in has ended.
     */
    suspend fun syncDmCallsNow() {
        val inCall = _state.value.activeDmCall
        val res = api.get("dm/call.php?action=sync&consume_signals=${if (inCall != null) 1 else 0}")
        val data = res.data?.takeIf { res.success } ?: return
        val incoming = data.optJSONObject("incoming")
        if (incoming != null) {
            applyIncomingDmCall(incoming)
        } else if (_state.value.incomingDmCall != null) {
            _state.update { it.copy(incomingDmCall = null) }
            BrivotorSoundEngine.stopCallRing()
            BrivotorNotificationHelper.cancelIncomingCallNotification(appContext())
        }
        if (inCall == null || _state.value.activeDmCall?.callId != inCall.callId) return
        val active = data.optJSONObject("active")?.takeIf { it.numInt("call_id") == inCall.callId } ?: return endActiveDmCall()
        val signals = jsonObjects(data.optJSONArray("signals"))
        for (sig in signals) if (sig.numInt("call_id") == inCall.callId) voiceManager.handleRemoteSignal(sig.numInt("from_user_id"), sig.str("type"), sig.optJSONObject("signal") ?: JSONObject())
        val call = parseDmCall(active).copy(startedAtMs = inCall.startedAtMs, speakingUserIds = inCall.speakingUserIds)
        if (call.status == "connected" && inCall.status != "connected") BrivotorSoundEngine.stopCallRing()
        _state.update { it.copy(activeDmCall = call) }
        voiceManager.updateParticipants(dmCallVoiceParticipants(call))
    }

    /** A signal of the engine for another member of the DM call. */
    suspend fun relayDmCallSignal(callId: Int, toUserId: Int, type: String, payload: JSONObject?) {
        api.post("dm/call.php", JSONObject().put("action", "signal").put("call_id", callId).put("to_user_id", toUserId).put("type", type).put("signal", payload ?: JSONObject()))
    }

    // --- Search ---

    /** A mention picked on the notifications screen: the screen closes and the channel opens at the message. */
    fun openInboxMessage(item: InboxMentionItem) {
        openNotificationsScreen(false)
        setTab(MainTab.SERVERS)
        vmScope.launch { jumpFromInboxMention(item.serverId, item.msg.channelId, item.msg.id) }
    }

    /** Shows or closes the active server's search; showing it loads its tabs. */
    fun openServerSearchScreen(show: Boolean) {
        _state.update { it.copy(showServerSearchScreen = show, serverSearchQueryResults = emptyList()) }
        if (show) loadServerUniversalSearch()
    }

    /** The server search tabs: recent messages, media (images and videos), pins, links and files. */
    fun loadServerUniversalSearch() {
        val srvId = _state.value.activeServerId.takeIf { it > 0 } ?: return
        vmScope.launch {
            _state.update { it.copy(isServerUniversalLoading = true) }
            try {
                coroutineScope {
                    val recent = async { fetchServerRecent(srvId) }
                    val images = async { fetchServerImages(this@AppViewModel, srvId) }
                    val videos = async { fetchServerVideos(srvId) }
                    val pins = async { fetchServerPins(srvId) }
                    val links = async { fetchServerLinks(this@AppViewModel, srvId) }
                    val files = async { fetchServerFiles(this@AppViewModel, srvId) }
                    val media = (images.await() + videos.await()).distinctBy { it.id }.sortedByDescending { it.id }
                    _state.update {
                        it.copy(
                            serverSearchRecent = recent.await(),
                            serverSearchMedia = media,
                            serverSearchPins = pins.await(),
                            serverSearchLinks = links.await(),
                            serverSearchFiles = files.await(),
                        )
                    }
                }
            } finally {
                _state.update { it.copy(isServerUniversalLoading = false) }
            }
        }
    }

    /** Searches the whole active server for the words and the filters ("has=image", "pinned=1"...). */
    fun searchServerUniversal(query: String, filters: List<String>) {
        val srvId = _state.value.activeServerId.takeIf { it > 0 } ?: return
        val params = (listOfNotNull(query.trim().takeIf { it.isNotEmpty() }?.let { "q=${Uri.encode(it)}" }) + filters).joinToString("&")
        if (params.isEmpty()) return
        vmScope.launch { _state.update { it.copy(serverSearchQueryResults = fetchFilter(srvId, params, 50)) } }
    }

    /** A found server message: the search closes and the channel opens at it. */
    fun openMessage(msg: ChatMessage) {
        openServerSearchScreen(false)
        jumpToServerMessage(msg.channelId, msg.id)
    }

    /** A found file: the search closes and the channel opens at the message that carries it. */
    fun openAttachmentMessage(msg: ChatMessage) = openMessage(msg)

    /** Pins a server message shown in the search's media, or takes the pin off; the pins tab follows. */
    internal fun togglePinnedGalleryEntry(entry: com.brivotor.app.ui.screens.MediaGalleryEntry) {
        vmScope.launch {
            val res = api.post(
                "channels/pins.php",
                JSONObject().put("action", if (entry.msg.isPinned) "unpin" else "pin").put("channel_id", entry.msg.channelId).put("message_id", entry.msg.id),
            )
            if (!res.success) {
                showToast(res.message.ifBlank { "İşlem yapılamadı." }, isError = true)
                return@launch
            }
            showToast(if (entry.msg.isPinned) "Sabitleme kaldırıldı." else "Mesaj sabitlendi.")
            loadServerUniversalSearch()
        }
    }

    /** Messages of a server's channels matching the filter parameters, newest first. */
    internal suspend fun fetchFilter(srvId: Int, param: String, limit: Int): List<ChatMessage> {
        val res = api.get("channels/search.php?server_id=$srvId&$param&limit=$limit")
        return if (res.success) parseMessages(res.data?.optJSONArray("messages")) else emptyList()
    }

    /** Messages of one DM conversation matching the filter parameters, each tagged with the conversation's title. */
    internal suspend fun fetchConvoFilter(conversationId: Int, title: String, param: String, limit: Int): List<ChatMessage> {
        val res = api.get("dm/search.php?conversation_id=$conversationId&$param&limit=$limit")
        return parseMessages(res.data?.optJSONArray("messages")).map {
            it.copy(channelName = title, conversationId = if (it.conversationId > 0) it.conversationId else conversationId)
        }
    }

    /** The conversations a DM search covers: the one it was opened for, else all of them. */
    private fun dmSearchTargets(): List<DmConversation> {
        val s = _state.value
        return if (s.dmSearchScopeConvoId > 0) (s.dmConversations + s.dmRequests).filter { it.conversationId == s.dmSearchScopeConvoId } else s.dmConversations
    }

    /** The DM search tabs over its conversations: media (images and videos), recent, pins, links and files. */
    fun loadDmUniversalSearch() {
        _state.update { it.copy(searchResults = emptyList(), isDmUniversalLoading = true) }
        vmScope.launch {
            if (_state.value.dmConversations.isEmpty()) refreshDmConversations()
            val targets = dmSearchTargets()
            val perLim = if (targets.size == 1) 30 else 12
            try {
                coroutineScope {
                    val images = async { fetchDmImages(perLim, targets, this@AppViewModel) }
                    val videos = async { fetchDmVideos(targets, this@AppViewModel) }
                    val recent = async { fetchDmRecent(perLim, targets, this@AppViewModel) }
                    val pins = async { fetchDmPins(perLim, targets, this@AppViewModel) }
                    val links = async { fetchDmLinks(perLim, targets, this@AppViewModel) }
                    val files = async { fetchDmFiles(perLim, targets, this@AppViewModel) }
                    val media = (images.await() + videos.await()).distinctBy { "${it.conversationId}_${it.id}" }.sortedByDescending { it.id }
                    _state.update {
                        it.copy(
                            dmSearchMedia = media,
                            dmSearchRecent = recent.await(),
                            dmSearchPins = pins.await(),
                            dmSearchLinks = links.await(),
                            dmSearchFiles = files.await(),
                        )
                    }
                }
            } finally {
                _state.update { it.copy(isDmUniversalLoading = false) }
            }
        }
    }

    /** Searches the DM search's conversations for the words; the hits go to searchResults. */
    fun searchDmUniversal(query: String) {
        val cleanQ = query.trim()
        if (cleanQ.isEmpty()) return
        vmScope.launch { DmUniversalSearchRun(cleanQ, this@AppViewModel, dmSearchTargets())() }
    }

    /**
     * Opens the conversation of a found DM message and scrolls to it, loading older pages until it
     * is among the messages shown. userId (the sender) opens the one-to-one chat when the
     * conversation is not listed.
     */
    fun jumpToDmMessage(conversationId: Int, messageId: Int, userId: Int) {
        val s = _state.value
        val convo = (s.dmConversations + s.dmRequests).firstOrNull { it.conversationId == conversationId }
        if (convo != null) openDmConversation(convo) else if (userId != s.currentUser?.id) openDmWithUser(userId) else return
        vmScope.launch {
            var pages = 0
            var waits = 0
            while (pages < 10) {
                val now = _state.value
                if (now.isLoadingDmMessages || now.activeDm?.conversationId != conversationId) {
                    if (++waits > 50) break
                    delay(100)
                    continue
                }
                if (now.dmMessages.any { it.id == messageId }) break
                val oldest = now.dmMessages.firstOrNull { it.id > 0 }?.id ?: break
                val res = api.get("dm/messages.php?conversation_id=$conversationId&limit=50&before_id=$oldest")
                val older = if (res.success) parseMessages(res.data?.optJSONArray("messages")) else break
                if (older.isEmpty()) break
                _state.update {
                    it.copy(dmMessages = (older + it.dmMessages).distinctBy { m -> m.id }.sortedWith(JumpToDmMessageComparator()), hasMoreDmMessages = older.size >= 50)
                }
                pages++
            }
            // The chat keeps its place on the message it showed when older pages come in; the jump
            // waits until it has taken them.
            if (pages > 0) delay(300)
            _state.update { it.copy(pendingJumpMessageId = messageId) }
        }
    }
}
