// Direct messages: one-to-one and group conversations, their messages (attachments, replies,
// reactions, edits), read state and unread counts, mute and pin, groups and members, and the link
// previews a user hid. A new message is pushed to the other participants' sockets as
// `new_dm_message` ({ message, conversation_id }), as the app's realtime service reads it.
//
// A one-to-one conversation is a request for its recipient until the recipient sends a message
// in it (is_accepted false); it is listed under "requests" for that user.
const store = require('../store');

const text = (v) => (v == null ? '' : String(v).trim());
const now = () => new Date().toISOString().replace('T', ' ').slice(0, 19);
const FOREVER = '9999-12-31 23:59:59';

module.exports = (app) => {
  store.dmConversations = store.dmConversations || new Map(); // id -> conversation

  function newConversation(isGroup, creatorId, memberIds, title) {
    const c = {
      id: store.nextId('dm_conversation'),
      is_group: isGroup,
      creator_id: creatorId,
      title: title || '',
      members: new Map(), // user id -> { last_read_id, muted_until, is_pinned }
      messages: [],
      suppressed: new Set(), // "dm:<message id>:<url>"
      created_at: now(),
    };
    for (const id of memberIds) addMember(c, id);
    store.dmConversations.set(c.id, c);
    return c;
  }

  function addMember(c, userId) {
    if (!c.members.has(userId)) c.members.set(userId, { last_read_id: lastId(c), muted_until: null, is_pinned: false });
  }

  const lastId = (c) => (c.messages.length ? c.messages[c.messages.length - 1].id : 0);

  function userOrFail(id) {
    const user = store.users.get(Number(id));
    if (!user) app.fail(404, 'Kullanıcı bulunamadı.');
    return user;
  }

  // The conversation, when the user takes part in it.
  function memberConversation(user, id) {
    const c = store.dmConversations.get(Number(id));
    if (!c || !c.members.has(user.id)) app.fail(404, 'Sohbet bulunamadı.');
    return c;
  }

  function directBetween(a, b) {
    for (const c of store.dmConversations.values()) {
      if (!c.is_group && c.members.has(a) && c.members.has(b)) return c;
    }
    return null;
  }

  const isRequestFor = (c, userId) =>
    !c.is_group && c.creator_id !== userId && !c.messages.some((m) => m.user_id === userId);

  function participantJson(c, id) {
    const u = store.users.get(id);
    return {
      id,
      username: u.username,
      display_name: u.display_name,
      avatar: u.avatar,
      member_frame: u.member_frame,
      member_theme: u.member_theme,
      status: u.status,
      custom_status: u.custom_status,
      is_owner: c.creator_id === id,
    };
  }

  function attachmentsOf(m) {
    return m.attachments.length > 1 ? JSON.stringify(m.attachments) : m.attachments[0] || null;
  }

  function previewText(m) {
    if (m.content) return m.content;
    return m.attachments.length ? '📎 Ek' : '';
  }

  // What DM and channel messages share: author, text, attachments, the message replied to and
  // the reactions as the viewer sees them.
  store.messageBaseJson = (m, reply, viewerId) => {
    const u = store.users.get(m.user_id) || {};
    const replyUser = reply && store.users.get(reply.user_id);
    const reactions = [];
    for (const [emoji, users] of m.reactions) {
      if (users.size) reactions.push({ emoji, count: users.size, user_reacted: users.has(viewerId) });
    }
    return {
      id: m.id,
      user_id: m.user_id,
      username: u.username,
      display_name: u.display_name,
      avatar: u.avatar,
      member_frame: u.member_frame,
      loca_tag: store.locaTagJson(u),
      content: m.content,
      attachment_url: attachmentsOf(m),
      attachment_type: m.attachment_type,
      reply_to_id: reply ? reply.id : null,
      reply_user_id: reply ? reply.user_id : null,
      reply_author_name: replyUser ? replyUser.display_name : null,
      reply_author_username: replyUser ? replyUser.username : null,
      reply_author_avatar: replyUser ? replyUser.avatar : null,
      reply_content: reply ? reply.content : null,
      reply_attachment_url: reply ? attachmentsOf(reply) : null,
      is_edited: m.is_edited,
      suppress_embeds: false,
      created_at: m.created_at,
      reactions,
    };
  };

  function messageJson(c, m, viewerId) {
    const reply = m.reply_to_id ? c.messages.find((x) => x.id === m.reply_to_id) : null;
    return {
      ...store.messageBaseJson(m, reply, viewerId),
      conversation_id: c.id,
      sender_id: m.user_id,
      group_title: c.is_group ? c.title : null,
    };
  }

  store.dmMessageJson = messageJson; // for search.js

  function conversationJson(c, viewerId) {
    const me = c.members.get(viewerId);
    const last = c.messages[c.messages.length - 1];
    const out = {
      id: c.id,
      conversation_id: c.id,
      type: c.is_group ? 'group' : 'direct',
      is_group: c.is_group,
      creator_id: c.creator_id,
      last_message: last ? { content: previewText(last), created_at: last.created_at } : null,
      updated_at: last ? last.created_at : c.created_at,
      unread_count: c.messages.filter((m) => m.id > me.last_read_id && m.user_id !== viewerId).length,
      participant_count: c.members.size,
      participants: [...c.members.keys()].map((id) => participantJson(c, id)),
      is_accepted: !isRequestFor(c, viewerId),
      is_pinned: me.is_pinned,
      muted_until: me.muted_until && me.muted_until > now() ? me.muted_until : null,
    };
    if (c.is_group) {
      out.title = c.title;
    } else {
      const otherId = [...c.members.keys()].find((id) => id !== viewerId);
      out.recipient = store.publicUser(store.users.get(otherId));
    }
    return out;
  }

  const byLastActivity = (viewerId) => (a, b) => {
    const at = conversationJson(a, viewerId).updated_at;
    const bt = conversationJson(b, viewerId).updated_at;
    return bt < at ? -1 : bt > at ? 1 : b.id - a.id;
  };

  // The list of the user's conversations, most recent activity first; requests apart.
  app.route('GET', 'dm/conversations.php', (req) => {
    const user = app.requireUser(req);
    const mine = [...store.dmConversations.values()].filter(
      (c) => c.members.has(user.id) && (c.is_group || c.creator_id === user.id || c.messages.length > 0),
    );
    mine.sort(byLastActivity(user.id));
    return {
      conversations: mine.filter((c) => !isRequestFor(c, user.id)).map((c) => conversationJson(c, user.id)),
      requests: mine.filter((c) => isRequestFor(c, user.id)).map((c) => conversationJson(c, user.id)),
    };
  });

  // action "open": the one-to-one conversation with user_id, made when there is none yet.
  app.route('POST', 'dm/conversations.php', (req) => {
    const user = app.requireUser(req);
    if (text(req.body.action) !== 'open') app.fail(400, 'Geçersiz işlem.');
    const other = userOrFail(req.body.user_id);
    if (other.id === user.id) app.fail(400, 'Kendinize mesaj gönderemezsiniz.');
    const c = directBetween(user.id, other.id) || newConversation(false, user.id, [user.id, other.id]);
    return { conversation: conversationJson(c, user.id) };
  });

  // The newest `limit` messages (before before_id when given), oldest first.
  app.route('GET', 'dm/messages.php', (req) => {
    const user = app.requireUser(req);
    const c = memberConversation(user, req.query.conversation_id);
    const limit = Math.max(1, Math.min(100, Number(req.query.limit) || 50));
    const beforeId = Number(req.query.before_id) || 0;
    const older = beforeId > 0 ? c.messages.filter((m) => m.id < beforeId) : c.messages;
    const page = older.slice(-limit);
    return { messages: page.map((m) => messageJson(c, m, user.id)), has_more: older.length > page.length };
  });

  // The attachment URLs of a message body (channel messages read them alike).
  store.attachmentList = attachmentList;
  function attachmentList(body) {
    if (Array.isArray(body.attachments)) return body.attachments.map(text).filter(Boolean);
    const raw = text(body.attachment_url);
    if (!raw) return [];
    if (raw.startsWith('[')) {
      try {
        return JSON.parse(raw).map(text).filter(Boolean);
      } catch {
        return [raw];
      }
    }
    return [raw];
  }

  app.route('POST', 'dm/messages.php', (req) => {
    const user = app.requireUser(req);
    const b = req.body;
    const c = memberConversation(user, b.conversation_id);
    const content = text(b.content);
    const attachments = attachmentList(b);
    if (!content && !attachments.length) app.fail(400, 'Mesaj boş olamaz.');
    if (content.length > 4000) app.fail(400, 'Mesaj en fazla 4000 karakter olabilir.');
    const replyTo = Number(b.reply_to_id) || 0;
    if (replyTo && !c.messages.some((m) => m.id === replyTo)) app.fail(404, 'Yanıtlanan mesaj bulunamadı.');
    const m = {
      id: store.nextId('dm_message'),
      user_id: user.id,
      content,
      attachments,
      attachment_type: attachments.length ? text(b.attachment_type) || 'image' : null,
      reply_to_id: replyTo || null,
      is_edited: false,
      reactions: new Map(), // emoji -> Set of user ids
      created_at: now(),
    };
    c.messages.push(m);
    c.members.get(user.id).last_read_id = m.id;
    for (const id of c.members.keys()) {
      if (id !== user.id) app.emitToUser(id, 'new_dm_message', { message: messageJson(c, m, id), conversation_id: c.id });
    }
    return { message: messageJson(c, m, user.id) };
  });

  // Editing: only the author, only the text.
  app.route('PUT', 'dm/messages.php', (req) => {
    const user = app.requireUser(req);
    const c = memberConversation(user, req.body.conversation_id);
    const m = c.messages.find((x) => x.id === Number(req.body.message_id));
    if (!m) app.fail(404, 'Mesaj bulunamadı.');
    if (m.user_id !== user.id) app.fail(403, 'Yalnızca kendi mesajınızı düzenleyebilirsiniz.');
    const content = text(req.body.content);
    if (!content && !m.attachments.length) app.fail(400, 'Mesaj boş olamaz.');
    m.content = content;
    m.is_edited = true;
    return { message: messageJson(c, m, user.id) };
  });

  // Adds the user's reaction with this emoji, or takes it back when it is there.
  app.route('POST', 'dm/reactions.php', (req) => {
    const user = app.requireUser(req);
    const c = memberConversation(user, req.body.conversation_id);
    const m = c.messages.find((x) => x.id === Number(req.body.message_id));
    if (!m) app.fail(404, 'Mesaj bulunamadı.');
    const emoji = text(req.body.emoji);
    if (!emoji) app.fail(400, 'Emoji gerekli.');
    const users = m.reactions.get(emoji) || new Set();
    if (users.has(user.id)) users.delete(user.id);
    else users.add(user.id);
    m.reactions.set(emoji, users);
    return { message: messageJson(c, m, user.id) };
  });

  // action "read" (everything up to the last message), "mute" (minutes: "off", "forever" or a
  // number) and "pin" (pinned: bool).
  app.route('POST', 'dm/conversation_prefs.php', (req) => {
    const user = app.requireUser(req);
    const c = memberConversation(user, req.body.conversation_id);
    const me = c.members.get(user.id);
    switch (text(req.body.action)) {
      case 'read':
        me.last_read_id = lastId(c);
        return { unread_count: 0 };
      case 'mute': {
        const minutes = text(req.body.minutes);
        if (minutes === 'off' || minutes === '0' || minutes === '') me.muted_until = null;
        else if (minutes === 'forever') me.muted_until = FOREVER;
        else if (Number(minutes) > 0) {
          me.muted_until = new Date(Date.now() + Number(minutes) * 60000).toISOString().replace('T', ' ').slice(0, 19);
        } else app.fail(400, 'Geçersiz süre.');
        return { muted_until: me.muted_until };
      }
      case 'pin':
        me.is_pinned = req.body.pinned === true;
        return { is_pinned: me.is_pinned };
      default:
        return app.fail(400, 'Geçersiz işlem.');
    }
  });

  app.route('GET', 'dm/groups.php', (req) => {
    const user = app.requireUser(req);
    const c = memberConversation(user, req.query.conversation_id);
    if (!c.is_group) app.fail(400, 'Bu bir grup sohbeti değil.');
    return { conversation: conversationJson(c, user.id) };
  });

  // action "create" (title, participant_ids), "add_member" and "remove_member" (conversation_id,
  // user_id; removing is for the group's creator).
  app.route('POST', 'dm/groups.php', (req) => {
    const user = app.requireUser(req);
    const b = req.body;
    switch (text(b.action)) {
      case 'create': {
        const ids = [...new Set((b.participant_ids || b.user_ids || []).map(Number))].filter((id) => id !== user.id);
        if (!ids.length) app.fail(400, 'Gruba en az bir kişi ekleyin.');
        ids.forEach(userOrFail);
        const c = newConversation(true, user.id, [user.id, ...ids], text(b.title) || 'Grup Sohbeti');
        return { conversation: conversationJson(c, user.id) };
      }
      case 'add_member': {
        const c = memberConversation(user, b.conversation_id);
        if (!c.is_group) app.fail(400, 'Bu bir grup sohbeti değil.');
        const other = userOrFail(b.user_id);
        if (c.members.has(other.id)) app.fail(409, 'Bu kişi zaten grupta.');
        if (c.members.size >= 10) app.fail(400, 'Bir grupta en fazla 10 kişi olabilir.');
        addMember(c, other.id);
        return { conversation: conversationJson(c, user.id) };
      }
      case 'remove_member': {
        const c = memberConversation(user, b.conversation_id);
        if (!c.is_group) app.fail(400, 'Bu bir grup sohbeti değil.');
        if (c.creator_id !== user.id) app.fail(403, 'Yalnızca grubu kuran üye çıkarabilir.');
        const id = Number(b.user_id);
        if (id === user.id || !c.members.has(id)) app.fail(404, 'Bu kişi grupta değil.');
        c.members.delete(id);
        return { conversation: conversationJson(c, user.id) };
      }
      default:
        return app.fail(400, 'Geçersiz işlem.');
    }
  });

  // Link previews hidden under the conversation's messages: keys "dm:<message id>:<url>".
  app.route('GET', 'messages/suppressed_previews.php', (req) => {
    if (text(req.query.kind) === 'channel' && store.channelPreviewKeys) return { keys: store.channelPreviewKeys(req) };
    const user = app.requireUser(req);
    if (text(req.query.kind) !== 'dm') return { keys: [] };
    return { keys: [...memberConversation(user, req.query.id).suppressed] };
  });

  app.route('POST', 'messages/suppressed_previews.php', (req) => {
    const user = app.requireUser(req);
    const b = req.body;
    if (text(b.kind) === 'channel' && store.hideChannelPreview) return { keys: store.hideChannelPreview(req) };
    if (text(b.kind) !== 'dm') app.fail(400, 'Geçersiz tür.');
    const c = memberConversation(user, b.id);
    const m = c.messages.find((x) => x.id === Number(b.message_id));
    if (!m) app.fail(404, 'Mesaj bulunamadı.');
    if (m.user_id !== user.id) app.fail(403, 'Yalnızca kendi mesajınızın önizlemesini kaldırabilirsiniz.');
    c.suppressed.add(`dm:${m.id}:${text(b.url)}`);
    return { keys: [...c.suppressed] };
  });
};
