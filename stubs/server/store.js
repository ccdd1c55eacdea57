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
    loca_tag: null,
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
  'loca_tag', 'pricoin_balance', 'pricoin_invite_count', 'pricoin_invite_code'];

// The user JSON the app reads; never contains the password hash or the TOTP secret.
store.publicUser = (u) => {
  const out = {};
  for (const k of PUBLIC_FIELDS) out[k] = u[k];
  out.two_factor_enabled = Boolean(u.totp_secret);
  return out;
};

module.exports = store;
