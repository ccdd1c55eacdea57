// Servers and their channels: create, list, explore, invite lookup and join; channel and category
// lists, creation, editing, default channel, deletion and reordering; and the user's settings
// (users/settings.php), which hold the server rail's folders and order beside the app settings.
// A server's creator is its owner; members are kept per server in store.serverMembers.
const crypto = require('crypto');
const store = require('../store');

store.servers = store.servers || new Map(); // id -> server
store.serverMembers = store.serverMembers || new Map(); // server id -> Map(user id -> { user_id, role, joined_at })
store.categories = store.categories || new Map(); // id -> { id, server_id, name, position }
store.channels = store.channels || new Map(); // id -> channel
store.userSettings = store.userSettings || new Map(); // user id -> settings object

const CHANNEL_TYPES = ['text', 'voice', 'stage', 'announcement', 'rules', 'forum'];
const text = (v) => (v == null ? '' : String(v).trim());
const flag = (v) => v === true || v === 1 || v === '1' || v === 'true';

function inviteCode() {
  let code;
  do code = crypto.randomBytes(6).toString('base64url').slice(0, 8);
  while ([...store.servers.values()].some((s) => s.invite_code === code));
  return code;
}

const membersOf = (serverId) => store.serverMembers.get(serverId) || new Map();
const membership = (server, userId) => membersOf(server.id).get(userId);

function serverJson(server, userId) {
  const member = membership(server, userId);
  return {
    ...server,
    invite_code: member ? server.invite_code : '',
    member_count: membersOf(server.id).size,
    user_role: member ? member.role : '',
    is_joined: Boolean(member),
    is_member: Boolean(member),
  };
}

function channelJson(ch) {
  const server = store.servers.get(ch.server_id);
  // forum_threads: the channel's threads and forum posts (channel_messages.js); voice_users: who is in it.
  return {
    ...ch,
    is_default: Boolean(server && server.default_channel_id === ch.id),
    is_afk: Boolean(server && server.afk_channel_id === ch.id),
    forum_threads: store.threadsJson ? store.threadsJson(ch.id) : [],
    voice_users: store.voiceUsers ? store.voiceUsers(ch.id) : [],
  };
}

const byPosition = (a, b) => a.position - b.position || a.id - b.id;

