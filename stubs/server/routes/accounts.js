// Account endpoints: registration confirmed by a mailed code, login with a mailed code (plus a
// TOTP code when the account has a secret), password reset, the signed-in user and logout.
// "Mailing" a code means writing one line to the server log. The website's 2FA switch is
// POST auth/2fa_enable.php (signed in): it gives the account a TOTP secret, written to the log;
// the user's authenticator app is a stand-in that logs the current code whenever a login asks for one.
const crypto = require('crypto');
const store = require('../store');

const CODE_TTL_MS = 10 * 60 * 1000;
const BAD_CODE = 'Doğrulama kodu hatalı veya süresi dolmuş.';
const SHORT_PASSWORD = 'Şifre en az 6 karakter olmalı.';

const text = (v) => (v == null ? '' : String(v).trim());
const expiresAt = () => Date.now() + CODE_TTL_MS;
const valid = (entry, code) => Boolean(entry) && entry.expires > Date.now() && entry.code === text(code);

function mail(email, purpose, code) {
  console.log(`MAIL to ${email}: ${purpose} code ${code}`);
}

// "alice@example.com" -> "a***@example.com"
function maskEmail(email) {
  return `${email[0]}***${email.slice(email.lastIndexOf('@'))}`;
}

function hashPassword(password) {
  const salt = crypto.randomBytes(16).toString('hex');
  return `${salt}:${crypto.scryptSync(password, salt, 32).toString('hex')}`;
}

function checkPassword(password, stored) {
  const [salt, hash] = stored.split(':');
  return crypto.timingSafeEqual(crypto.scryptSync(password, salt, 32), Buffer.from(hash, 'hex'));
}

const BASE32 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ234567';

function base32Encode(bytes) {
  const bits = [...bytes].map((b) => b.toString(2).padStart(8, '0')).join('');
  return (bits.match(/.{1,5}/g) || []).map((chunk) => BASE32[parseInt(chunk.padEnd(5, '0'), 2)]).join('');
}

function base32Decode(secret) {
  const alphabet = BASE32;
  const bits = [...secret.toUpperCase().replace(/[^A-Z2-7]/g, '')]
    .map((c) => alphabet.indexOf(c).toString(2).padStart(5, '0'))
    .join('');
  return Buffer.from((bits.match(/.{8}/g) || []).map((byte) => parseInt(byte, 2)));
}

// RFC 6238: HMAC-SHA1 over the 30-second step counter, dynamic truncation, 6 digits.
function totp(secret, step) {
  const counter = Buffer.alloc(8);
  counter.writeBigUInt64BE(BigInt(step));
  const h = crypto.createHmac('sha1', base32Decode(secret)).update(counter).digest();
  const value = h.readUInt32BE(h[h.length - 1] & 15) & 0x7fffffff;
  return String(value % 1000000).padStart(6, '0');
}

function checkTotp(secret, code) {
  const step = Math.floor(Date.now() / 30000);
  return [-1, 0, 1].some((d) => totp(secret, step + d) === text(code));
}

function signIn(user, req) {
  const token = store.createSession(user.id, req.headers['user-agent']);
  return { token, user: store.publicUser(user) };
}

function liveChallenge(app, challengeToken) {
  const challenge = store.loginChallenges.get(text(challengeToken));
  if (!challenge || challenge.expires <= Date.now()) {
    app.fail(400, 'Oturum doğrulaması zaman aşımına uğradı, tekrar giriş yapın.');
  }
  return challenge;
}

