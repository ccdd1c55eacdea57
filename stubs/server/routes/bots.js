// Bots in channel chat: the stub's built-in bot (Brivo Bot, @brivobot), which a server's owner
// adds with bots/builtin.php; the slash commands of the bots in a server (bots/commands.php); and
// the interactions the app polls (bots/interaction_callback.php): a slash command that opens a
// modal, a button, a select menu, a modal's answers and a user command on a member. The built-in
// bot computes its replies from what it gets:
//   /topla a b   an embed with the sum        /ters metin   the text reversed, with a "Büyük harf" button
//   /renk        a menu of colours            /not          a modal (Başlık, Not), answered with the note
//   Selamla      (user command) greets the member it is used on
const crypto = require('crypto');
const store = require('../store');

store.bots = store.bots || new Map(); // id -> bot application (the developer portal's too)
store.serverBots = store.serverBots || new Map(); // server id -> Set(bot id)
store.interactions = store.interactions || new Map(); // id -> { id, user_id, bot_id, channel_id, status, message_id, modal }

const text = (v) => (v == null ? '' : String(v).trim());

const COLOURS = [
  { label: 'Kırmızı', value: 'kirmizi' },
  { label: 'Yeşil', value: 'yesil' },
  { label: 'Mavi', value: 'mavi' },
];

const COMMANDS = [
  { name: 'topla', description: 'İki sayıyı toplar', options: [
    { name: 'a', description: 'Birinci sayı', type: 'integer', required: true },
    { name: 'b', description: 'İkinci sayı', type: 'integer', required: true },
  ] },
  { name: 'ters', description: 'Metni tersten yazar', options: [{ name: 'metin', description: 'Çevrilecek metin', type: 'string', required: true }] },
  { name: 'renk', description: 'Menüden bir renk seçtirir', options: [] },
  { name: 'not', description: 'Not formu açar', options: [] },
  { name: 'Selamla', command_type: 'user', description: 'Üyeyi selamlar', options: [] },
];

const NOTE_MODAL = {
  custom_id: 'not_formu',
  title: 'Not Al',
  fields: [
    { custom_id: 'baslik', label: 'Başlık', style: 1, placeholder: 'Kısa bir başlık', required: true, min_length: 0, max_length: 60 },
    { custom_id: 'metin', label: 'Not', style: 2, placeholder: 'Notun', required: true, min_length: 3, max_length: 1000 },
  ],
};

// The built-in bot, made on first use: an account of its own (is_bot) that nobody can sign in to.
function builtinBot() {
  const found = [...store.bots.values()].find((b) => b.builtin);
  if (found) return found;
  const unusable = `${crypto.randomBytes(16).toString('hex')}:${crypto.randomBytes(32).toString('hex')}`;
  const account = store.createUser({ username: 'brivobot', display_name: 'Brivo Bot', email: '', password_hash: unusable, is_bot: true, bio: 'Yerleşik yardımcı bot.' });
  account.avatar = `https://app.example/${(account.id % 9) + 1}.png`;
  const bot = {
    id: store.nextId('bot'), user_id: account.id, owner_id: 0, client_id: crypto.randomBytes(9).toString('hex'),
    name: 'Brivo Bot', username: 'brivobot', description: 'Yerleşik yardımcı bot.', is_public: true, builtin: true,
    created_at: new Date().toISOString(),
  };
  bot.commands = COMMANDS.map((c) => ({ command_type: 'chat_input', ...c, id: store.nextId('command') }));
  store.bots.set(bot.id, bot);
  return bot;
}

const botsIn = (server) => [...(store.serverBots.get(server.id) || [])].map((id) => store.bots.get(id)).filter(Boolean);

function commandJson(bot, c) {
  const account = store.users.get(bot.user_id) || {};
  return { ...c, bot_id: bot.id, bot_name: bot.name, bot_avatar: account.avatar || '' };
}

function newInteraction(user, bot, room, fields) {
  const it = { id: store.nextId('interaction'), user_id: user.id, bot_id: bot.id, channel_id: room.id, status: 'done', message_id: 0, modal: null, ...fields };
  store.interactions.set(it.id, it);
  return it;
}

