// Server members and server settings: the member list with roles and effective permissions, custom
// roles and role assignment, nicknames, moderation (kick, ban, unban, timeout) and the ban list,
// join requests, invites, the audit log, custom emojis, AutoMod, bots in the server, AFK settings,
// the server's own fields, icon and banner, deleting a server, and server events. Permissions are
// the owner's (all), else the union of the @everyone role and the member's roles; "administrator"
// grants all. Each endpoint checks the permission it needs. The members and channels of a server
// live in store.serverMembers and store.channels (routes/servers.js).
const store = require('../store');
const { parseMultipart } = require('./uploads');

store.servers = store.servers || new Map();
store.serverMembers = store.serverMembers || new Map(); // server id -> Map(user id -> { user_id, role, joined_at, role_ids, nickname, timeout_until })
store.channels = store.channels || new Map();
store.categories = store.categories || new Map();
store.serverRoles = store.serverRoles || new Map(); // id -> { id, server_id, name, color, position, is_everyone, permissions }
store.serverBans = store.serverBans || new Map(); // server id -> Map(user id -> { id, user_id, reason, banned_by, created_at })
store.joinRequests = store.joinRequests || new Map(); // id -> { id, server_id, user_id, status, message, created_at }
store.serverInvites = store.serverInvites || new Map(); // id -> { id, server_id, code, uses, max_uses, expires_at, created_at, creator_id }
store.auditLogs = store.auditLogs || new Map(); // server id -> [entry]
store.serverEmojis = store.serverEmojis || new Map(); // id -> { id, server_id, name, image_url, animated }
store.autoMod = store.autoMod || new Map(); // server id -> settings
store.bots = store.bots || new Map(); // id -> { id, user_id, owner_id, name, username, description, client_id }
store.serverBots = store.serverBots || new Map(); // server id -> Set(bot id)
store.serverEvents = store.serverEvents || new Map(); // id -> event (interested: Set of user ids)

const PERMISSIONS = ['administrator', 'manage_server', 'manage_channels', 'manage_roles', 'manage_webhooks', 'manage_emojis',
  'manage_events', 'kick_members', 'ban_members', 'manage_messages', 'mute_members', 'move_members', 'send_messages',
  'attach_files', 'send_links', 'send_voice_messages', 'create_polls', 'mention_everyone', 'use_bot_commands',
  'connect_voice', 'speak_voice', 'stream_video'];
const EVERYONE_DEFAULTS = ['send_messages', 'attach_files', 'send_links', 'send_voice_messages', 'use_bot_commands',
  'connect_voice', 'speak_voice', 'stream_video'];
const AUTOMOD_DEFAULTS = { verification_level: 'low', anti_raid: false, anti_spam: true, block_invites: false, block_links: false, block_caps: false, max_mentions: 5 };

// Primaum levels by the server's real members (bots do not count): the members each needs and its perks.
const PRIMAUM_LEVELS = [
  { level: 0, members: 0, perks: { emoji: 50, stickers: 5, upload_mb: 10 } },
  { level: 1, members: 50, perks: { emoji: 100, stickers: 15, upload_mb: 25, gif_server_icon: true, gif_server_banner: true } },
  { level: 2, members: 100, perks: { emoji: 150, stickers: 30, upload_mb: 50, gif_server_icon: true, gif_server_banner: true, vanity_invite: true } },
  { level: 3, members: 250, perks: { emoji: 250, stickers: 60, upload_mb: 100, gif_server_icon: true, gif_server_banner: true, vanity_invite: true, primaum_badge: true } },
];
// The Loca tag icons an owner picks from; their files are placeholder shapes under /locatags/ (server.js).
const LOCA_TAG_ICONS = ['kalkan.png', 'yildiz.png', 'alev.png', 'tac.png'];

const text = (v) => (v == null ? '' : String(v).trim());
const flag = (v) => v === true || v === 1 || v === '1' || v === 'true';
const now = () => new Date().toISOString();
const membersOf = (serverId) => store.serverMembers.get(serverId) || new Map();
const rolesOf = (serverId) => [...store.roleList(serverId)];

// The permission map as the app reads it: every known key, true or false.
function permissionsFrom(raw) {
  const out = {};
  for (const k of PERMISSIONS) out[k] = Boolean(raw && flag(raw[k]));
  return out;
}

const allPermissions = () => Object.fromEntries(PERMISSIONS.map((k) => [k, true]));

