// Local stand-in for the app's backend, used by tests and the start command: REST on
// https://chatapp.example/api/..., media on https://app.example/..., Socket.IO on
// https://realtime.example:3001. State is in memory. The mail service is a stand-in that writes
// each code to this log.
//
// This file is the frame: the https servers, the routing table, JSON body parsing, the response
// envelope, bearer auth and Socket.IO. Endpoints live in routes/*.js, one file per area; each
// exports (app) => { app.route('POST', 'auth/login.php', handler) ... }. A handler gets the
// request ({ method, endpoint, query, body, raw, headers, token }) and returns the "data" object,
// or calls app.fail(status, message) to answer with an error. Start it with run.sh.
const https = require('https');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');
const { Server } = require('socket.io');
const store = require('./store');

const tls = {
  cert: fs.readFileSync(path.join(__dirname, '.run/cert.pem')),
  key: fs.readFileSync(path.join(__dirname, '.run/key.pem')),
};

class ApiError extends Error {
  constructor(status, message, extra) {
    super(message);
    this.status = status;
    this.extra = extra;
  }
}

const routes = new Map(); // "POST auth/login.php" -> handler

const app = {
  store,
  route(method, endpoint, handler) {
    routes.set(`${method} ${endpoint}`, handler);
  },
  // extra: more keys of the error body, beside success and error (e.g. errors: { retry_after }).
  fail(status, message, extra) {
    throw new ApiError(status, message, extra);
  },
  // The signed-in user of the request; answers 401 when the token is missing or unknown.
  requireUser(req) {
    const session = store.sessions.get(req.token);
    const user = session && store.users.get(session.user_id);
    if (!user) app.fail(401, 'Oturum gerekli.');
    req.session = session;
    return user;
  },
  emitToUser(userId, event, payload) {
    io.to(`user:${userId}`).emit(event, payload);
  },
};

function tokenOf(headers) {
  const bearer = /^Bearer\s+(\S+)/i.exec(headers.authorization || '');
  const cookie = /(?:^|;\s*)brivotor_token=([^;]+)/.exec(headers.cookie || '');
  return (bearer && bearer[1]) || (cookie && cookie[1]) || '';
}

function send(res, status, type, data) {
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': data.length });
  res.end(data);
}

function sendJson(res, status, body) {
  send(res, status, 'application/json; charset=utf-8', Buffer.from(JSON.stringify(body)));
}

// While a start asks for it (SLOW=<ms> tools/start.sh writes .run/slow), each API answer waits that
// long, so a shot can show a screen while it loads. The readiness check (ping.php) answers at once.
function slowMs() {
  try {
    return Number(fs.readFileSync(path.join(__dirname, '.run/slow'), 'utf8')) || 0;
  } catch {
    return 0;
  }
}

async function handleApi(req, res, url, raw) {
  const slow = url.pathname === '/api/ping.php' ? 0 : slowMs();
  if (slow) await new Promise((done) => setTimeout(done, slow));
  let status = 200;
  let body;
  try {
    const r = {
      method: req.method,
      endpoint: url.pathname.slice('/api/'.length),
      query: Object.fromEntries(url.searchParams),
      body: {},
      raw,
      headers: req.headers,
      token: tokenOf(req.headers),
    };
    if (raw.length && !/multipart/i.test(req.headers['content-type'] || '')) {
      try {
        r.body = JSON.parse(raw.toString('utf8'));
      } catch {
        app.fail(400, 'İstek gövdesi geçerli JSON değil.');
      }
    }
    // POST { _method: "PUT" } is routed as PUT; the handler branches on body.action itself.
    if (r.method === 'POST' && typeof r.body._method === 'string') r.method = r.body._method.toUpperCase();
    const handler = routes.get(`${r.method} ${r.endpoint}`);
    if (!handler) app.fail(404, 'İstenen API uç noktası bulunamadı.');
    body = { success: true, data: (await handler(r)) || {} };
    if (r.message) body.message = r.message; // a handler may set req.message for the app's banner
  } catch (e) {
    if (!(e instanceof ApiError)) console.error(e);
    status = e instanceof ApiError ? e.status : 500;
    body = { success: false, error: e instanceof ApiError ? e.message : 'Sunucu hatası.', ...(e.extra || {}) };
  }
  sendJson(res, status, body);
  console.log(`${req.method} ${url.pathname} ${status}`);
}

