// Channel chat: the messages of server channels and of their threads (pages, send with
// attachments and replies, voice messages for those whose roles allow them, edit, reactions),
// slowmode and member timeouts, pins, polls and their
// votes, threads (from a message) and forum posts, message search with its filters, and the link
// previews hidden under channel messages. A new message is pushed to the server's other members
// as `new_message` ({ message, server_id }), as the app's socket reads it.
//
// A thread or forum post is a room of its own (store.threads), with an id from the channel
// counter, so its messages are read and sent through the same endpoints as a channel's.
// Slash commands, bot buttons, menus and modals are computed by bots.js (store.runSlashCommand).
const store = require('../store');

const text = (v) => (v == null ? '' : String(v).trim());
const now = () => new Date().toISOString().replace('T', ' ').slice(0, 19);
const lower = (s) => String(s || '').toLocaleLowerCase('tr');
const IMAGE_EXT = /\.(png|jpe?g|gif|webp|bmp|heic)(\?|$)/i;
const VIDEO_EXT = /\.(mp4|webm|mov|m4v|3gp|mkv)(\?|$)/i;

store.channelMessages = store.channelMessages || new Map(); // room id -> [message]
store.threads = store.threads || new Map(); // id -> { id, server_id, parent_channel_id, parent_message_id, name, archived, owner_id, is_forum_post, created_at }
store.channelReads = store.channelReads || new Map(); // "<room id>:<user id>" -> last read message id
store.slowmodeLast = store.slowmodeLast || new Map(); // "<room id>:<user id>" -> ms of the last message that counted
store.channelSuppressed = store.channelSuppressed || new Map(); // room id -> Set("channel:<message id>:<url>")

const membersOf = (serverId) => (store.serverMembers && store.serverMembers.get(serverId)) || new Map();
const messagesOf = (roomId) => {
  if (!store.channelMessages.has(roomId)) store.channelMessages.set(roomId, []);
  return store.channelMessages.get(roomId);
};
const roomOf = (id) => store.channels.get(Number(id)) || store.threads.get(Number(id)) || null;

// The server's rights when the server settings know them (roles), else the owner's alone.
function can(server, userId, perm) {
  if (server.owner_id === userId) return true;
  const user = store.users.get(userId);
  if (user && user.role === 'admin') return true;
  return Boolean(store.hasServerPermission && store.hasServerPermission(server, userId, perm));
}

const attachmentsText = (list) => (list.length > 1 ? JSON.stringify(list) : list[0] || null);

function pollJson(poll, viewerId) {
  const voters = new Set();
  poll.options.forEach((o) => o.voters.forEach((id) => voters.add(id)));
  return {
    question: poll.question,
    allow_multiple: poll.allow_multiple,
    // Each voter counts once, also when a poll with several choices has more than one of theirs.
    total_votes: voters.size,
    is_closed: poll.is_closed,
    expires_at: null,
    options: poll.options.map((o) => ({ id: o.id, text: o.text, votes: o.voters.size, user_voted: o.voters.has(viewerId) })),
  };
}

const visibleTo = (m, userId) => !m.visible_to || m.visible_to === userId;

function findMessage(roomId, id) {
  return messagesOf(roomId).find((m) => m.id === Number(id)) || null;
}

function messageJson(m, viewerId) {
  const u = store.users.get(m.user_id) || {};
  const room = roomOf(m.channel_id) || {};
  const member = membersOf(room.server_id).get(m.user_id);
  return {
    ...store.messageBaseJson(m, m.reply_to_id ? findMessage(m.channel_id, m.reply_to_id) : null, viewerId),
    channel_id: m.channel_id,
    channel_name: room.name || '',
    server_id: room.server_id,
    display_name: (member && member.nickname) || u.display_name,
    is_pinned: m.is_pinned,
    is_bot: Boolean(u.is_bot),
    is_ephemeral: Boolean(m.visible_to),
    embeds: m.embeds || [],
    components: m.components || [],
    poll: m.poll ? pollJson(m.poll, viewerId) : null,
  };
}

