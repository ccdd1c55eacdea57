// In-memory state of the stub backend. Everything is lost when the process stops.
const crypto = require('crypto');

const store = {
  users: new Map(), // id -> user (public fields plus password_hash, totp_secret, birth_date, ref_code)
  sessions: new Map(), // token -> { id, token, user_id, created_at, device }
  pendingRegistrations: new Map(), // lower-case email -> { ...registration, code, expires }
  loginChallenges: new Map(), // challenge_token -> { user_id, code, expires }
  resetCodes: new Map(), // user id -> { code, expires }
  media: new Map(), // path such as "/uploads/1.png" -> { type, data }
  onUserCreated: [], // functions called with each new user (routes/profile.js credits referrals)
};

// Ids count from 1 upward, separately for each kind ("user", later "message", ...).
const counters = {};
store.nextId = (kind) => (counters[kind] = (counters[kind] || 0) + 1);

store.randomDigits = (n) => Array.from({ length: n }, () => crypto.randomInt(10)).join('');
store.randomToken = () => crypto.randomBytes(32).toString('hex');

store.createUser = (fields) => {
  const user = {
    id: store.nextId('user'),
    avatar: '',
    banner: null,
    member_frame: null,
    member_theme: null,
    member_popover: null,
    bio: '',
    status: 'online',
    custom_status: '',
    custom_status_emoji: '',
    role: 'user',
    is_bot: false,
    created_at: new Date().toISOString(),
    badges: [],
    connections: [],
    loca_tag_server_id: 0,
    pricoin_balance: 0,
    pricoin_invite_count: 0,
    pricoin_invite_code: crypto.randomBytes(4).toString('hex').toUpperCase(),
    totp_secret: null,
    ...fields,
  };
  store.users.set(user.id, user);
  store.onUserCreated.forEach((hook) => hook(user));
  return user;
};

// Finds a user by username or e-mail, ignoring case.
store.findUser = (identifier) => {
  const key = String(identifier ?? '').trim().toLowerCase();
  for (const u of store.users.values()) {
    if (u.username.toLowerCase() === key || u.email.toLowerCase() === key) return u;
  }
  return null;
};

store.createSession = (userId, device) => {
  const token = store.randomToken();
  store.sessions.set(token, { id: store.nextId('session'), token, user_id: userId, created_at: new Date().toISOString(), device: device || '' });
  return token;
};

const PUBLIC_FIELDS = ['id', 'username', 'display_name', 'email', 'avatar', 'banner', 'member_frame', 'member_theme',
  'member_popover', 'bio', 'status', 'custom_status', 'custom_status_emoji', 'role', 'is_bot', 'created_at', 'badges', 'connections',
  'pricoin_balance', 'pricoin_invite_count', 'pricoin_invite_code'];

// The user JSON the app reads; never contains the password hash or the TOTP secret.
store.publicUser = (u) => {
  const out = {};
  for (const k of PUBLIC_FIELDS) out[k] = u[k];
  out.loca_tag = store.locaTagJson(u);
  out.two_factor_enabled = Boolean(u.totp_secret);
  return out;
};

// The Loca tag the user wears, as a user, member or author JSON carries it: read from its server
// each time (name, banner, members, invite as they are now); none once the user left the server or
// the server dropped its tag.
store.locaTagJson = (u) => {
  const server = u.loca_tag_server_id && store.servers.get(u.loca_tag_server_id);
  const members = server && store.serverMembers.get(server.id);
  if (!members || !members.has(u.id) || !server.is_loca || !server.loca_tag) return null;
  return {
    server_id: server.id, tag: server.loca_tag, icon: server.loca_tag_icon || null, server_name: server.name,
    description: server.description || '', server_icon: server.icon, server_banner: server.banner,
    is_private: Boolean(server.require_approval), member_count: members.size, invite_code: server.invite_code || '',
  };
};

module.exports = store;
