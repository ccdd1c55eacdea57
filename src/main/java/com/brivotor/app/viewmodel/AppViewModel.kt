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
import com.brivotor.app.viewmodel.joinServer as joinServerRequest
import org.json.JSONArray
import org.json.JSONObject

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
                it.copy(activeServerId = serverId, categories = emptyList(), channels = emptyList(), activeChannel = null, isServerChatPaneOpen = false)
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
    }

    fun openChannel(channel: ChannelModel) {
        if (channel.type == "voice" || channel.type == "stage") return joinVoiceChannel(channel)
        _state.update { it.copy(activeChannel = channel, isServerChatPaneOpen = true, unreadChannelIds = it.unreadChannelIds - channel.id) }
    }

    fun openChannel(channelId: Int, @Suppress("UNUSED_PARAMETER") type: String) {
        _state.value.channels.firstOrNull { it.id == channelId }?.let { openChannel(it) }
    }

    /** Back from the chat pane to the channel list; the channel stays marked as the open one. */
    fun closeServerChatPane() {
        _state.update { it.copy(isServerChatPaneOpen = false) }
    }

    fun openForumThreadAsChannel(thread: ForumThreadItem, parent: ChannelModel?) {
        openChannel(
            ChannelModel(
                id = thread.id,
                serverId = thread.serverId,
                categoryId = parent?.categoryId,
                name = thread.name,
                type = "thread",
                parentChannelId = thread.parentChannelId,
                threadArchived = thread.archived,
            ),
        )
    }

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

    // --- Voice channels ---

    /** The voice participants last applied, as text; "" lets the next sync apply whatever comes. */
    var lastVoiceStateHash: String = ""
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
                if (vc != null) if (sharing) startScreenShareRequest(vc.id) else syncVoiceState(vc.id)
            }
        }
    }

    /** Joins the voice channel (leaving the one the user is in); tapping the joined one opens its stage. */
    private fun joinVoiceChannel(channel: ChannelModel) {
        val s = _state.value
        if (s.activeVoiceChannel?.id == channel.id) return openVoiceStage(true)
        val me = s.currentUser ?: return
        vmScope.launch {
            endVoiceSession()
            val res = api.post("voice/join.php", JSONObject().put("channel_id", channel.id).put("muted", s.isVoiceMuted).put("deafened", s.isVoiceDeafened))
            val arr = res.data?.optJSONArray("participants")
            if (!res.success || arr == null) return@launch showToast(res.message.ifBlank { "Sesli kanala bağlanılamadı." }, true)
            val joined = channel.copy(voiceUsers = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(JsonParsers::parseVoiceParticipant) })
            _state.update { st -> st.copy(activeVoiceChannel = joined, isSelfSpeaking = false, watchedStreamUserId = 0, channels = st.channels.map { if (it.id == joined.id) joined else it }) }
            voiceManager.startSession(joined.id, me.id, joined.voiceUsers)
            BrivotorSoundEngine.playVoiceJoin()
            val server = _state.value.servers.firstOrNull { it.id == joined.serverId }
            BrivotorOngoingCallBridge.update(true, isDmCall = false, title = joined.name, subtitle = server?.name.orEmpty(), avatarUrl = server?.iconUrl, isMuted = s.isVoiceMuted, isDeafened = s.isVoiceDeafened, isScreenSharing = false)
            BrivotorRealtimeService.startOrUpdate(appContext(), inOngoingVoice = true, ongoingTitle = joined.name, ongoingSubtitle = server?.name.orEmpty())
            lastVoiceStateHash = ""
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
            lastVoiceStateHash = ""
            syncVoiceStatesNow()
        }
    }

    /** Sets the user's flags in the joined channel, then shows the channel as the server has it. */
    private fun postVoiceFlags(flags: JSONObject) {
        val vc = _state.value.activeVoiceChannel ?: return
        vmScope.launch {
            api.post("voice/state.php", flags.put("channel_id", vc.id))
            lastVoiceStateHash = ""
            syncVoiceStatesNow()
        }
    }

    fun toggleVoiceMute() {
        val muted = !_state.value.isVoiceMuted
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
        voiceManager.setLocalCamera(on)
        postVoiceFlags(JSONObject().put("camera", on))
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

    // The call overlay also serves a DM call (job 12 builds the calls themselves): its two actions.
    fun openDmCallScreen(show: Boolean) {
        _state.update { it.copy(showDmCallScreen = show) }
    }

    /** Hangs up this side of the DM call and leaves it on the server, as the notification's hang-up does. */
    fun endActiveDmCall() {
        if (_state.value.activeDmCall == null) return
        voiceManager.stopSession()
        _state.update { it.copy(activeDmCall = null, showDmCallScreen = false) }
        BrivotorOngoingCallBridge.update(false)
        BrivotorRealtimeService.startOrUpdate(appContext(), inOngoingVoice = false)
        vmScope.launch { api.post("dm/call.php", JSONObject().put("action", "leave_all")) }
    }

    /**
     * The voice channels of the user's servers with their participants (applied when they differ
     * from lastVoiceStateHash), and the engine signals other members sent the user.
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
        if (chans.toString() == lastVoiceStateHash) return
        lastVoiceStateHash = chans.toString()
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
}
