// Developer portal: the bot applications a user owns (bots/my_bots.php). Each bot is an account
// of its own (is_bot) and its token is a session of that account, so a regenerated token ends the
// old one and a deleted bot's token stops working.
const crypto = require('crypto');
const store = require('../store');

const text = (v) => (v == null ? '' : String(v).trim());

module.exports = (app) => {
  store.bots = store.bots || new Map(); // id -> { id, user_id, owner_id, client_id, name, username, description, is_public, created_at }

  function botJson(bot) {
    const account = store.users.get(bot.user_id);
    return {
      id: bot.id,
      user_id: bot.user_id,
      client_id: bot.client_id,
      name: bot.name,
      username: bot.username,
      description: bot.description,
      avatar: (account && account.avatar) || '',
      is_public: bot.is_public,
      command_count: 0,
      server_count: 0,
    };
  }

  function newToken(bot) {
    for (const [token, session] of store.sessions) if (session.user_id === bot.user_id) store.sessions.delete(token);
    return store.createSession(bot.user_id, 'bot');
  }

  function ownedBot(user, botId) {
    const bot = store.bots.get(Number(botId));
    if (!bot || bot.owner_id !== user.id) app.fail(404, 'Bot bulunamadı.');
    return bot;
  }

  app.route('GET', 'bots/my_bots.php', (req) => {
    const user = app.requireUser(req);
    return { bots: [...store.bots.values()].filter((b) => b.owner_id === user.id).map(botJson) };
  });

  app.route('POST', 'bots/my_bots.php', (req) => {
    const user = app.requireUser(req);
    const b = req.body;
    switch (b.action) {
      case 'create': {
        const name = text(b.name);
        const username = text(b.username);
        if (!name) app.fail(400, 'Uygulama adı gerekli.');
        if (!/^[A-Za-z0-9_.]{3,32}$/.test(username)) {
          app.fail(400, 'Kullanıcı adı 3-32 karakter olmalı; yalnızca harf, rakam, _ ve . kullanılabilir.');
        }
        if (store.findUser(username)) app.fail(409, 'Bu kullanıcı adı zaten alınmış.');
        // No password opens a bot account: its hash matches none.
        const unusable = `${crypto.randomBytes(16).toString('hex')}:${crypto.randomBytes(32).toString('hex')}`;
        const account = store.createUser({ username, display_name: name, email: '', password_hash: unusable, is_bot: true, bio: text(b.description) });
        account.avatar = `https://app.example/${(account.id % 9) + 1}.png`;
        const bot = {
          id: store.nextId('bot'), user_id: account.id, owner_id: user.id, client_id: crypto.randomBytes(9).toString('hex'),
          name, username, description: text(b.description), is_public: false, created_at: new Date().toISOString(),
        };
        store.bots.set(bot.id, bot);
        return { bot: botJson(bot), token: newToken(bot) };
      }
      case 'regenerate_token': {
        const bot = ownedBot(user, b.bot_id);
        return { bot: botJson(bot), token: newToken(bot) };
      }
      case 'delete': {
        const bot = ownedBot(user, b.bot_id);
        for (const [token, session] of store.sessions) if (session.user_id === bot.user_id) store.sessions.delete(token);
        store.users.delete(bot.user_id);
        store.bots.delete(bot.id);
        return {};
      }
      default:
        return app.fail(400, 'Geçersiz işlem.');
    }
  });
};
