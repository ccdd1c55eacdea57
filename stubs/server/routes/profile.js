// Profile area: the signed-in user's profile (users/profile.php: JSON fields, or multipart with an
// avatar/banner upload), custom status and connections (users/extras.php), sessions
// (users/sessions.php), the decor catalogs
// (users/member_{frames,themes,popovers}.php), the Pricoin wallet and coin purchases
// (users/pricoin.php) and the referral lookup of the register form (users/referral.php).
// A registration whose ref_code names a user's invite code credits that user (a store hook).
const store = require('../store');
const { parseMultipart } = require('./uploads');

const MEDIA_BASE = 'https://app.example';
const REWARD_PER_INVITE = 2;
const PRICES = { reward_per_invite: REWARD_PER_INVITE, frame: 10, bloody_frame: 25, theme: 15, popover: 20, gif_avatar: 50, gif_banner: 60 };
const STATUSES = ['online', 'idle', 'dnd', 'invisible'];

// The three decor kinds: the profile field an item is worn in, its media folder and the official
// items the server sells ("none" takes the decoration off; price 0 is free for everyone).
const KINDS = {
  frame: {
    field: 'member_frame', folder: 'memberframe', endpoint: 'users/member_frames.php', idKey: 'frame_id',
    official: [
      { id: 'none', name: 'Yok', type: 'none' },
      { id: 'ember.png', name: 'Kor', price: 0 },
      { id: 'aurora.png', name: 'Kutup Işığı', price: PRICES.frame },
      { id: 'crimson.png', name: 'Kızıl', price: PRICES.bloody_frame, is_bloody: true },
    ],
  },
  theme: {
    field: 'member_theme', folder: 'membertheme', endpoint: 'users/member_themes.php', idKey: 'theme_id',
    official: [
      { id: 'none', name: 'Yok', type: 'none' },
      { id: 'dusk.png', name: 'Alacakaranlık', price: 0 },
      { id: 'ocean.png', name: 'Okyanus', price: PRICES.theme },
    ],
  },
  popover: {
    field: 'member_popover', folder: 'memberpopover', endpoint: 'users/member_popovers.php', idKey: 'popover_id',
    official: [
      { id: 'none', name: 'Yok', type: 'none' },
      { id: 'mist.png', name: 'Sis', price: 0 },
      { id: 'nebula.png', name: 'Bulutsu', price: PRICES.popover },
    ],
  },
};

const text = (v) => (v == null ? '' : String(v).trim());
const now = () => new Date().toISOString();