// A server's roles, lowest first; the @everyone role is made on first use.
store.roleList = (serverId) => {
  const roles = [...store.serverRoles.values()].filter((r) => r.server_id === serverId);
  if (!roles.some((r) => r.is_everyone)) {
    const everyone = { id: store.nextId('role'), server_id: serverId, name: '@everyone', color: '#ffffff', position: 0, is_everyone: true,
      permissions: permissionsFrom(Object.fromEntries(EVERYONE_DEFAULTS.map((k) => [k, true]))) };
    store.serverRoles.set(everyone.id, everyone);
    roles.push(everyone);
  }
  return roles.sort((a, b) => a.position - b.position || a.id - b.id);
};

// The level the server's real member count reaches, how many members the next one still needs, and its perks.
function primaumOf(server) {
  const real = [...membersOf(server.id).keys()].filter((id) => !(store.users.get(id) || {}).is_bot).length;
  const reached = PRIMAUM_LEVELS.filter((l) => real >= l.members).pop();
  const next = PRIMAUM_LEVELS[reached.level + 1];
  return {
    server_id: server.id,
    level: reached.level,
    eligible_members: real,
    next: next ? { level: next.level, remaining: next.members - real } : null,
    invite_code: server.invite_code,
    perks: reached.perks,
  };
}

const isOwner = (server, userId) => server.owner_id === userId || (membersOf(server.id).get(userId) || {}).role === 'owner';

// What the user may do in the server: nothing outside it, everything as its owner or a site admin.
store.serverPermissions = (server, userId) => {
  const member = membersOf(server.id).get(userId);
  if (!member) return permissionsFrom({});
  const user = store.users.get(userId);
  if (isOwner(server, userId) || (user && user.role === 'admin')) return allPermissions();
  const held = new Set(member.role_ids || []);
  const out = permissionsFrom({});
  for (const role of rolesOf(server.id)) {
    if (!role.is_everyone && !held.has(role.id)) continue;
    for (const k of PERMISSIONS) if (role.permissions[k]) out[k] = true;
  }
  return out.administrator ? allPermissions() : out;
};

store.hasServerPermission = (server, userId, perm) => store.serverPermissions(server, userId)[perm] === true;

// What the user may do in a channel (or thread), from the server's rights and the channel's
// permission_overrides as the channel sheet saves them: its own flags for @everyone, and under
// role_overrides those of each role, where one held role's allow outweighs another's deny. A
// private channel, or one with allowed roles, shows only to the roles let in; an announcement or
// rules channel takes posts from those who manage messages. Those who manage channels or the
// server (the owner too) may do everything.
store.channelPermissions = (server, room, userId) => {
  const mine = store.serverPermissions(server, userId);
  const everyone = rolesOf(server.id).find((r) => r.is_everyone);
  const held = new Set([everyone.id, ...((membersOf(server.id).get(userId) || {}).role_ids || [])]);
  const ov = room.permission_overrides || {};
  const roleMaps = Object.entries(ov.role_overrides || {}).filter(([id]) => held.has(Number(id))).map(([, m]) => m);
  const byRole = (k) => (roleMaps.some((m) => k in m) ? roleMaps.some((m) => k in m && flag(m[k])) : undefined);
  const value = (k, byDefault = true) => byRole(k) ?? (k in ov ? flag(ov[k]) : byDefault);
  const allowed = (room.allowed_roles || []).filter((id) => id !== everyone.id);
  const isPrivate = flag(ov.is_private);
  const all = mine.manage_channels || mine.manage_server;
  const roleAccess = byRole('view_channel') === true ||
    (allowed.length ? allowed.some((id) => held.has(id)) && byRole('view_channel') !== false : !isPrivate);
  const view = all || (value('view_channel') ? (!isPrivate && !allowed.length) || roleAccess : allowed.length > 0 && roleAccess && byRole('view_channel') !== false);
  const afk = server.afk_channel_id === room.id;
  // A right the channel gives within the server's, or that a role's override grants outright.
  const right = (k) => value(k) && (mine[k] || byRole(k) === true);
  const posts = (room.type !== 'announcement' && room.type !== 'rules') || mine.manage_messages || byRole('send_messages') === true;
  const send = all || (view && roleAccess && right('send_messages') && posts);
  return {
    view_channel: view,
    send_messages: send,
    attach_files: send && (all || right('attach_files')),
    send_voice_messages: send && (all || right('send_voice_messages')),
    create_polls: send && (all || right('create_polls')),
    manage_messages: all || (view && (value('manage_messages', false) || mine.manage_messages)),
    connect: all || (view && roleAccess && value('connect') && mine.connect_voice),
    speak: !afk && (all || (view && value('speak') && mine.speak_voice)),
    stream: !afk && (all || (view && value('stream') && mine.stream_video)),
  };
};

