/*
 * Holds one snapshot of everything the app's screens show: the sign-in stage, navigation flags,
 * servers, channels, messages, direct messages, calls, friends, decorations, wallet, settings and
 * open modals. Every property is a val with a default, so AppUiState() alone gives a startup
 * state: authStage is BOOTING, every list, set and map is empty, every id is 0 and every optional
 * object is null. Because this is a data class, a change is made by building a new snapshot with
 * copy(), naming only the fields that change while the rest carry over unchanged.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ActiveSessionItem
import com.brivotor.app.model.AutoModSettings
import com.brivotor.app.model.BotModalDef
import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DecorItem
import com.brivotor.app.model.DmCallState
import com.brivotor.app.model.DmConversation
import com.brivotor.app.model.FriendItem
import com.brivotor.app.model.InboxMentionItem
import com.brivotor.app.model.LocaTag
import com.brivotor.app.model.MemberModel
import com.brivotor.app.model.OwnedBotApp
import com.brivotor.app.model.PendingReferralInviter
import com.brivotor.app.model.PricoinWalletState
import com.brivotor.app.model.RoleModel
import com.brivotor.app.model.ServerAuditLogItem
import com.brivotor.app.model.ServerBanItem
import com.brivotor.app.model.ServerBotItem
import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.model.ServerEventItem
import com.brivotor.app.model.ServerFolderModel
import com.brivotor.app.model.ServerInviteItem
import com.brivotor.app.model.ServerJoinRequestItem
import com.brivotor.app.model.ServerModel
import com.brivotor.app.model.ServerPrimaumInfo
import com.brivotor.app.model.SlashCommandDef
import com.brivotor.app.model.UserProfile

/**
 * Kotlin generates equals, hashCode and copy from every property here, so two snapshots are equal
 * only when all fields match, and lists, sets and maps compare by content. For example,
 * state.copy(isBusy = true) keeps the same activeServerId, channelMessages and the rest, and it
 * differs from state in that field alone. Several Int ids default to 0 and are documented as
 * meaning none. Nullable fields such as activeChannel, activeDm and currentUser are null when
 * nothing is selected. The pending string fields start empty. Pairs such as activeChannel with
 * isServerChatPaneOpen are separate fields, so each must be set on its own.
 */