module.exports = (app) => {
  store.wallets = store.wallets || new Map(); // user id -> { frames, themes, popovers, perks, referrals, transactions }
  store.communityDecor = store.communityDecor || new Map(); // db id -> { db_id, kind, id, name, price, creator_id, sales_count }

  function walletOf(userId) {
    if (!store.wallets.has(userId)) {
      store.wallets.set(userId, { frame: new Set(), theme: new Set(), popover: new Set(), perks: new Set(), referrals: [], transactions: [] });
    }
    return store.wallets.get(userId);
  }

  // Adds coins (negative: spends) and records the transaction the wallet lists.
  function book(user, amount, txType, description) {
    user.pricoin_balance += amount;
    walletOf(user.id).transactions.unshift({ id: store.nextId('pricoin_tx'), amount, tx_type: txType, description, created_at: now() });
  }

  function kindOf(name) {
    const kind = KINDS[name];
    if (!kind) app.fail(400, 'Geçersiz öğe türü.');
    return kind;
  }

  // Every item of a kind: the official ones, then the community ones in the order they came.
  function catalog(kindName) {
    const community = [...store.communityDecor.values()].filter((d) => d.kind === kindName);
    return [...KINDS[kindName].official, ...community];
  }

  const findItem = (kindName, id) => catalog(kindName).find((d) => d.id === text(id));

  const owns = (user, kindName, item) =>
    item.id === 'none' || !item.price || user.role === 'admin' || item.creator_id === user.id || walletOf(user.id)[kindName].has(item.id);

  function itemJson(user, kindName, item) {
    const community = Boolean(item.creator_id);
    const creator = community ? store.users.get(item.creator_id) : null;
    const mine = community && (item.creator_id === user.id || user.role === 'admin');
    return {
      id: item.id,
      db_id: item.db_id || 0,
      name: item.name,
      type: item.type || 'image',
      url: item.id === 'none' ? null : `${MEDIA_BASE}/${KINDS[kindName].folder}/${item.id}`,
      price: item.price || 0,
      is_bloody: Boolean(item.is_bloody),
      is_community: community,
      creator_id: item.creator_id || 0,
      creator_name: creator ? creator.display_name : '',
      creator_username: creator ? creator.username : '',
      sales_count: item.sales_count || 0,
      owned: owns(user, kindName, item),
      can_delete: mine,
      can_edit_price: mine,
    };
  }

  function walletJson(user) {
    const w = walletOf(user.id);
    return {
      balance: user.pricoin_balance,
      invite_count: user.pricoin_invite_count,
      invite_code: user.pricoin_invite_code,
      invite_url: `${MEDIA_BASE}/pricoin/invite/${user.pricoin_invite_code}`,
      display_url: `app.example/pricoin/invite/${user.pricoin_invite_code}`,
      is_admin: user.role === 'admin',
      inventory: { frames: [...w.frame], themes: [...w.theme], popovers: [...w.popover], perks: [...w.perks] },
      prices: PRICES,
      referrals: w.referrals,
      transactions: w.transactions,
    };
  }

  // --- Referrals: a new account whose registration named an invite code credits its owner.
  const inviterByCode = (code) => {
    const key = text(code).toUpperCase();
    return key ? [...store.users.values()].find((u) => u.pricoin_invite_code === key) : null;
  };

  store.onUserCreated.push((user) => {
    const inviter = inviterByCode(user.ref_code);
    if (!inviter || inviter.id === user.id) return;
    inviter.pricoin_invite_count += 1;
    walletOf(inviter.id).referrals.unshift({
      id: store.nextId('referral'), username: user.username, status: 'rewarded', reward_coins: REWARD_PER_INVITE, created_at: now(),
    });
    book(inviter, REWARD_PER_INVITE, 'referral', `Davet ödülü: @${user.username}`);
  });

  app.route('GET', 'users/referral.php', (req) => {
    const inviter = inviterByCode(req.query.code);
    if (!inviter) app.fail(404, 'Davet kodu bulunamadı.');
    return {
      inviter: {
        code: inviter.pricoin_invite_code,
        username: inviter.username,
        display_name: inviter.display_name,
        avatar: inviter.avatar,
        invite_count: inviter.pricoin_invite_count,
      },
    };
  });

  // --- Profile fields.
  // Wearing an item needs it to exist and be owned (free, bought, or made by the user).
  function wear(user, kindName, itemId) {
    const kind = KINDS[kindName];
    const id = text(itemId) || 'none';
    const item = findItem(kindName, id);
    if (!item) app.fail(404, 'Öğe bulunamadı.');
    if (!owns(user, kindName, item)) app.fail(403, 'Bu öğeye sahip değilsiniz. Önce Pricoin ile satın alın.');
    user[kind.field] = id === 'none' ? null : id;
  }

  function setStatus(user, status) {
    if (!STATUSES.includes(text(status))) app.fail(400, 'Geçersiz durum.');
    user.status = text(status);
  }

  // The Loca tag shown beside the name: a Loca server the user is a member of that has a tag.
  function setLocaTag(user, serverId) {
    const id = Number(serverId) || 0;
    if (id === 0) {
      user.loca_tag_server_id = 0;
      return;
    }
    const server = store.servers && store.servers.get(id);
    const member = server && store.serverMembers && (store.serverMembers.get(id) || new Map()).has(user.id);
    if (!server || !member || !server.is_loca || !text(server.loca_tag)) app.fail(400, 'Bu sunucunun Loca tagı kullanılamaz.');
    user.loca_tag_server_id = id;
  }

  function saveUpload(user, what, file) {
    if (!/^image\//.test(file.type)) app.fail(400, 'Yalnızca görsel yüklenebilir.');
    const ext = (file.type.split('/')[1] || 'png').replace(/[^a-z0-9]/gi, '');
    const path = `/uploads/${what}_${user.id}_${store.nextId('upload')}.${ext}`;
    store.media.set(path, { type: file.type, data: file.data });
    return MEDIA_BASE + path;
  }

  function applyProfile(user, fields, files) {
    if (fields.display_name != null) {
      const name = text(fields.display_name);
      if (name.length > 32) app.fail(400, 'Görünen ad en fazla 32 karakter olabilir.');
      user.display_name = name || user.username;
    }
    if (fields.bio != null) {
      if (String(fields.bio).length > 190) app.fail(400, 'Hakkımda en fazla 190 karakter olabilir.');
      user.bio = String(fields.bio).trim();
    }
    if (fields.status != null) setStatus(user, fields.status);
    if (fields.custom_status_emoji != null) user.custom_status_emoji = text(fields.custom_status_emoji);
    if (fields.custom_status_text != null) user.custom_status = text(fields.custom_status_text).slice(0, 80);
    if (fields.loca_tag_server_id != null) setLocaTag(user, fields.loca_tag_server_id);
    for (const [kindName, kind] of Object.entries(KINDS)) {
      if (fields[kind.field] != null) wear(user, kindName, fields[kind.field]);
    }
    if (text(fields.remove_avatar) === '1') user.avatar = '';
    if (text(fields.remove_banner) === '1') user.banner = null;
    if (files.avatar) user.avatar = saveUpload(user, 'avatar', files.avatar);
    if (files.banner) user.banner = saveUpload(user, 'banner', files.banner);
  }

  app.route('POST', 'users/profile.php', (req) => {
    const user = app.requireUser(req);
    const multipart = /multipart\/form-data/i.test(req.headers['content-type'] || '');
    const fields = multipart ? {} : req.body;
    const files = {};
    if (multipart) {
      for (const part of parseMultipart(req.raw, req.headers['content-type'])) {
        if (part.filename != null) files[part.name] = part;
        else fields[part.name] = part.data.toString('utf8');
      }
    }
    applyProfile(user, fields, files);
    return { user: store.publicUser(user) };
  });

  app.route('POST', 'users/extras.php', (req) => {
    const user = app.requireUser(req);
    const b = req.body;
    const connections = (Array.isArray(b.connections) ? b.connections : [])
      .map((c) => ({ platform: text(c && c.platform), value: text(c && c.value) }))
      .filter((c) => c.platform && c.value);
    applyProfile(user, { custom_status_emoji: b.custom_status_emoji, custom_status_text: b.custom_status_text }, {});
    user.connections = connections;
    return { user: store.publicUser(user) };
  });

  // --- Sessions of the signed-in user.
  app.route('GET', 'users/sessions.php', (req) => {
    const user = app.requireUser(req);
    const sessions = [...store.sessions.values()]
      .filter((s) => s.user_id === user.id)
      .map((s) => ({ id: s.id, device_label: s.device || 'Bilinmeyen cihaz', ip_address: '', created_at: s.created_at, is_current: s.token === req.token }));
    return { sessions };
  });

  app.route('POST', 'users/sessions.php', (req) => {
    const user = app.requireUser(req);
    const own = [...store.sessions.values()].filter((s) => s.user_id === user.id);
    if (req.body.action === 'revoke_others') {
      own.filter((s) => s.token !== req.token).forEach((s) => store.sessions.delete(s.token));
      return {};
    }
    if (req.body.action !== 'revoke') app.fail(400, 'Geçersiz işlem.');
    const id = Number(req.body.session_id || req.body.id);
    const session = own.find((s) => s.id === id);
    if (!session) app.fail(404, 'Oturum bulunamadı.');
    store.sessions.delete(session.token);
    return {};
  });

  // --- Decor catalogs; "create" publishes a community item, ?action=update_price reprices one and
  // ?action=delete removes it (both for its creator or an admin).
  for (const [kindName, kind] of Object.entries(KINDS)) {
    app.route('GET', kind.endpoint, (req) => {
      const user = app.requireUser(req);
      return { items: catalog(kindName).map((d) => itemJson(user, kindName, d)) };
    });

    app.route('POST', kind.endpoint, (req) => {
      const user = app.requireUser(req);
      const action = text(req.query.action || req.body.action);
      if (action === 'create') {
        const name = text(req.body.name);
        const price = Number(req.body.price);
        if (!name) app.fail(400, 'Ad gerekli.');
        if (!Number.isInteger(price) || price < 0) app.fail(400, 'Geçersiz fiyat.');
        const dbId = store.nextId('community_decor');
        const item = { db_id: dbId, kind: kindName, id: `community_${dbId}.png`, name, price, creator_id: user.id, sales_count: 0 };
        store.communityDecor.set(dbId, item);
        return { item: itemJson(user, kindName, item) };
      }
      if (action !== 'delete' && action !== 'update_price') app.fail(400, 'Geçersiz işlem.');
      const item = store.communityDecor.get(Number(req.body.db_id)) ||
        [...store.communityDecor.values()].find((d) => d.id === text(req.body[kind.idKey]));
      if (!item || item.kind !== kindName) app.fail(404, 'Öğe bulunamadı.');
      if (item.creator_id !== user.id && user.role !== 'admin') app.fail(403, 'Bu öğeyi değiştirme yetkiniz yok.');
      if (action === 'update_price') {
        const price = Number(req.body.price);
        if (!Number.isInteger(price) || price < 1) app.fail(400, 'Geçersiz fiyat.');
        item.price = price;
        return { item: itemJson(user, kindName, item) };
      }
      store.communityDecor.delete(item.db_id);
      for (const u of store.users.values()) if (u[kind.field] === item.id) u[kind.field] = null;
      return {};
    });
  }

  // --- Wallet; "purchase" spends the balance on a decor item.
  app.route('GET', 'users/pricoin.php', (req) => walletJson(app.requireUser(req)));

  app.route('POST', 'users/pricoin.php', (req) => {
    const user = app.requireUser(req);
    if (req.body.action !== 'purchase') app.fail(400, 'Geçersiz işlem.');
    const kindName = text(req.body.kind);
    kindOf(kindName);
    const item = findItem(kindName, req.body.item_id);
    if (!item || item.id === 'none') app.fail(404, 'Öğe bulunamadı.');
    if (owns(user, kindName, item)) app.fail(409, 'Bu öğe zaten sizin.');
    if (user.pricoin_balance < item.price) {
      app.fail(402, `Yetersiz Pricoin: ${item.price} gerekli, bakiyeniz ${user.pricoin_balance}.`);
    }
    book(user, -item.price, 'purchase', `${item.name} satın alındı`);
    walletOf(user.id)[kindName].add(item.id);
    const creator = item.creator_id && store.users.get(item.creator_id);
    if (creator) {
      item.sales_count = (item.sales_count || 0) + 1;
      book(creator, Math.floor((item.price * 3) / 4), 'sale', `${item.name} satıldı`);
    }
    return walletJson(user);
  });
};