module.exports = (app) => {
  function serverOf(id) {
    const server = store.servers.get(Number(id));
    if (!server) app.fail(404, 'Sunucu bulunamadı.');
    return server;
  }

  function requireMember(req, serverId) {
    const user = app.requireUser(req);
    const server = serverOf(serverId);
    if (!membership(server, user.id)) app.fail(403, 'Bu sunucunun üyesi değilsiniz.');
    return { user, server };
  }

  // Channel and category changes are the owner's (or a site admin's).
  function requireManager(req, serverId) {
    const found = requireMember(req, serverId);
    if (membership(found.server, found.user.id).role !== 'owner' && found.user.role !== 'admin' &&
      !store.hasServerPermission(found.server, found.user.id, 'manage_channels')) {
      app.fail(403, 'Bu işlem için yetkiniz yok.');
    }
    return found;
  }

  function channelOf(server, id) {
    const ch = store.channels.get(Number(id));
    if (!ch || ch.server_id !== server.id) app.fail(404, 'Kanal bulunamadı.');
    return ch;
  }

  function categoryOf(server, id) {
    const cat = store.categories.get(Number(id));
    if (!cat || cat.server_id !== server.id) app.fail(404, 'Kategori bulunamadı.');
    return cat;
  }

  // A null, 0 or missing category id means no category.
  const categoryIdOf = (server, raw) => (Number(raw) > 0 ? categoryOf(server, raw).id : null);

  function addCategory(server, name) {
    const position = [...store.categories.values()].filter((c) => c.server_id === server.id).length + 1;
    const cat = { id: store.nextId('category'), server_id: server.id, name, position };
    store.categories.set(cat.id, cat);
    return cat;
  }

  function addChannel(server, fields) {
    const siblings = [...store.channels.values()].filter((c) => c.server_id === server.id && c.category_id === fields.category_id);
    const ch = {
      id: store.nextId('channel'),
      server_id: server.id,
      topic: '',
      type: 'text',
      position: siblings.reduce((max, c) => Math.max(max, c.position), 0) + 1,
      is_private: false,
      is_nsfw: false,
      slowmode_seconds: 0,
      user_limit: 0,
      allowed_roles: [],
      permission_overrides: {},
      created_at: new Date().toISOString(),
      ...fields,
    };
    store.channels.set(ch.id, ch);
    return ch;
  }

  function join(server, userId, role) {
    if (!store.serverMembers.has(server.id)) store.serverMembers.set(server.id, new Map());
    store.serverMembers.get(server.id).set(userId, { user_id: userId, role, joined_at: new Date().toISOString() });
  }

  app.route('GET', 'servers/index.php', (req) => {
    const user = app.requireUser(req);
    const mine = [...store.servers.values()].filter((s) => membership(s, user.id));
    mine.sort((a, b) => membership(a, user.id).joined_at.localeCompare(membership(b, user.id).joined_at) || a.id - b.id);
    return { servers: mine.map((s) => serverJson(s, user.id)) };
  });

  // A new server starts with a text and a voice category, each with one channel; the text one is
  // the default channel.
  app.route('POST', 'servers/create.php', (req) => {
    const user = app.requireUser(req);
    const b = req.body;
    const name = text(b.name);
    if (name.length < 2 || name.length > 100) app.fail(400, 'Sunucu adı 2-100 karakter olmalı.');
    const isLoca = flag(b.is_loca) || b.server_type === 'loca';
    const server = {
      id: store.nextId('server'),
      name,
      description: text(b.description),
      owner_id: user.id,
      server_type: isLoca ? 'loca' : 'normal',
      is_loca: isLoca,
      loca_tag: isLoca && text(b.loca_tag) ? text(b.loca_tag).slice(0, 4).toUpperCase() : null,
      icon: null,
      banner: null,
      invite_code: inviteCode(),
      is_discoverable: true,
      require_approval: false,
      default_channel_id: 0,
      created_at: new Date().toISOString(),
    };
    store.servers.set(server.id, server);
    join(server, user.id, 'owner');
    const textCat = addCategory(server, 'Metin Kanalları');
    server.default_channel_id = addChannel(server, { name: 'genel', category_id: textCat.id }).id;
    addChannel(server, { name: 'Genel', type: 'voice', category_id: addCategory(server, 'Ses Kanalları').id });
    return { server: serverJson(server, user.id), server_id: server.id };
  });

  app.route('GET', 'servers/explore.php', (req) => {
    const user = app.requireUser(req);
    const q = text(req.query.q).toLocaleLowerCase('tr');
    const found = [...store.servers.values()].filter((s) => s.is_discoverable &&
      (!q || s.name.toLocaleLowerCase('tr').includes(q) || s.description.toLocaleLowerCase('tr').includes(q)));
    found.sort((a, b) => membersOf(b.id).size - membersOf(a.id).size || a.id - b.id);
    return { servers: found.map((s) => serverJson(s, user.id)) };
  });

  app.route('GET', 'servers/invite.php', (req) => {
    const user = app.requireUser(req);
    const code = text(req.query.code);
    const server = store.serverForInvite(code);
    if (!server) app.fail(404, 'Davet bağlantısı geçersiz veya süresi dolmuş.');
    return { server: { ...serverJson(server, user.id), invite_code: code } };
  });

  // Without an invite code only a discoverable server can be joined.
  app.route('POST', 'servers/join.php', (req) => {
    const user = app.requireUser(req);
    const server = serverOf(req.body.server_id);
    const code = text(req.body.invite_code);
    if (membership(server, user.id)) app.fail(409, 'Zaten bu sunucunun üyesisiniz.');
    if (code && store.serverForInvite(code) !== server) app.fail(403, 'Davet kodu geçersiz.');
    if (!code && !server.is_discoverable) app.fail(403, 'Bu sunucuya yalnızca davetle katılabilirsiniz.');
    const gate = store.joinGate(app, req, server, user, code); // bans, invite uses, join approval (server_settings.js)
    if (gate) return gate;
    join(server, user.id, 'member');
    return { server: serverJson(server, user.id) };
  });

  app.route('GET', 'servers/channels.php', (req) => {
    const { server } = requireMember(req, req.query.server_id);
    const categories = [...store.categories.values()].filter((c) => c.server_id === server.id).sort(byPosition);
    const channels = [...store.channels.values()].filter((c) => c.server_id === server.id).sort(byPosition);
    return { categories, channels: channels.map(channelJson) };
  });

  // Creation, or with action "set_default" the server's default channel.
  app.route('POST', 'servers/channels.php', (req) => {
    const b = req.body;
    const { server } = requireManager(req, b.server_id);
    if (b.action === 'set_default') {
      const ch = channelOf(server, b.channel_id);
      if (ch.type === 'voice' || ch.type === 'stage') app.fail(400, 'Sesli kanal varsayılan kanal olamaz.');
      server.default_channel_id = ch.id;
      return { channel: channelJson(ch) };
    }
    const name = text(b.name);
    if (!name) app.fail(400, 'Kanal adı gerekli.');
    const type = CHANNEL_TYPES.includes(b.type) ? b.type : 'text';
    const ch = addChannel(server, {
      name: name.slice(0, 100),
      type,
      category_id: categoryIdOf(server, b.category_id),
      is_private: flag(b.is_private),
      is_nsfw: type !== 'rules' && flag(b.is_nsfw),
    });
    return { channel: channelJson(ch) };
  });

  app.route('PUT', 'servers/channels.php', (req) => {
    const b = req.body;
    const { server } = requireManager(req, b.server_id);
    const ch = channelOf(server, b.channel_id || b.id);
    const name = text(b.name);
    if (!name) app.fail(400, 'Kanal adı gerekli.');
    Object.assign(ch, {
      name: name.slice(0, 100),
      topic: text(b.topic),
      category_id: categoryIdOf(server, b.category_id),
      slowmode_seconds: Math.min(Math.max(Number(b.slowmode_seconds) || 0, 0), 21600),
      user_limit: Math.min(Math.max(Number(b.user_limit) || 0, 0), 99),
      is_private: flag(b.is_private),
      is_nsfw: ch.type !== 'rules' && flag(b.is_nsfw),
      allowed_roles: Array.isArray(b.allowed_roles) ? b.allowed_roles.map(Number).filter((id) => id > 0) : [],
      permission_overrides: b.permission_overrides && typeof b.permission_overrides === 'object' ? b.permission_overrides : {},
    });
    return { channel: channelJson(ch) };
  });

  app.route('DELETE', 'servers/channels.php', (req) => {
    const b = req.body;
    const { server } = requireManager(req, b.server_id);
    const ch = channelOf(server, b.channel_id || b.id);
    if (server.default_channel_id === ch.id) app.fail(400, 'Varsayılan kanal silinemez.');
    store.channels.delete(ch.id);
    return {};
  });

  app.route('PUT', 'servers/categories.php', (req) => {
    const b = req.body;
    const { server } = requireManager(req, b.server_id);
    const cat = categoryOf(server, b.category_id || b.id);
    const name = text(b.name);
    if (!name) app.fail(400, 'Kategori adı gerekli.');
    cat.name = name.slice(0, 100);
    return { category: cat };
  });

  // The category's channels stay in the server, without a category.
  app.route('DELETE', 'servers/categories.php', (req) => {
    const b = req.body;
    const { server } = requireManager(req, b.server_id);
    const cat = categoryOf(server, b.category_id || b.id);
    store.categories.delete(cat.id);
    for (const ch of store.channels.values()) if (ch.category_id === cat.id) ch.category_id = null;
    return {};
  });

  app.route('POST', 'servers/reorder.php', (req) => {
    const b = req.body;
    const { server } = requireManager(req, b.server_id);
    const updates = Array.isArray(b.updates) ? b.updates : [];
    if (b.action === 'reorder_categories') {
      for (const u of updates) categoryOf(server, u.id).position = Number(u.position) || 0;
    } else if (b.action === 'reorder_channels') {
      for (const u of updates) {
        const ch = channelOf(server, u.id);
        ch.category_id = categoryIdOf(server, u.category_id);
        ch.position = Number(u.position) || 0;
      }
    } else {
      app.fail(400, 'Bilinmeyen işlem.');
    }
    return {};
  });

  app.route('GET', 'users/settings.php', (req) => ({ settings: store.userSettings.get(app.requireUser(req).id) || {} }));

  // Saved keys replace the stored ones; the others stay.
  app.route('POST', 'users/settings.php', (req) => {
    const user = app.requireUser(req);
    const settings = req.body.settings;
    if (req.body.action !== 'save_settings' || !settings || typeof settings !== 'object' || Array.isArray(settings)) {
      app.fail(400, 'Geçersiz ayar isteği.');
    }
    const saved = { ...(store.userSettings.get(user.id) || {}), ...settings };
    store.userSettings.set(user.id, saved);
    return { settings: saved };
  });
};