function threadJson(t) {
  const list = messagesOf(t.id);
  const starter = t.is_forum_post ? list[0] : findMessage(t.parent_channel_id, t.parent_message_id);
  const owner = store.users.get(t.owner_id) || {};
  const su = starter ? store.users.get(starter.user_id) || {} : {};
  const last = list[list.length - 1];
  return {
    id: t.id,
    server_id: t.server_id,
    parent_channel_id: t.parent_channel_id,
    parent_message_id: t.parent_message_id,
    name: t.name,
    type: 'thread',
    archived: t.archived,
    // A forum post's opening message is its starter, not a reply.
    message_count: t.is_forum_post ? Math.max(list.length - 1, 0) : list.length,
    last_message_at: last ? last.created_at : t.created_at,
    created_at: t.created_at,
    owner_id: t.owner_id,
    owner_name: owner.display_name || '',
    starter: starter ? {
      user_id: starter.user_id,
      display_name: su.display_name,
      username: su.username,
      avatar: su.avatar,
      content: starter.content,
      attachment_url: attachmentsText(starter.attachments),
      attachment_type: starter.attachment_type,
    } : null,
  };
}

// A channel's threads and forum posts, the most recently active first.
store.threadsJson = (channelId) => [...store.threads.values()]
  .filter((t) => t.parent_channel_id === channelId)
  .map(threadJson)
  .sort((a, b) => (b.last_message_at > a.last_message_at ? 1 : b.last_message_at < a.last_message_at ? -1 : b.id - a.id));