// A solid-colour PNG (8-bit RGBA), so image URLs that were never uploaded still load: a square, or
// only the pixels for which shape(x, y) holds (x and y from the centre, in fractions of the size).
function placeholderPng(seed, size = 64, shape = () => true) {
  const [r, g, b] = crypto.createHash('md5').update(seed).digest();
  const chunk = (type, data) => {
    const head = Buffer.alloc(4);
    head.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(body));
    return Buffer.concat([head, body, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr[8] = 8; // bit depth
  ihdr[9] = 6; // colour type RGBA; compression, filter and interlace stay 0
  const rows = [];
  for (let y = 0; y < size; y++) {
    const row = Buffer.alloc(1 + size * 4); // filter byte 0, then the pixels
    for (let x = 0; x < size; x++) {
      const opaque = shape((x + 0.5) / size - 0.5, (y + 0.5) / size - 0.5);
      row.set([r, g, b, opaque ? 255 : 0], 1 + x * 4);
    }
    rows.push(row);
  }
  return Buffer.concat([
    Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(rows))),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

// A decor frame's placeholder is a ring with wide transparent margins, as frame art often has; a
// Loca tag icon's is a disc.
const ring = (x, y) => Math.hypot(x, y) >= 0.25 && Math.hypot(x, y) <= 0.31;
const disc = (x, y) => Math.hypot(x, y) <= 0.45;

function serveMedia(req, res, pathname) {
  const file = store.media.get(pathname);
  if (req.method === 'GET' && file) return send(res, 200, file.type, file.data);
  if (req.method === 'GET' && /(^\/\d+\.png$)|^\/(memberframe|membertheme|memberpopover|locatags)\//.test(pathname)) {
    const shape = pathname.startsWith('/memberframe/') ? ring : pathname.startsWith('/locatags/') ? disc : undefined;
    return send(res, 200, 'image/png', placeholderPng(pathname, 64, shape));
  }
  sendJson(res, 404, { success: false, error: 'Dosya bulunamadı.' });
}

const web = https.createServer(tls, async (req, res) => {
  const url = new URL(req.url, 'https://localhost');
  const chunks = [];
  for await (const c of req) chunks.push(c);
  if (url.pathname.startsWith('/api/')) return handleApi(req, res, url, Buffer.concat(chunks));
  serveMedia(req, res, url.pathname);
});

const realtime = https.createServer(tls);
const io = new Server(realtime, { cors: { origin: '*' } });

io.use((socket, next) => {
  const session = store.sessions.get(socket.handshake.auth && socket.handshake.auth.token);
  if (!session) return next(new Error('Oturum gerekli.'));
  socket.data.userId = session.user_id;
  next();
});

io.on('connection', (socket) => {
  socket.join(`user:${socket.data.userId}`);
  // join_user_room and user_online need nothing: the socket is already in its own room (other
  // ids are ignored) and presence is not tracked.
  socket.on('join_server', (serverId) => socket.join(`server:${Number(serverId)}`));
});

for (const file of fs.readdirSync(path.join(__dirname, 'routes')).sort()) {
  if (file.endsWith('.js')) require(`./routes/${file}`)(app);
}
app.route('GET', 'ping.php', () => ({}));

const addr = process.env.STUB_ADDR || '127.0.0.1';
web.listen(443, addr, () => console.log(`REST and media on https://${addr}:443`));
realtime.listen(3001, addr, () => console.log(`Socket.IO on https://${addr}:3001`));

module.exports = app;