function audit(server, actor, actionType, details, targetName) {
  if (!store.auditLogs.has(server.id)) store.auditLogs.set(server.id, []);
  store.auditLogs.get(server.id).push({
    id: store.nextId('audit'),
    action_type: actionType,
    details: details || '',
    actor_name: actor.display_name || actor.username,
    actor_avatar: actor.avatar || '',
    target_name: targetName || '',
    created_at: now(),
  });
}

// The active invite with this code: the server's own code, or one made in the invites tab that is
// neither used up nor expired.
function liveInvite(code) {
  return [...store.serverInvites.values()].find((i) => i.code === code &&
    (!i.max_uses || i.uses < i.max_uses) && (!i.expires_at || Date.parse(i.expires_at) > Date.now()));
}

store.serverForInvite = (code) => {
  if (!code) return null;
  const own = [...store.servers.values()].find((s) => s.invite_code === code);
  if (own) return own;
  const invite = liveInvite(code);
  return invite ? store.servers.get(invite.server_id) : null;
};

// Checked before a user joins: a banned user is refused; a server that requires approval gets a
// pending join request instead of a member (unless the user already has one). Returns the answer
// to send instead of joining, or null to go on.
store.joinGate = (app, req, server, user, code) => {
  if ((store.serverBans.get(server.id) || new Map()).has(user.id)) app.fail(403, 'Bu sunucudan yasaklandınız.');
  const invite = code && code !== server.invite_code ? liveInvite(code) : null;
  if (invite) invite.uses += 1;
  if (!server.require_approval) return null;
  const pending = [...store.joinRequests.values()].find((r) => r.server_id === server.id && r.user_id === user.id && r.status === 'pending');
  if (!pending) {
    const r = { id: store.nextId('joinRequest'), server_id: server.id, user_id: user.id, status: 'pending', message: '', created_at: now() };
    store.joinRequests.set(r.id, r);
  }
  req.message = 'Katılım isteğiniz gönderildi. Sunucu yöneticisinin onayı bekleniyor.';
  return { pending: true };
};

function roleJson(role) {
  const members = [...membersOf(role.server_id).values()];
  return {
    id: role.id,
    server_id: role.server_id,
    name: role.name,
    color: role.color,
    position: role.position,
    is_everyone: role.is_everyone,
    member_count: role.is_everyone ? members.length : members.filter((m) => (m.role_ids || []).includes(role.id)).length,
    permissions: role.permissions,
  };
}

function memberJson(server, member) {
  const u = store.users.get(member.user_id);
  const roles = rolesOf(server.id).filter((r) => !r.is_everyone && (member.role_ids || []).includes(r.id));
  const top = roles[roles.length - 1];
  const perms = store.serverPermissions(server, u.id);
  const timedOut = member.timeout_until && Date.parse(member.timeout_until) > Date.now();
  return {
    id: u.id,
    user_id: u.id,
    username: u.username,
    display_name: u.display_name,
    nickname: member.nickname || null,
    avatar: u.avatar,
    banner: u.banner,
    member_frame: u.member_frame,
    member_theme: u.member_theme,
    member_popover: u.member_popover,
    bio: u.bio,
    status: u.status === 'invisible' ? 'offline' : u.status,
    custom_status: u.custom_status,
    is_bot: u.is_bot,
    is_owner: isOwner(server, u.id),
    server_role: isOwner(server, u.id) ? 'owner' : perms.administrator ? 'admin' : 'member',
    role_color: top ? top.color : null,
    custom_role_name: top ? top.name : null,
    custom_role_id: top ? top.id : 0,
    roles: roles.map(roleJson),
    loca_tag: store.locaTagJson(u),
    timeout_until: timedOut ? member.timeout_until : null,
    effective_permissions: perms,
  };
}

function userBrief(userId) {
  const u = store.users.get(userId) || { username: 'kullanici', display_name: 'kullanici', avatar: '' };
  return { user_id: userId, username: u.username, display_name: u.display_name, avatar: u.avatar };
}

function eventJson(ev, userId) {
  const ch = ev.channel_id ? store.channels.get(ev.channel_id) : null;
  const creator = store.users.get(ev.creator_id) || {};
  return {
    id: ev.id,
    server_id: ev.server_id,
    title: ev.title,
    description: ev.description,
    location_type: ev.location_type,
    location_text: ev.location_text,
    channel_id: ev.channel_id || 0,
    channel_name: ch ? ch.name : '',
    start_time: ev.start_time,
    status: ev.status,
    interested_count: ev.interested.size,
    user_interested: ev.interested.has(userId),
    creator_display_name: creator.display_name || '',
    creator_username: creator.username || '',
  };
}