data class AppUiState(
    val authStage: AuthStage = AuthStage.BOOTING,
    val isBusy: Boolean = false,
    val bannerMessage: String? = null,
    val isErrorBanner: Boolean = false,
    val pendingChallengeToken: String = "",
    val pendingMaskedEmail: String = "",
    val pendingRegisterEmail: String = "",
    val requireEmailCode: Boolean = true,
    val requireTotpCode: Boolean = false,
    val forgotStep2Active: Boolean = false,
    val forgotIdentifier: String = "",
    val forgotMaskedEmail: String = "",
    val currentUser: UserProfile? = null,
    
    val activeTab: MainTab = MainTab.SERVERS,
    
    val showAppSettingsScreen: Boolean = false,
    val showServerSettingsScreen: Boolean = false,
    val showVoiceStageScreen: Boolean = false,
    val showDmCallScreen: Boolean = false,
    val showFriendsScreen: Boolean = false,
    val showNotificationsScreen: Boolean = false,
    val showServerSearchScreen: Boolean = false,
    val showDmSearchScreen: Boolean = false,
    /** Channel id whose NSFW warning was acknowledged (0 = none). */
    val acknowledgedNsfwChannelId: Int = 0,
    
    val servers: List<ServerModel> = emptyList(),
    val isLoadingServers: Boolean = false,
    val serverFolders: List<ServerFolderModel> = emptyList(),
    val serverOrder: List<String> = emptyList(),
    val activeServerId: Int = 0,
    val categories: List<ChannelCategory> = emptyList(),
    val channels: List<ChannelModel> = emptyList(),
    val isLoadingChannels: Boolean = false,
    /** Channel IDs with unread messages. */
    val unreadChannelIds: Set<Int> = emptySet(),

    val activeChannel: ChannelModel? = null,
    /** Split view: false = channel list pane, true = chat pane. */
    val isServerChatPaneOpen: Boolean = false,
    val channelMessages: List<ChatMessage> = emptyList(),
    /** Unread marker message id for the open channel. */
    val channelUnreadAfterMsgId: Int = 0,
    val isLoadingChannelMessages: Boolean = false,
    val hasMoreChannelMessages: Boolean = false,
    val isLoadingOlderChannelMessages: Boolean = false,
    val channelSlowmodeUntilMs: Map<Int, Long> = emptyMap(),
    val channelSlowmodeExempt: Map<Int, Boolean> = emptyMap(),
    val serverTimeoutUntilMs: Map<Int, Long> = emptyMap(),
    val pinnedMessages: List<ChatMessage> = emptyList(),
    val searchResults: List<ChatMessage> = emptyList(),
    /** Global sidebar server search dropdown. */
    val sidebarSearchResults: List<ChatMessage> = emptyList(),
    val isSidebarSearching: Boolean = false,
    val serverSearchRecent: List<ChatMessage> = emptyList(),
    val serverSearchMedia: List<ChatMessage> = emptyList(),
    val serverSearchPins: List<ChatMessage> = emptyList(),
    val serverSearchLinks: List<ChatMessage> = emptyList(),
    val serverSearchFiles: List<ChatMessage> = emptyList(),
    val serverSearchQueryResults: List<ChatMessage> = emptyList(),
    val isServerUniversalLoading: Boolean = false,
    /** @mentions in user's guilds (inbox). */
    val notificationsInboxMentions: List<InboxMentionItem> = emptyList(),
    val isNotificationsLoading: Boolean = false,
    /** Pending jump target for feed highlight. */
    val pendingJumpMessageId: Int = 0,
    val members: List<MemberModel> = emptyList(),
    
    val serverRoles: List<RoleModel> = emptyList(),
    val myServerPermissions: Map<String, Boolean> = emptyMap(),
    val slashCommands: List<SlashCommandDef> = emptyList(),
    val serverEvents: List<ServerEventItem> = emptyList(),
    val canManageEvents: Boolean = false,
    val locaTagIcons: List<String> = emptyList(),
    val serverAfkChannelId: Int = 0,
    val serverAfkTimeout: Int = 300,

    val expandedForumIds: Set<Int> = emptySet(),
    val serverInvites: List<ServerInviteItem> = emptyList(),
    val serverBans: List<ServerBanItem> = emptyList(),
    val serverJoinRequests: List<ServerJoinRequestItem> = emptyList(),
    val joinRequestsLoading: Boolean = false,
    val serverAuditLogs: List<ServerAuditLogItem> = emptyList(),
    val serverBots: List<ServerBotItem> = emptyList(),
    val availableMyBotsForServer: List<ServerBotItem> = emptyList(),
    val serverEmojis: List<ServerEmojiItem> = emptyList(),
    val memberEmojis: List<ServerEmojiItem> = emptyList(),
    val globalEmojiCatalog: Map<String, String> = emptyMap(),
    val autoModSettings: AutoModSettings = AutoModSettings(),
    val channelTypingUsers: List<String> = emptyList(),
    val dmTypingUsers: List<String> = emptyList(),

    val activeVoiceChannel: ChannelModel? = null,
    val isVoiceMuted: Boolean = false,
    val isVoiceDeafened: Boolean = false,
    val isSelfSpeaking: Boolean = false,
    /** Voice stage: user id whose stream is focused (0 = none). */
    val watchedStreamUserId: Int = 0,
    val watchedStreamSource: String = "screen",

    val dmConversations: List<DmConversation> = emptyList(),
    val dmRequests: List<DmConversation> = emptyList(),
    val isLoadingDmList: Boolean = false,
    val activeDm: DmConversation? = null,
    /** Split view: false = DM list, true = DM chat. */
    val isDmChatPaneOpen: Boolean = false,
    /** DM recipient profile pane. */
    val isDmProfilePaneOpen: Boolean = false,
    val activeDmRecipientProfile: UserProfile? = null,
    val dmMessages: List<ChatMessage> = emptyList(),
    val dmUnreadFirstMsgId: Int = 0,
    val isLoadingDmMessages: Boolean = false,
    val hasMoreDmMessages: Boolean = false,
    val isLoadingOlderDmMessages: Boolean = false,
    /** Conversation id the DM search panel is scoped to. */
    val dmSearchScopeConvoId: Int = 0,
    val dmSearchRecent: List<ChatMessage> = emptyList(),
    val dmSearchMedia: List<ChatMessage> = emptyList(),
    val dmSearchPins: List<ChatMessage> = emptyList(),
    val dmSearchLinks: List<ChatMessage> = emptyList(),
    val dmSearchFiles: List<ChatMessage> = emptyList(),
    val dmSearchQueryResults: List<ChatMessage> = emptyList(),
    val isDmUniversalLoading: Boolean = false,
    val incomingDmCall: DmCallState? = null,
    val activeDmCall: DmCallState? = null,

    val allFriends: List<FriendItem> = emptyList(),
    val onlineFriends: List<FriendItem> = emptyList(),
    val incomingRequests: List<FriendItem> = emptyList(),
    val outgoingRequests: List<FriendItem> = emptyList(),

    val exploreServers: List<ServerModel> = emptyList(),
    val isLoadingExplore: Boolean = false,
    val myLocaServers: List<ServerModel> = emptyList(),

    val officialFrames: List<DecorItem> = emptyList(),
    val bloodyFrames: List<DecorItem> = emptyList(),
    val communityFrames: List<DecorItem> = emptyList(),
    val officialThemes: List<DecorItem> = emptyList(),
    val communityThemes: List<DecorItem> = emptyList(),
    val officialPopovers: List<DecorItem> = emptyList(),
    val communityPopovers: List<DecorItem> = emptyList(),

    val pricoinWallet: PricoinWalletState = PricoinWalletState(),
    val pendingPricoinRefCode: String = "",
    val pendingPricoinInviter: PendingReferralInviter? = null,
    val activePrimaumModalServerId: Int = 0,
    val activePrimaumInfo: ServerPrimaumInfo? = null,
    val isPrimaumModalLoading: Boolean = false,

    val userSettingsMap: Map<String, Any> = emptyMap(),
    val activeSessions: List<ActiveSessionItem> = emptyList(),
    val ownedBots: List<OwnedBotApp> = emptyList(),
    val pending2faSecret: String = "",
    val pending2faOtpAuthUrl: String = "",
    val newlyGeneratedBotToken: String? = null,

    val activeUserPopover: UserProfile? = null,
    val activeUserPopoverFromServer: Boolean = false,
    val isUserPopoverLoading: Boolean = false,
    val activeBotModal: BotModalDef? = null,
    val activeLocaCard: LocaTag? = null,
    val lightboxImageUrl: String? = null,

    val activeInviteModalCode: String? = null,
    val activeInviteModalServer: ServerModel? = null,
    val isInviteModalLoading: Boolean = false,
    val inviteModalError: String? = null,

    // Link preview keys the user dismissed.
    val suppressedPreviewKeys: Set<String> = emptySet(),
)