module.exports = (app) => {
  function failIfTaken(username, email) {
    if (store.findUser(username)) app.fail(409, 'Bu kullanıcı adı zaten alınmış.');
    if (store.findUser(email)) app.fail(409, 'Bu e-posta adresi zaten kayıtlı.');
  }

  app.route('POST', 'auth/register.php', (req) => {
    const b = req.body;
    const username = text(b.username);
    const email = text(b.email);
    const password = b.password == null ? '' : String(b.password);
    const birthDate = text(b.birth_date);
    if (!/^[A-Za-z0-9_.]{3,32}$/.test(username)) {
      app.fail(400, 'Kullanıcı adı 3-32 karakter olmalı; yalnızca harf, rakam, _ ve . kullanılabilir.');
    }
    if (!email.includes('@')) app.fail(400, 'Geçerli bir e-posta adresi girin.');
    if (password.length < 6) app.fail(400, SHORT_PASSWORD);
    if (birthDate && !/^\d{4}-\d{2}-\d{2}$/.test(birthDate)) app.fail(400, 'Doğum tarihi YYYY-AA-GG biçiminde olmalı.');
    failIfTaken(username, email);

    const code = store.randomDigits(8);
    store.pendingRegistrations.set(email.toLowerCase(), {
      username,
      display_name: text(b.display_name) || username,
      email,
      password_hash: hashPassword(password),
      birth_date: birthDate,
      ref_code: text(b.ref_code),
      code,
      expires: expiresAt(),
    });
    mail(email, 'register', code);
    return { email, masked_email: maskEmail(email) };
  });

  app.route('POST', 'auth/verify_register.php', (req) => {
    const key = text(req.body.email).toLowerCase();
    const pending = store.pendingRegistrations.get(key);
    if (!valid(pending, req.body.code)) app.fail(400, BAD_CODE);
    failIfTaken(pending.username, pending.email);
    store.pendingRegistrations.delete(key);
    const { code, expires, ...fields } = pending;
    return signIn(store.createUser(fields), req);
  });

  app.route('POST', 'auth/login.php', (req) => {
    const user = store.findUser(req.body.identifier);
    const password = req.body.password == null ? '' : String(req.body.password);
    if (!user || !checkPassword(password, user.password_hash)) {
      app.fail(401, 'Kullanıcı adı/e-posta veya şifre hatalı.');
    }
    const challengeToken = store.randomToken();
    const code = store.randomDigits(6);
    store.loginChallenges.set(challengeToken, { user_id: user.id, code, expires: expiresAt() });
    mail(user.email, 'login', code);
    if (user.totp_secret) {
      console.log(`AUTHENTICATOR for ${user.email}: totp code ${totp(user.totp_secret, Math.floor(Date.now() / 30000))}`);
    }
    return {
      challenge_token: challengeToken,
      masked_email: maskEmail(user.email),
      require_email_code: true,
      require_totp: Boolean(user.totp_secret),
    };
  });

  app.route('POST', 'auth/verify_login.php', (req) => {
    const challenge = liveChallenge(app, req.body.challenge_token);
    if (challenge.code !== text(req.body.email_code)) app.fail(400, 'E-posta kodu hatalı.');
    const user = store.users.get(challenge.user_id);
    if (user.totp_secret && !checkTotp(user.totp_secret, req.body.totp_code)) {
      app.fail(400, 'Doğrulayıcı kodu hatalı.');
    }
    store.loginChallenges.delete(text(req.body.challenge_token));
    return signIn(user, req);
  });

  app.route('POST', 'auth/2fa_enable.php', (req) => {
    const user = app.requireUser(req);
    user.totp_secret = base32Encode(crypto.randomBytes(20));
    console.log(`2FA on for ${user.email}: secret ${user.totp_secret}`);
    return { secret: user.totp_secret };
  });

  app.route('POST', 'auth/resend_login_code.php', (req) => {
    const challenge = liveChallenge(app, req.body.challenge_token);
    const user = store.users.get(challenge.user_id);
    challenge.code = store.randomDigits(6);
    challenge.expires = expiresAt();
    mail(user.email, 'login', challenge.code);
    return { masked_email: maskEmail(user.email) };
  });

  app.route('POST', 'auth/forgot_password.php', (req) => {
    const user = store.findUser(req.body.identifier);
    if (!user) app.fail(404, 'Bu bilgilerle bir hesap bulunamadı.');
    const code = store.randomDigits(6);
    store.resetCodes.set(user.id, { code, expires: expiresAt() });
    mail(user.email, 'reset', code);
    return { masked_email: maskEmail(user.email) };
  });

  app.route('POST', 'auth/reset_password.php', (req) => {
    const user = store.findUser(req.body.identifier);
    if (!user || !valid(store.resetCodes.get(user.id), req.body.code)) app.fail(400, BAD_CODE);
    const password = req.body.new_password == null ? '' : String(req.body.new_password);
    if (password.length < 6) app.fail(400, SHORT_PASSWORD);
    user.password_hash = hashPassword(password);
    store.resetCodes.delete(user.id);
    for (const [token, session] of store.sessions) {
      if (session.user_id === user.id && token !== req.token) store.sessions.delete(token);
    }
    return {};
  });

  app.route('GET', 'users/me.php', (req) => ({ user: store.publicUser(app.requireUser(req)) }));

  app.route('POST', 'auth/logout.php', (req) => {
    store.sessions.delete(req.token);
    return {};
  });
};