module.exports = (app) => {
  // The channel or thread, its server and what the user may do there, when the user is a member
  // there who may see it.
  function access(req, roomId) {
    const user = app.requireUser(req);
    const room = roomOf(roomId);
    if (!room) app.fail(404, 'Kanal bulunamadı.');
    const server = store.servers.get(room.server_id);
    if (!server || !membersOf(server.id).has(user.id)) app.fail(403, 'Bu kanala erişiminiz yok.');
    const perms = store.channelPermissions(server, room, user.id);
    if (!perms.view_channel) app.fail(403, 'Bu kanala erişiminiz yok.');
    return { user, room, server, perms };
  }

  function messageOf(room, id) {
    const m = findMessage(room.id, id);
    if (!m) app.fail(404, 'Mesaj bulunamadı.');
    return m;
  }

  // To the members who see the channel.
  function broadcast(server, m, exceptUserId) {
    for (const id of membersOf(server.id).keys()) {
      if (id !== exceptUserId && visibleTo(m, id) && store.channelPermissions(server, roomOf(m.channel_id), id).view_channel) app.emitToUser(id, 'new_message', { message: messageJson(m, id), server_id: server.id });
    }
  }

  // Adds a message to a room (bots.js writes its replies through here too).
  store.addChannelMessage = (room, userId, fields) => {
    const m = {
      id: store.nextId('channel_message'),
      channel_id: room.id,
      user_id: userId,
      content: '',
      attachments: [],
      attachment_type: null,
      reply_to_id: null,
      is_edited: false,
      is_pinned: false,
      pinned_at: null,
      reactions: new Map(), // emoji -> Set of user ids
      embeds: null,
      components: null,
      poll: null,
      visible_to: 0, // an ephemeral message's only reader
      created_at: now(),
      ...fields,
    };
    messagesOf(room.id).push(m);
    const server = store.servers.get(room.server_id);
    if (server) broadcast(server, m, userId);
    return m;
  };
  store.channelMessageJson = messageJson;
  store.channelRoomOf = roomOf;

  // The newest `limit` messages (before before_id, or from 25 before around_id to the newest),
  // oldest first; what the user had read before (last_read_id), then all is read.
  app.route('GET', 'channels/messages.php', (req) => {
    const { user, room, perms } = access(req, req.query.channel_id);
    const limit = Math.max(1, Math.min(100, Number(req.query.limit) || 50));
    const all = messagesOf(room.id).filter((m) => visibleTo(m, user.id));
    const beforeId = Number(req.query.before_id) || 0;
    const aroundId = Number(req.query.around_id) || 0;
    let page;
    let olderLeft;
    if (aroundId > 0) {
      const at = all.findIndex((m) => m.id === aroundId);
      if (at < 0) app.fail(404, 'Mesaj bulunamadı.');
      const from = Math.max(0, at - 25);
      page = all.slice(from, from + 200);
      olderLeft = from;
    } else {
      const older = beforeId > 0 ? all.filter((m) => m.id < beforeId) : all;
      page = older.slice(-limit);
      olderLeft = older.length - page.length;
    }
    const key = `${room.id}:${user.id}`;
    const lastRead = store.channelReads.get(key) || 0;
    if (all.length) store.channelReads.set(key, Math.max(lastRead, all[all.length - 1].id));
    const exempt = perms.manage_messages;
    const last = store.slowmodeLast.get(key) || 0;
    const secs = Number(room.slowmode_seconds) || 0;
    return {
      messages: page.map((m) => messageJson(m, user.id)),
      has_more: olderLeft > 0,
      last_read_id: lastRead,
      slowmode_seconds: secs,
      slowmode_exempt: exempt,
      retry_after: exempt ? 0 : Math.max(0, Math.ceil((last + secs * 1000 - Date.now()) / 1000)),
    };
  });

  app.route('POST', 'channels/messages.php', (req) => {
    const b = req.body;
    const { user, room, server, perms } = access(req, b.channel_id);
    const content = text(b.content);
    const attachments = store.attachmentList(b);
    if (room.type === 'voice' || room.type === 'stage') app.fail(400, 'Sesli kanala mesaj gönderilemez.');
    if (room.type === 'forum') app.fail(400, 'Foruma yeni bir gönderi olarak paylaşın.');
    if (room.archived) app.fail(403, 'Bu konu arşivlendi; mesaj gönderilemez.');
    if (!perms.send_messages) app.fail(403, 'Bu kanalda mesaj gönderme iznin yok.');
    const member = membersOf(server.id).get(user.id);
    if (member.timeout_until && Date.parse(member.timeout_until) > Date.now()) {
      app.fail(422, 'Zaman aşımı uygulandığı için şu anda mesaj gönderemezsin.');
    }
    if (!content && !attachments.length) app.fail(400, 'Mesaj boş olamaz.');
    if (content.length > 4000) app.fail(400, 'Mesaj en fazla 4000 karakter olabilir.');
    const voice = text(b.attachment_type) === 'audio';
    if (attachments.length && !perms[voice ? 'send_voice_messages' : 'attach_files']) {
      app.fail(403, voice ? 'Bu kanalda sesli mesaj gönderme iznin yok.' : 'Bu kanalda dosya gönderme iznin yok.');
    }
    const key = `${room.id}:${user.id}`;
    const secs = Number(room.slowmode_seconds) || 0;
    // Those who manage the channel's messages write without waiting out its slowmode.
    if (secs > 0 && !perms.manage_messages) {
      const wait = Math.ceil(((store.slowmodeLast.get(key) || 0) + secs * 1000 - Date.now()) / 1000);
      if (wait > 0) {
        app.fail(429, `Yavaş mod açık: ${wait} saniye sonra yeniden yazabilirsin.`, { errors: { retry_after: wait, slowmode_seconds: secs } });
      }
    }
    const replyTo = Number(b.reply_to_id) || 0;
    if (replyTo) messageOf(room, replyTo);
    const m = store.addChannelMessage(room, user.id, {
      content,
      attachments,
      attachment_type: attachments.length ? text(b.attachment_type) || 'image' : null,
      reply_to_id: replyTo || null,
    });
    store.channelReads.set(key, m.id);
    if (secs > 0) store.slowmodeLast.set(key, Date.now());
    const out = { message: messageJson(m, user.id) };
    if (content.startsWith('/') && store.runSlashCommand) Object.assign(out, store.runSlashCommand(app, { user, room, server, message: m }, content));
    return out;
  });

  // Editing: only the author, only the text.
  app.route('PUT', 'channels/messages.php', (req) => {
    const b = req.body;
    const { user, room } = access(req, b.channel_id);
    const m = messageOf(room, b.message_id);
    if (m.user_id !== user.id) app.fail(403, 'Yalnızca kendi mesajınızı düzenleyebilirsiniz.');
    const content = text(b.content);
    if (!content && !m.attachments.length) app.fail(400, 'Mesaj boş olamaz.');
    if (content.length > 4000) app.fail(400, 'Mesaj en fazla 4000 karakter olabilir.');
    m.content = content;
    m.is_edited = true;
    return { message: messageJson(m, user.id) };
  });

  // Adds the user's reaction with this emoji, or takes it back when it is there.
  app.route('POST', 'channels/reactions.php', (req) => {
    const b = req.body;
    const { user, room } = access(req, b.channel_id);
    const m = messageOf(room, b.message_id);
    const emoji = text(b.emoji);
    if (!emoji) app.fail(400, 'Emoji gerekli.');
    const users = m.reactions.get(emoji) || new Set();
    if (users.has(user.id)) users.delete(user.id);
    else users.add(user.id);
    m.reactions.set(emoji, users);
    return { message: messageJson(m, user.id) };
  });

  // The channel's pinned messages, the last pinned first (a DM conversation has none here).
  app.route('GET', 'channels/pins.php', (req) => {
    if (req.query.conversation_id) {
      app.requireUser(req);
      return { pins: [] };
    }
    const { user, room } = access(req, req.query.channel_id);
    const pins = messagesOf(room.id).filter((m) => m.is_pinned).sort((a, b) => b.pinned_at - a.pinned_at || b.id - a.id);
    return { pins: pins.map((m) => messageJson(m, user.id)) };
  });

  // action "pin" or "unpin", for those who manage messages.
  app.route('POST', 'channels/pins.php', (req) => {
    const b = req.body;
    const { user, room, perms } = access(req, b.channel_id);
    if (!perms.manage_messages) app.fail(403, 'Mesaj sabitlemek için yetkiniz yok.');
    const m = messageOf(room, b.message_id);
    if (b.action === 'pin') {
      if (!m.is_pinned && messagesOf(room.id).filter((x) => x.is_pinned).length >= 50) app.fail(400, 'Bir kanalda en fazla 50 sabit mesaj olabilir.');
      m.is_pinned = true;
      m.pinned_at = Date.now();
    } else if (b.action === 'unpin') {
      m.is_pinned = false;
      m.pinned_at = null;
    } else {
      app.fail(400, 'Geçersiz işlem.');
    }
    return { message: messageJson(m, user.id) };
  });

  // action "create" (question, options, allow_multiple) posts a poll message; "vote" (message_id,
  // option_id) chooses an option or takes the choice back; with one choice allowed a new choice
  // replaces the old one. "close" ends the poll (its author or those who manage messages).
  app.route('POST', 'channels/poll.php', (req) => {
    const b = req.body;
    const { user, room, perms } = access(req, b.channel_id);
    if (b.action === 'create') {
      const question = text(b.question);
      const options = (Array.isArray(b.options) ? b.options : []).map(text).filter(Boolean);
      if (!question) app.fail(400, 'Anket sorusu gerekli.');
      if (question.length > 300) app.fail(400, 'Anket sorusu en fazla 300 karakter olabilir.');
      if (options.length < 2 || options.length > 10) app.fail(400, 'Bir ankette 2 ile 10 arasında seçenek olmalı.');
      if (new Set(options.map(lower)).size !== options.length) app.fail(400, 'Seçenekler birbirinden farklı olmalı.');
      if (room.archived) app.fail(403, 'Bu konu arşivlendi; mesaj gönderilemez.');
      if (!perms.create_polls) app.fail(403, 'Bu kanalda anket oluşturma iznin yok.');
      const poll = {
        question,
        allow_multiple: b.allow_multiple === true,
        is_closed: false,
        options: options.map((t, i) => ({ id: i, text: t.slice(0, 100), voters: new Set() })),
      };
      const m = store.addChannelMessage(room, user.id, { content: question, poll });
      return { message: messageJson(m, user.id) };
    }
    const m = messageOf(room, b.message_id);
    if (!m.poll) app.fail(400, 'Bu mesaj bir anket değil.');
    if (b.action === 'vote') {
      if (m.poll.is_closed) app.fail(400, 'Anket kapandı.');
      const option = m.poll.options.find((o) => o.id === Number(b.option_id));
      if (!option) app.fail(404, 'Seçenek bulunamadı.');
      if (option.voters.has(user.id)) option.voters.delete(user.id);
      else {
        if (!m.poll.allow_multiple) m.poll.options.forEach((o) => o.voters.delete(user.id));
        option.voters.add(user.id);
      }
    } else if (b.action === 'close') {
      if (m.user_id !== user.id && !perms.manage_messages) app.fail(403, 'Anketi kapatma yetkiniz yok.');
      m.poll.is_closed = true;
    } else {
      app.fail(400, 'Geçersiz işlem.');
    }
    return { message: messageJson(m, user.id) };
  });

  function threadOf(id) {
    const t = store.threads.get(Number(id));
    if (!t) app.fail(404, 'Konu bulunamadı.');
    return t;
  }

  function newThread(server, parent, fields) {
    const t = {
      id: store.nextId('channel'),
      server_id: server.id,
      parent_channel_id: parent.id,
      parent_message_id: 0,
      type: 'thread',
      archived: false,
      is_forum_post: false,
      slowmode_seconds: 0,
      created_at: now(),
      ...fields,
    };
    store.threads.set(t.id, t);
    return t;
  }

  app.route('GET', 'channels/threads.php', (req) => {
    const { room } = access(req, req.query.channel_id);
    return { threads: store.threadsJson(room.id) };
  });

  // action "create" (channel_id, message_id, name?): the message's thread, made when it has none;
  // "create_post" (forum channel_id, name, content, attachment): a forum post; "update" (id,
  // name?, archived?): for its owner or those who manage threads.
  app.route('POST', 'channels/threads.php', (req) => {
    const b = req.body;
    if (b.action === 'update') {
      const t = threadOf(b.id);
      const { user, server } = access(req, t.id);
      if (t.owner_id !== user.id && !can(server, user.id, 'manage_threads') && !can(server, user.id, 'manage_messages')) {
        app.fail(403, 'Bu konuyu düzenleme yetkiniz yok.');
      }
      if (b.name != null) {
        const name = text(b.name);
        if (!name) app.fail(400, 'Konu adı boş olamaz.');
        t.name = name.slice(0, 100);
      }
      if (typeof b.archived === 'boolean') t.archived = b.archived;
      return { thread: threadJson(t) };
    }
    const { user, room, server } = access(req, b.channel_id);
    if (room.type === 'thread') app.fail(400, 'Bir konunun içinde yeni konu açılamaz.');
    if (b.action === 'create') {
      if (room.type === 'forum') app.fail(400, 'Foruma yeni bir gönderi olarak paylaşın.');
      const m = messageOf(room, b.message_id);
      const existing = [...store.threads.values()].find((t) => t.parent_message_id === m.id && t.parent_channel_id === room.id);
      if (existing) return { thread: threadJson(existing) };
      const fallback = m.content.replace(/\s+/g, ' ').slice(0, 40) || 'Konu';
      const t = newThread(server, room, { parent_message_id: m.id, name: (text(b.name) || fallback).slice(0, 90), owner_id: user.id });
      return { thread: threadJson(t) };
    }
    if (b.action === 'create_post') {
      if (room.type !== 'forum') app.fail(400, 'Gönderi yalnızca forum kanalında açılır.');
      const name = text(b.name);
      const content = text(b.content);
      const attachments = store.attachmentList(b);
      if (!name) app.fail(400, 'Gönderi başlığı gerekli.');
      if (!content && !attachments.length) app.fail(400, 'Gönderi içeriği boş olamaz.');
      const t = newThread(server, room, { name: name.slice(0, 100), owner_id: user.id, is_forum_post: true });
      store.addChannelMessage(t, user.id, { content, attachments, attachment_type: attachments.length ? text(b.attachment_type) || 'image' : null });
      return { thread: threadJson(t) };
    }
    return app.fail(400, 'Geçersiz işlem.');
  });

  const hasLink = (m) => /https?:\/\/\S+/i.test(m.content);
  const kindOf = (m, url) => (IMAGE_EXT.test(url) ? 'image' : VIDEO_EXT.test(url) ? 'video' : ['image', 'video', 'audio'].includes(m.attachment_type) ? m.attachment_type : 'file');
  const HAS = {
    link: hasLink,
    file: (m) => m.attachments.some((u) => kindOf(m, u) === 'file'),
    image: (m) => m.attachments.some((u) => kindOf(m, u) === 'image'),
    video: (m) => m.attachments.some((u) => kindOf(m, u) === 'video'),
  };
  store.messageHas = HAS; // the same filters for direct messages (search.js)

  // Messages of a channel (channel_id) or of a whole server's channels and threads (server_id),
  // newest first, matching every filter given: q (in the text), has (link, file, image, video),
  // pinned=1, after (a date: on or after it), mentions (a username: @name in the text).
  app.route('GET', 'channels/search.php', (req) => {
    const q = req.query;
    let user;
    let rooms;
    if (q.channel_id) {
      const found = access(req, q.channel_id);
      user = found.user;
      rooms = [found.room];
    } else {
      user = app.requireUser(req);
      const server = store.servers.get(Number(q.server_id));
      if (!server || !membersOf(server.id).has(user.id)) app.fail(403, 'Bu sunucunun üyesi değilsiniz.');
      rooms = [...store.channels.values(), ...store.threads.values()]
        .filter((r) => r.server_id === server.id && store.channelPermissions(server, r, user.id).view_channel);
    }
    const has = text(q.has);
    if (has && !HAS[has]) app.fail(400, 'Geçersiz filtre.');
    const words = lower(text(q.q));
    const after = text(q.after);
    const mention = text(q.mentions);
    const mentionRe = mention ? new RegExp(`@${mention.replace(/[.*+?^${}()|[\]\\]/g, '\\$&')}(?![A-Za-z0-9_.])`, 'i') : null;
    const limit = Math.max(1, Math.min(100, Number(q.limit) || 25));
    const hits = rooms.flatMap((r) => messagesOf(r.id)).filter((m) => visibleTo(m, user.id) &&
      (!words || lower(m.content).includes(words)) &&
      (!has || HAS[has](m)) &&
      (q.pinned !== '1' || m.is_pinned) &&
      (!after || m.created_at.slice(0, after.length) >= after) &&
      (!mentionRe || mentionRe.test(m.content)));
    hits.sort((a, b) => b.id - a.id);
    return { messages: hits.slice(0, limit).map((m) => messageJson(m, user.id)) };
  });

  // Link previews hidden under channel messages ("channel:<message id>:<url>"), for dms.js's
  // messages/suppressed_previews.php: the author hides them for everyone, as do moderators.
  store.channelPreviewKeys = (req) => [...(store.channelSuppressed.get(access(req, req.query.id).room.id) || [])];
  store.hideChannelPreview = (req) => {
    const b = req.body;
    const { user, room, perms } = access(req, b.id);
    const m = messageOf(room, b.message_id);
    if (m.user_id !== user.id && !perms.manage_messages) app.fail(403, 'Bu önizlemeyi kaldırma yetkiniz yok.');
    if (!store.channelSuppressed.has(room.id)) store.channelSuppressed.set(room.id, new Set());
    store.channelSuppressed.get(room.id).add(`channel:${m.id}:${text(b.url)}`);
    return [...store.channelSuppressed.get(room.id)];
  };
};
