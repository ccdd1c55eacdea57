// realtime/poll.php: what the app's background service polls for while no screen of the app is
// visible. The DM messages of the user's conversations above last_dm_msg_id and the newest DM
// message id (max_dm_msg_id) those conversations hold; the same for the messages of the channels
// of the user's servers (last_server_msg_id, recent_messages, max_server_msg_id). Own messages are
// listed too; the app skips them. At most 50 of each, oldest first.
const store = require('../store');

const LIMIT = 50;

module.exports = (app) => {
  function dmMessages(user, afterId) {
    const out = [];
    let max = 0;
    for (const c of (store.dmConversations || new Map()).values()) {
      if (!c.members.has(user.id)) continue;
      for (const m of c.messages) {
        max = Math.max(max, m.id);
        if (m.id <= afterId) continue;
        const u = store.users.get(m.user_id);
        out.push({
          id: m.id,
          sender_id: m.user_id,
          conversation_id: c.id,
          display_name: u.display_name,
          username: u.username,
          avatar: u.avatar,
          content: m.content || (m.attachments.length ? '📎 Ek' : ''),
          group_title: c.is_group ? c.title : null,
        });
      }
    }
    return { max, list: out.sort((a, b) => a.id - b.id).slice(0, LIMIT) };
  }

  // The messages of the channels (and threads) of the user's servers, as the service reads them.
  function serverMessages(user, afterId) {
    const out = [];
    let max = 0;
    for (const [roomId, list] of store.channelMessages || new Map()) {
      const room = (store.channels && store.channels.get(roomId)) || (store.threads && store.threads.get(roomId));
      const members = room && store.serverMembers && store.serverMembers.get(room.server_id);
      if (!members || !members.has(user.id)) continue;
      for (const m of list) {
        if (m.visible_to && m.visible_to !== user.id) continue;
        max = Math.max(max, m.id);
        if (m.id <= afterId) continue;
        const u = store.users.get(m.user_id) || {};
        const replied = m.reply_to_id ? list.find((x) => x.id === m.reply_to_id) : null;
        out.push({
          id: m.id,
          user_id: m.user_id,
          server_id: room.server_id,
          channel_id: roomId,
          channel_name: room.name || '',
          display_name: u.display_name,
          username: u.username,
          avatar: u.avatar,
          content: m.content || '',
          reply_user_id: replied ? replied.user_id : 0,
        });
      }
    }
    return { max, list: out.sort((a, b) => a.id - b.id).slice(0, LIMIT) };
  }

  app.route('GET', 'realtime/poll.php', (req) => {
    const user = app.requireUser(req);
    const dm = dmMessages(user, Number(req.query.last_dm_msg_id) || 0);
    const srv = serverMessages(user, Number(req.query.last_server_msg_id) || 0);
    return {
      max_dm_msg_id: dm.max,
      dm_messages: dm.list,
      max_server_msg_id: srv.max,
      recent_messages: srv.list,
    };
  });
};