function botJson(bot, serverId, userId) {
  const u = store.users.get(bot.user_id) || {};
  return {
    bot_id: bot.id,
    user_id: bot.user_id,
    client_id: bot.client_id || '',
    name: bot.name,
    username: u.username || bot.username || '',
    avatar: u.avatar || '',
    status: 'online',
    description: bot.description || '',
    command_count: 0,
    in_server: (store.serverBots.get(serverId) || new Set()).has(bot.id),
    is_mine: bot.owner_id === userId,
  };
}

// The text fields and the image part ("file") of a multipart request.
function imageForm(req, app) {
  const parts = parseMultipart(req.raw, req.headers['content-type']);
  const fields = Object.fromEntries(parts.filter((p) => p.filename == null).map((p) => [p.name, p.data.toString('utf8')]));
  const file = parts.find((p) => p.name === 'file' && p.filename != null);
  if (!file || !file.data.length) app.fail(400, 'Dosya gerekli.');
  if (!file.type.startsWith('image/')) app.fail(400, 'Yalnızca görsel yüklenebilir.');
  return { fields, file };
}

// Keeps an uploaded image in store.media; returns the URL that serves it.
function keepImage(file, folder) {
  const path = `/${folder}/${store.nextId('upload')}/${file.filename.replace(/[^A-Za-z0-9._-]/g, '_') || 'gorsel'}`;
  store.media.set(path, { type: file.type, data: file.data });
  return `https://app.example${path}`;
}

