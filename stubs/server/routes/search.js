// Search over direct messages: the hits of one conversation (conversation_id) or of all the
// user's conversations, newest first, matching every filter given: q (in the text), has (link,
// file, image, video; the same kinds as channel search), pinned=1 (direct messages are never
// pinned, so it finds none), after (a date: on or after it). The search of a server's channels is
// channels/search.php in channel_messages.js.
const store = require('../store');

const text = (v) => (v == null ? '' : String(v).trim());
const lower = (s) => String(s || '').toLocaleLowerCase('tr');

module.exports = (app) => {
  app.route('GET', 'dm/search.php', (req) => {
    const user = app.requireUser(req);
    const q = req.query;
    let convos = [...store.dmConversations.values()].filter((c) => c.members.has(user.id));
    if (q.conversation_id) {
      convos = convos.filter((c) => c.id === Number(q.conversation_id));
      if (!convos.length) app.fail(404, 'Sohbet bulunamadı.');
    }
    const has = text(q.has);
    if (has && !store.messageHas[has]) app.fail(400, 'Geçersiz filtre.');
    const words = lower(text(q.q));
    const after = text(q.after);
    const limit = Math.max(1, Math.min(100, Number(q.limit) || 25));
    const hits = convos.flatMap((c) => c.messages.map((m) => ({ c, m }))).filter(({ m }) =>
      (!words || lower(m.content).includes(words)) &&
      (!has || store.messageHas[has](m)) &&
      q.pinned !== '1' &&
      (!after || m.created_at.slice(0, after.length) >= after));
    hits.sort((a, b) => b.m.id - a.m.id);
    return { messages: hits.slice(0, limit).map(({ c, m }) => store.dmMessageJson(c, m, user.id)) };
  });
};