module.exports = (app) => {
  function access(req, roomId) {
    const user = app.requireUser(req);
    const room = store.channelRoomOf && store.channelRoomOf(roomId);
    if (!room) app.fail(404, 'Kanal bulunamadı.');
    const server = store.servers.get(room.server_id);
    if (!server || !(store.serverMembers.get(server.id) || new Map()).has(user.id)) app.fail(403, 'Bu kanala erişiminiz yok.');
    return { user, room, server };
  }

  const reply = (bot, room, fields) => store.addChannelMessage(room, bot.user_id, fields);
  // An answer only the user who asked sees.
  const usage = (bot, room, user, content) => ({ bot_reply: store.channelMessageJson(reply(bot, room, { content, visible_to: user.id }), user.id) });

  // A message starting with "/" that names a command of a bot in the server: the bot's answer
  // (bot_reply), or an interaction to poll for (bot_interaction_id). Other text stays a message.
  store.runSlashCommand = (appRef, { user, room, server, message }, content) => {
    const parsed = /^\/(\S+)\s*([\s\S]*)$/.exec(content);
    if (!parsed) return {};
    const name = parsed[1].toLowerCase();
    const args = parsed[2].trim();
    const bot = botsIn(server).find((b) => (b.commands || []).some((c) => c.command_type === 'chat_input' && c.name === name));
    if (!bot || !bot.builtin) return {};
    const answer = (fields) => ({ bot_reply: store.channelMessageJson(reply(bot, room, fields), user.id) });
    switch (name) {
      case 'topla': {
        const nums = args.split(/\s+/).filter(Boolean);
        if (nums.length !== 2 || !nums.every((n) => /^-?\d+$/.test(n))) return usage(bot, room, user, 'Kullanım: /topla <sayı> <sayı>');
        const [a, b] = nums.map(Number);
        return answer({ embeds: [{ title: 'Toplam', description: `${a} + ${b} = ${a + b}`, color: 0x57f287, fields: [
          { name: 'a', value: String(a), inline: true }, { name: 'b', value: String(b), inline: true },
        ] }] });
      }
      case 'ters':
        if (!args) return usage(bot, room, user, 'Kullanım: /ters <metin>');
        return answer({ content: [...args].reverse().join(''), components: [{ type: 1, components: [{ type: 2, style: 1, label: 'Büyük harf', custom_id: 'ters_buyuk' }] }] });
      case 'renk':
        return answer({ content: 'Bir renk seç:', components: [{ type: 1, components: [
          { type: 3, custom_id: 'renk_sec', placeholder: 'Renk seç', min_values: 1, max_values: 1, options: COLOURS },
        ] }] });
      case 'not': {
        const it = newInteraction(user, bot, room, { message_id: message ? message.id : 0, modal: NOTE_MODAL });
        return { bot_interaction_id: it.id };
      }
      default:
        return {};
    }
  };

  // The built-in bot joins the server, for its owner or those who manage it.
  app.route('POST', 'bots/builtin.php', (req) => {
    const user = app.requireUser(req);
    const server = store.servers.get(Number(req.body.server_id));
    const members = server && store.serverMembers.get(server.id);
    if (!members || !members.has(user.id)) app.fail(404, 'Sunucu bulunamadı.');
    if (server.owner_id !== user.id && !(store.hasServerPermission && store.hasServerPermission(server, user.id, 'manage_server'))) {
      app.fail(403, 'Bu işlem için yetkiniz yok.');
    }
    const bot = builtinBot();
    if (!store.serverBots.has(server.id)) store.serverBots.set(server.id, new Set());
    store.serverBots.get(server.id).add(bot.id);
    if (!members.has(bot.user_id)) members.set(bot.user_id, { user_id: bot.user_id, role: 'member', joined_at: new Date().toISOString() });
    return { bot_id: bot.id, user_id: bot.user_id };
  });

  // The commands of the server's bots: slash commands (chat_input) and user commands.
  app.route('GET', 'bots/commands.php', (req) => {
    const user = app.requireUser(req);
    const server = store.servers.get(Number(req.query.server_id));
    if (!server || !(store.serverMembers.get(server.id) || new Map()).has(user.id)) app.fail(403, 'Bu sunucunun üyesi değilsiniz.');
    return { commands: botsIn(server).flatMap((bot) => (bot.commands || []).map((c) => commandJson(bot, c))) };
  });

  // action "button" (message_id, custom_id), "select_menu" (message_id, custom_id, values),
  // "modal_submit" (bot_id, custom_id, fields) and "context_command" (command_id, target_user_id):
  // the bot answers in the channel; the app polls the interaction for that answer.
  app.route('POST', 'bots/interaction_callback.php', (req) => {
    const b = req.body;
    const { user, room, server } = access(req, b.channel_id);
    const done = (bot, fields) => ({ interaction_id: newInteraction(user, bot, room, { message_id: reply(bot, room, fields).id }).id });
    const botOfMessage = () => {
      const m = (store.channelMessages.get(room.id) || []).find((x) => x.id === Number(b.message_id));
      if (!m) app.fail(404, 'Mesaj bulunamadı.');
      const bot = botsIn(server).find((x) => x.user_id === m.user_id);
      if (!bot || !bot.builtin) app.fail(404, 'Bu mesajın botu sunucuda değil.');
      const component = (m.components || []).flatMap((row) => row.components || [row]).find((c) => c.custom_id === text(b.custom_id));
      if (!component || component.disabled) app.fail(400, 'Bu bileşen artık çalışmıyor.');
      return { m, bot, component };
    };
    switch (text(b.action)) {
      case 'button': {
        const { m, bot, component } = botOfMessage();
        if (component.type !== 2) app.fail(400, 'Bu bileşen bir düğme değil.');
        return done(bot, { content: m.content.toLocaleUpperCase('tr'), reply_to_id: m.id });
      }
      case 'select_menu': {
        const { m, bot, component } = botOfMessage();
        if (component.type !== 3) app.fail(400, 'Bu bileşen bir menü değil.');
        const values = (Array.isArray(b.values) ? b.values : []).map(text);
        const chosen = component.options.filter((o) => values.includes(o.value));
        if (chosen.length !== values.length || values.length < component.min_values || values.length > component.max_values) {
          app.fail(400, 'Geçersiz seçim.');
        }
        return done(bot, { content: `Seçtiğin renk: ${chosen.map((o) => o.label).join(', ')}`, reply_to_id: m.id });
      }
      case 'modal_submit': {
        const bot = botsIn(server).find((x) => x.id === Number(b.bot_id));
        if (!bot || !bot.builtin || text(b.custom_id) !== NOTE_MODAL.custom_id) app.fail(404, 'Form bulunamadı.');
        const fields = b.fields || {};
        for (const f of NOTE_MODAL.fields) {
          const v = text(fields[f.custom_id]);
          if (f.required && !v) app.fail(400, `${f.label} alanı zorunludur.`);
          if (v.length > f.max_length) app.fail(400, `${f.label} en fazla ${f.max_length} karakter olabilir.`);
        }
        const note = text(fields.metin);
        return done(bot, { content: `📝 ${text(fields.baslik)}: ${note} (${[...note].length} karakter)` });
      }
      case 'context_command': {
        const bot = botsIn(server).find((x) => (x.commands || []).some((c) => c.id === Number(b.command_id)));
        if (!bot || !bot.builtin) app.fail(404, 'Komut bulunamadı.');
        const target = store.users.get(Number(b.target_user_id));
        if (!target || !(store.serverMembers.get(server.id) || new Map()).has(target.id)) app.fail(404, 'Üye bulunamadı.');
        return done(bot, { content: `👋 ${target.display_name}, ${user.display_name} seni selamlıyor!` });
      }
      default:
        return app.fail(400, 'Geçersiz işlem.');
    }
  });

  // An interaction of the user: done with the bot's message, or a modal to fill in.
  app.route('GET', 'bots/interaction_callback.php', (req) => {
    const user = app.requireUser(req);
    const it = store.interactions.get(Number(req.query.interaction_id));
    if (!it || it.user_id !== user.id) app.fail(404, 'Etkileşim bulunamadı.');
    const bot = store.bots.get(it.bot_id) || {};
    const m = it.message_id && (store.channelMessages.get(it.channel_id) || []).find((x) => x.id === it.message_id);
    return {
      interaction_id: it.id,
      status: it.status,
      message: m && !it.modal ? store.channelMessageJson(m, user.id) : null,
      modal: it.modal ? { ...it.modal, bot_id: bot.id, bot_name: bot.name, channel_id: it.channel_id, message_id: it.message_id } : null,
    };
  });
};