module.exports = (app) => {
  function serverOf(id) {
    const server = store.servers.get(Number(id));
    if (!server) app.fail(404, 'Sunucu bulunamadı.');
    return server;
  }

  // The signed-in member and the server; with a permission, fails unless the member holds it.
  function access(req, serverId, perm) {
    const user = app.requireUser(req);
    const server = serverOf(serverId);
    if (!membersOf(server.id).has(user.id)) app.fail(403, 'Bu sunucunun üyesi değilsiniz.');
    if (perm && !store.hasServerPermission(server, user.id, perm)) app.fail(403, 'Bu işlem için yetkiniz yok.');
    return { user, server };
  }

  function memberOf(server, userId) {
    const member = membersOf(server.id).get(Number(userId));
    if (!member) app.fail(404, 'Üye bulunamadı.');
    return member;
  }

  function roleOf(server, id) {
    const role = store.serverRoles.get(Number(id));
    if (!role || role.server_id !== server.id) app.fail(404, 'Rol bulunamadı.');
    return role;
  }

  // Moderation never reaches the owner or oneself.
  function target(server, actor, userId) {
    const member = memberOf(server, userId);
    if (member.user_id === actor.id) app.fail(400, 'Bu işlemi kendinize uygulayamazsınız.');
    if (isOwner(server, member.user_id)) app.fail(403, 'Sunucu sahibine bu işlem uygulanamaz.');
    return member;
  }

  const nameOf = (userId) => {
    const u = store.users.get(userId);
    return u ? u.display_name || u.username : '';
  };

  // ── Members and roles ──
  app.route('GET', 'servers/members.php', (req) => {
    const { user, server } = access(req, req.query.server_id);
    const members = [...membersOf(server.id).values()].map((m) => memberJson(server, m));
    members.sort((a, b) => (a.nickname || a.display_name).localeCompare(b.nickname || b.display_name, 'tr'));
    const mine = store.serverPermissions(server, user.id);
    return { members, my_permissions: mine, can_manage_events: mine.manage_events };
  });

  app.route('GET', 'servers/custom_roles.php', (req) => {
    const { server } = access(req, req.query.server_id);
    return { roles: rolesOf(server.id).map(roleJson) };
  });

  app.route('POST', 'servers/custom_roles.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id, 'manage_roles');
    const name = text(b.name);
    if (!name) app.fail(400, 'Rol adı gerekli.');
    const roles = rolesOf(server.id);
    const role = { id: store.nextId('role'), server_id: server.id, name: name.slice(0, 50), color: text(b.color) || '#ffffff',
      position: roles.reduce((max, r) => Math.max(max, r.position), 0) + 1, is_everyone: false, permissions: permissionsFrom(b.permissions) };
    store.serverRoles.set(role.id, role);
    audit(server, user, 'role_create', role.name);
    return { role: roleJson(role) };
  });

  app.route('PUT', 'servers/custom_roles.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id, 'manage_roles');
    const role = roleOf(server, b.role_id || b.id);
    const name = text(b.name);
    if (!role.is_everyone && name) role.name = name.slice(0, 50);
    if (text(b.color)) role.color = text(b.color);
    if (b.permissions && typeof b.permissions === 'object') role.permissions = permissionsFrom(b.permissions);
    audit(server, user, 'role_update', role.name);
    return { role: roleJson(role) };
  });

  app.route('DELETE', 'servers/custom_roles.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id, 'manage_roles');
    const role = roleOf(server, b.role_id || b.id);
    if (role.is_everyone) app.fail(400, '@everyone rolü silinemez.');
    store.serverRoles.delete(role.id);
    for (const m of membersOf(server.id).values()) m.role_ids = (m.role_ids || []).filter((id) => id !== role.id);
    audit(server, user, 'role_delete', role.name);
    return {};
  });

  app.route('POST', 'servers/roles.php', (req) => {
    const b = req.body;
    if (b.action !== 'set_member_roles') app.fail(400, 'Bilinmeyen işlem.');
    const { user, server } = access(req, b.server_id, 'manage_roles');
    const member = memberOf(server, b.user_id);
    const ids = Array.isArray(b.role_ids) ? b.role_ids.map(Number) : [];
    const valid = rolesOf(server.id).filter((r) => !r.is_everyone && ids.includes(r.id));
    member.role_ids = valid.map((r) => r.id);
    audit(server, user, 'member_roles', valid.map((r) => r.name).join(', '), nameOf(member.user_id));
    return { member: memberJson(server, member) };
  });

  // One's own nickname needs membership; another member's needs manage_server.
  app.route('POST', 'servers/nickname.php', (req) => {
    const b = req.body;
    const self = app.requireUser(req);
    const targetId = Number(b.user_id) > 0 ? Number(b.user_id) : self.id;
    const { user, server } = access(req, b.server_id, targetId === self.id ? null : 'manage_server');
    const member = memberOf(server, targetId);
    member.nickname = text(b.nickname).slice(0, 32) || null;
    if (targetId !== user.id) audit(server, user, 'member_nickname', member.nickname || '', nameOf(targetId));
    return { member: memberJson(server, member) };
  });

  // ── Moderation and bans ──
  app.route('POST', 'servers/moderation.php', (req) => {
    const b = req.body;
    const perm = { kick: 'kick_members', timeout: 'kick_members', ban: 'ban_members', unban: 'ban_members' }[b.action];
    if (!perm) app.fail(400, 'Bilinmeyen işlem.');
    const { user, server } = access(req, b.server_id, perm);
    const userId = Number(b.user_id);
    const bans = store.serverBans.get(server.id) || new Map();
    store.serverBans.set(server.id, bans);
    if (b.action === 'unban') {
      if (!bans.delete(userId)) app.fail(404, 'Bu kullanıcı yasaklı değil.');
      audit(server, user, 'member_unban', '', nameOf(userId));
      return {};
    }
    const member = target(server, user, userId);
    if (b.action === 'timeout') {
      const minutes = Math.min(Math.max(Number(b.minutes) || 0, 0), 40320);
      member.timeout_until = minutes > 0 ? new Date(Date.now() + minutes * 60000).toISOString() : null;
      audit(server, user, 'member_timeout', minutes > 0 ? `${minutes} dakika` : 'kaldırıldı', nameOf(userId));
      return { member: memberJson(server, member) };
    }
    membersOf(server.id).delete(userId);
    if (b.action === 'ban') {
      bans.set(userId, { id: store.nextId('ban'), user_id: userId, reason: text(b.reason), banned_by: user.id, created_at: now() });
    }
    audit(server, user, b.action === 'ban' ? 'member_ban' : 'member_kick', text(b.reason), nameOf(userId));
    return {};
  });

  app.route('GET', 'servers/bans.php', (req) => {
    const { server } = access(req, req.query.server_id, 'ban_members');
    const bans = [...(store.serverBans.get(server.id) || new Map()).values()];
    return {
      bans: bans.map((ban) => ({ id: ban.id, ...userBrief(ban.user_id), reason: ban.reason, banned_by_name: nameOf(ban.banned_by), created_at: ban.created_at })),
    };
  });

  // ── Join requests ──
  app.route('GET', 'servers/join_requests.php', (req) => {
    const { server } = access(req, req.query.server_id, 'manage_server');
    const requests = [...store.joinRequests.values()].filter((r) => r.server_id === server.id).sort((a, b) => b.id - a.id);
    return { requests: requests.map((r) => ({ id: r.id, server_id: r.server_id, ...userBrief(r.user_id), status: r.status, message: r.message, created_at: r.created_at })) };
  });

  // approve / reject one pending request by its user, or approve_all; an approved user joins.
  app.route('POST', 'servers/join_requests.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id, 'manage_server');
    const pending = [...store.joinRequests.values()].filter((r) => r.server_id === server.id && r.status === 'pending');
    let chosen;
    if (b.action === 'approve_all') chosen = pending;
    else if (b.action === 'approve' || b.action === 'reject') chosen = pending.filter((r) => r.user_id === Number(b.user_id));
    else app.fail(400, 'Bilinmeyen işlem.');
    if (!chosen.length) app.fail(404, 'Bekleyen katılım isteği bulunamadı.');
    for (const r of chosen) {
      r.status = b.action === 'reject' ? 'rejected' : 'approved';
      if (r.status === 'approved' && !membersOf(server.id).has(r.user_id)) {
        if (!store.serverMembers.has(server.id)) store.serverMembers.set(server.id, new Map());
        store.serverMembers.get(server.id).set(r.user_id, { user_id: r.user_id, role: 'member', joined_at: now() });
      }
      audit(server, user, r.status === 'approved' ? 'join_approve' : 'join_reject', '', nameOf(r.user_id));
    }
    return {};
  });

  // ── Invites ──
  app.route('GET', 'servers/invites.php', (req) => {
    const { server } = access(req, req.query.server_id, 'manage_server');
    const invites = [...store.serverInvites.values()].filter((i) => i.server_id === server.id).sort((a, b) => b.id - a.id);
    return { invites: invites.map(({ creator_id, ...i }) => ({ ...i, creator_name: nameOf(creator_id) })) };
  });

  app.route('POST', 'servers/invites.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id, 'manage_server');
    let code;
    do code = require('crypto').randomBytes(6).toString('base64url').slice(0, 8);
    while (store.serverForInvite(code));
    const hours = Number(b.expires_hours) || 0;
    const invite = { id: store.nextId('invite'), server_id: server.id, code, uses: 0, max_uses: Math.max(Number(b.max_uses) || 0, 0),
      expires_at: hours > 0 ? new Date(Date.now() + hours * 3600000).toISOString() : null, created_at: now(), creator_id: user.id };
    store.serverInvites.set(invite.id, invite);
    audit(server, user, 'invite_create', code);
    return { invite };
  });

  app.route('DELETE', 'servers/invites.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id, 'manage_server');
    const invite = store.serverInvites.get(Number(b.invite_id || b.id));
    if (!invite || invite.server_id !== server.id) app.fail(404, 'Davet bulunamadı.');
    store.serverInvites.delete(invite.id);
    audit(server, user, 'invite_delete', invite.code);
    return {};
  });

  // ── Audit log ──
  app.route('GET', 'servers/audit_log.php', (req) => {
    const { server } = access(req, req.query.server_id, 'manage_server');
    return { logs: [...(store.auditLogs.get(server.id) || [])].reverse() };
  });

  // ── Emojis ──
  const emojiJson = (e) => ({ ...e, server_name: (store.servers.get(e.server_id) || {}).name || '' });

  app.route('GET', 'servers/emojis.php', (req) => {
    const { server } = access(req, req.query.server_id);
    return { emojis: [...store.serverEmojis.values()].filter((e) => e.server_id === server.id).map(emojiJson) };
  });

  // multipart: server_id, name, file
  app.route('POST', 'servers/emojis.php', (req) => {
    const { fields, file } = imageForm(req, app);
    const { user, server } = access(req, fields.server_id, 'manage_emojis');
    const name = text(fields.name).replace(/[^A-Za-z0-9_]/g, '');
    if (name.length < 2) app.fail(400, 'Emoji adı en az 2 harf, rakam veya alt çizgi olmalı.');
    const existing = [...store.serverEmojis.values()].filter((e) => e.server_id === server.id);
    if (existing.some((e) => e.name === name)) app.fail(409, 'Bu isimde bir emoji zaten var.');
    if (existing.length >= 50) app.fail(403, 'Emoji sınırına ulaşıldı.');
    const emoji = { id: store.nextId('emoji'), server_id: server.id, name, image_url: keepImage(file, 'emojis'), animated: file.type === 'image/gif' };
    store.serverEmojis.set(emoji.id, emoji);
    audit(server, user, 'emoji_create', name);
    return { emoji: emojiJson(emoji) };
  });

  app.route('DELETE', 'servers/emojis.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id, 'manage_emojis');
    const emoji = store.serverEmojis.get(Number(b.emoji_id || b.id));
    if (!emoji || emoji.server_id !== server.id) app.fail(404, 'Emoji bulunamadı.');
    store.serverEmojis.delete(emoji.id);
    audit(server, user, 'emoji_delete', emoji.name);
    return {};
  });

  // ── AutoMod ──
  app.route('GET', 'servers/automod.php', (req) => {
    const { server } = access(req, req.query.server_id);
    return { automod: store.autoMod.get(server.id) || AUTOMOD_DEFAULTS };
  });

  app.route('POST', 'servers/automod.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id, 'manage_server');
    const s = b.settings || {};
    const level = ['low', 'medium', 'high'].includes(s.verification_level) ? s.verification_level : AUTOMOD_DEFAULTS.verification_level;
    const saved = { verification_level: level, anti_raid: flag(s.anti_raid), anti_spam: flag(s.anti_spam), block_invites: flag(s.block_invites),
      block_links: flag(s.block_links), block_caps: flag(s.block_caps), max_mentions: Math.min(Math.max(Number(s.max_mentions) || 5, 1), 50) };
    store.autoMod.set(server.id, saved);
    audit(server, user, 'automod_update', Object.keys(saved).filter((k) => saved[k] === true).join(', '));
    return { automod: saved };
  });

  // ── Bots in the server: those in it, and the user's own bots that could be added ──
  app.route('GET', 'servers/bots.php', (req) => {
    const { user, server } = access(req, req.query.server_id);
    const inServer = store.serverBots.get(server.id) || new Set();
    const bots = [...store.bots.values()];
    return {
      bots: bots.filter((bot) => inServer.has(bot.id)).map((bot) => botJson(bot, server.id, user.id)),
      my_bots: bots.filter((bot) => bot.owner_id === user.id).map((bot) => botJson(bot, server.id, user.id)),
    };
  });

  app.route('POST', 'servers/bots.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id, 'manage_server');
    const bot = store.bots.get(Number(b.bot_id));
    if (!bot) app.fail(404, 'Bot bulunamadı.');
    if (!store.serverBots.has(server.id)) store.serverBots.set(server.id, new Set());
    const set = store.serverBots.get(server.id);
    if (b.action === 'add') {
      if (bot.owner_id !== user.id) app.fail(403, 'Yalnızca kendi botlarınızı ekleyebilirsiniz.');
      set.add(bot.id);
      if (bot.user_id && !membersOf(server.id).has(bot.user_id)) {
        store.serverMembers.get(server.id).set(bot.user_id, { user_id: bot.user_id, role: 'member', joined_at: now() });
      }
    } else if (b.action === 'remove') {
      set.delete(bot.id);
      if (bot.user_id) membersOf(server.id).delete(bot.user_id);
    } else {
      app.fail(400, 'Bilinmeyen işlem.');
    }
    audit(server, user, b.action === 'add' ? 'bot_add' : 'bot_remove', bot.name);
    return {};
  });

  // ── AFK settings ──
  app.route('GET', 'servers/afk.php', (req) => {
    const { server } = access(req, req.query.server_id);
    return { afk_channel_id: server.afk_channel_id || null, afk_timeout: server.afk_timeout || 300 };
  });

  app.route('POST', 'servers/afk.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id, 'manage_server');
    const channelId = Number(b.afk_channel_id) || 0;
    if (channelId) {
      const ch = store.channels.get(channelId);
      if (!ch || ch.server_id !== server.id || ch.type !== 'voice') app.fail(400, 'AFK kanalı bu sunucunun bir ses kanalı olmalı.');
    }
    server.afk_channel_id = channelId || null;
    server.afk_timeout = Math.min(Math.max(Number(b.afk_timeout) || 300, 60), 3600);
    audit(server, user, 'afk_update', `${server.afk_timeout} sn`);
    return { afk_channel_id: server.afk_channel_id, afk_timeout: server.afk_timeout };
  });

  // ── Primaum and the Loca tag icons ──
  app.route('GET', 'servers/primaum.php', (req) => ({ primaum: primaumOf(access(req, req.query.server_id).server) }));

  app.route('GET', 'servers/loca_tag_icons.php', (req) => {
    app.requireUser(req);
    return { icons: LOCA_TAG_ICONS };
  });

  // ── The server's own fields, images and deletion ──
  app.route('POST', 'servers/update.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id, 'manage_server');
    const name = text(b.name);
    if (name.length < 2 || name.length > 100) app.fail(400, 'Sunucu adı 2-100 karakter olmalı.');
    const code = b.invite_code == null ? server.invite_code : text(b.invite_code);
    if (code !== server.invite_code) {
      if (primaumOf(server).level < 2 && user.role !== 'admin') app.fail(403, 'Özel davet kodu için Primaum Seviye 2 gerekir.');
      if (!/^[A-Za-z0-9-]{3,32}$/.test(code)) app.fail(400, 'Davet kodu 3-32 harf, rakam veya tire olmalı.');
      if (store.serverForInvite(code)) app.fail(409, 'Bu davet kodu kullanılıyor.');
      server.invite_code = code;
    }
    Object.assign(server, {
      name,
      description: text(b.description).slice(0, 500),
      is_discoverable: flag(b.is_discoverable),
      require_approval: flag(b.require_approval),
      disable_link_previews: flag(b.disable_link_previews),
    });
    if (server.is_loca && b.loca_tag != null) server.loca_tag = text(b.loca_tag).slice(0, 4).toUpperCase() || null;
    if (server.is_loca && b.loca_tag_icon != null) server.loca_tag_icon = text(b.loca_tag_icon) || null;
    audit(server, user, 'server_update', server.name);
    return { server: { ...server, member_count: membersOf(server.id).size } };
  });

  // multipart: server_id, kind ("icon" or "banner"), file; an animated (GIF) image needs a Primaum level.
  app.route('POST', 'servers/media.php', (req) => {
    const { fields, file } = imageForm(req, app);
    const { user, server } = access(req, fields.server_id, 'manage_server');
    const kind = fields.kind === 'banner' ? 'banner' : 'icon';
    if (file.type === 'image/gif' && primaumOf(server).level < 1 && user.role !== 'admin') {
      app.fail(403, 'Hareketli görsel için Primaum Seviye 1 gerekir.');
    }
    server[kind] = keepImage(file, 'servers');
    audit(server, user, kind === 'icon' ? 'server_icon' : 'server_banner', '');
    return { url: server[kind] };
  });

  app.route('POST', 'servers/delete.php', (req) => {
    const { user, server } = access(req, req.body.server_id);
    if (!isOwner(server, user.id) && user.role !== 'admin') app.fail(403, 'Sunucuyu yalnızca sahibi silebilir.');
    if (server.is_default) app.fail(400, 'Varsayılan sunucu silinemez.');
    store.servers.delete(server.id);
    store.serverMembers.delete(server.id);
    for (const [id, ch] of store.channels) if (ch.server_id === server.id) store.channels.delete(id);
    for (const [id, cat] of store.categories) if (cat.server_id === server.id) store.categories.delete(id);
    return {};
  });

  // ── Events ──
  app.route('GET', 'servers/events.php', (req) => {
    const { user, server } = access(req, req.query.server_id);
    const events = [...store.serverEvents.values()].filter((e) => e.server_id === server.id)
      .sort((a, b) => a.start_time.localeCompare(b.start_time) || a.id - b.id);
    return { events: events.map((e) => eventJson(e, user.id)), can_manage_events: store.hasServerPermission(server, user.id, 'manage_events') };
  });

  // create (manage_events), delete (manage_events or its creator), interest (toggles the user's interest).
  app.route('POST', 'servers/events.php', (req) => {
    const b = req.body;
    const { user, server } = access(req, b.server_id);
    const canManage = store.hasServerPermission(server, user.id, 'manage_events');
    if (b.action === 'create') {
      if (!canManage) app.fail(403, 'Bu işlem için yetkiniz yok.');
      const title = text(b.title);
      if (!title) app.fail(400, 'Etkinlik başlığı gerekli.');
      const start = text(b.start_time);
      if (!start || Number.isNaN(Date.parse(start.replace(' ', 'T')))) app.fail(400, 'Başlangıç zamanı YYYY-AA-GG SS:DD biçiminde olmalı.');
      const channelId = Number(b.channel_id) || 0;
      if (channelId) {
        const ch = store.channels.get(channelId);
        if (!ch || ch.server_id !== server.id) app.fail(400, 'Kanal bulunamadı.');
      }
      const ev = { id: store.nextId('event'), server_id: server.id, title: title.slice(0, 100), description: text(b.description).slice(0, 1000),
        location_type: channelId ? 'voice' : 'external', location_text: text(b.location_text), channel_id: channelId || null,
        start_time: start, status: 'scheduled', creator_id: user.id, interested: new Set() };
      store.serverEvents.set(ev.id, ev);
      audit(server, user, 'event_create', ev.title);
      return { event: eventJson(ev, user.id) };
    }
    const ev = store.serverEvents.get(Number(b.event_id || b.id));
    if (!ev || ev.server_id !== server.id) app.fail(404, 'Etkinlik bulunamadı.');
    if (b.action === 'delete') {
      if (!canManage && ev.creator_id !== user.id) app.fail(403, 'Bu işlem için yetkiniz yok.');
      store.serverEvents.delete(ev.id);
      audit(server, user, 'event_delete', ev.title);
      return {};
    }
    if (b.action !== 'interest') app.fail(400, 'Bilinmeyen işlem.');
    if (ev.interested.has(user.id)) ev.interested.delete(user.id);
    else ev.interested.add(user.id);
    return { event: eventJson(ev, user.id) };
  });
};
