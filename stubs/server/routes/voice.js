// Voice channels: who is in which voice channel and their flags (voice/join.php, voice/leave.php,
// voice/state.php), the session token the app's engine asks for (voice/token.php) and the relay
// of the engine's peer-to-peer signals between the members of a channel (voice/signal.php; each
// member collects the signals addressed to it with GET voice/state.php).
// This server is no media server: the token answers transport "p2p" with no SFU URL, so the app
// takes its peer-to-peer path and the media would flow between the devices.
// A user is in at most one voice channel; joining another leaves the first.
const crypto = require('crypto');
const store = require('../store');

store.voiceChannels = store.voiceChannels || new Map(); // channel id -> Map(user id -> participant)
store.voiceSignals = store.voiceSignals || new Map(); // user id -> [signal addressed to that user]

const FLAGS = ['muted', 'deafened', 'speaking', 'screen_sharing', 'camera'];
const flag = (v) => v === true || v === 1 || v === '1' || v === 'true';

function participantJson(p) {
  const user = store.users.get(p.user_id);
  return { ...p, socket_id: `user_${p.user_id}`, user: user ? store.publicUser(user) : { id: p.user_id } };
}

// The participants of a channel, in the order they joined; servers/channels.php lists them too.
store.voiceUsers = (channelId) => [...(store.voiceChannels.get(channelId) || new Map()).values()].map(participantJson);

function leaveAll(userId) {
  for (const [channelId, members] of store.voiceChannels) {
    if (members.delete(userId) && members.size === 0) store.voiceChannels.delete(channelId);
  }
  store.voiceSignals.delete(userId);
}

module.exports = (app) => {
  // A voice (or stage) channel of a server the user belongs to.
  function voiceChannelOf(user, id) {
    const ch = store.channels.get(Number(id));
    const members = ch && store.serverMembers.get(ch.server_id);
    if (!ch || !members || !members.has(user.id)) app.fail(404, 'Kanal bulunamadı.');
    if (ch.type !== 'voice' && ch.type !== 'stage') app.fail(400, 'Bu bir sesli kanal değil.');
    return ch;
  }

  // What the user may do in the channel (server_settings.js): connect, speak, stream.
  const permsIn = (user, ch) => store.channelPermissions(store.servers.get(ch.server_id), ch, user.id);

  function participantOf(user, channelId) {
    const p = (store.voiceChannels.get(channelId) || new Map()).get(user.id);
    if (!p) app.fail(409, 'Bu sesli kanalda değilsiniz.');
    return p;
  }

  app.route('POST', 'voice/join.php', (req) => {
    const user = app.requireUser(req);
    const ch = voiceChannelOf(user, req.body.channel_id);
    const perms = permsIn(user, ch);
    if (!perms.connect) app.fail(403, 'Bu sesli kanala bağlanma iznin yok.');
    const members = store.voiceChannels.get(ch.id) || new Map();
    if (!members.has(user.id) && ch.user_limit > 0 && members.size >= ch.user_limit) app.fail(403, 'Bu sesli kanal dolu.');
    leaveAll(user.id);
    store.voiceChannels.set(ch.id, members);
    members.set(user.id, {
      user_id: user.id,
      channel_id: ch.id,
      muted: flag(req.body.muted) || !perms.speak,
      deafened: flag(req.body.deafened),
      speaking: false,
      screen_sharing: false,
      camera: false,
      joined_at: new Date().toISOString(),
    });
    return { channel_id: ch.id, participants: store.voiceUsers(ch.id) };
  });

  app.route('POST', 'voice/leave.php', (req) => {
    const user = app.requireUser(req);
    leaveAll(user.id);
    return {};
  });

  // Sets the flags the body names (speaking, muted, deafened, screen_sharing, camera); without the
  // right to speak one stays muted, without the right to stream one shares no video.
  app.route('POST', 'voice/state.php', (req) => {
    const user = app.requireUser(req);
    const ch = voiceChannelOf(user, req.body.channel_id);
    const p = participantOf(user, ch.id);
    for (const key of FLAGS) if (key in req.body) p[key] = flag(req.body[key]);
    const perms = permsIn(user, ch);
    if (!perms.speak) p.muted = true;
    if (!perms.stream) p.screen_sharing = p.camera = false;
    return { participant: participantJson(p) };
  });

  // The voice channels of the user's servers with their participants, and the signals waiting for
  // the user (handed out once).
  app.route('GET', 'voice/state.php', (req) => {
    const user = app.requireUser(req);
    const channels = [...store.channels.values()]
      .filter((ch) => (ch.type === 'voice' || ch.type === 'stage') && (store.serverMembers.get(ch.server_id) || new Map()).has(user.id))
      .sort((a, b) => a.id - b.id)
      .map((ch) => ({ channel_id: ch.id, server_id: ch.server_id, participants: store.voiceUsers(ch.id) }));
    const signals = store.voiceSignals.get(user.id) || [];
    store.voiceSignals.delete(user.id);
    return { channels, signals };
  });

  app.route('GET', 'voice/token.php', (req) => {
    const user = app.requireUser(req);
    const ch = voiceChannelOf(user, req.query.channel_id);
    participantOf(user, ch.id);
    return {
      transport: 'p2p',
      sfu_url: '',
      voice_token: crypto.randomBytes(16).toString('hex'),
      ice_servers: [],
      sfu_features: { video: true, camera: true },
    };
  });

  // Both ends must be in the channel.
  app.route('POST', 'voice/signal.php', (req) => {
    const user = app.requireUser(req);
    const ch = voiceChannelOf(user, req.body.channel_id);
    participantOf(user, ch.id);
    const to = Number(req.body.to_user_id);
    if (!(store.voiceChannels.get(ch.id) || new Map()).has(to)) app.fail(404, 'Alıcı bu sesli kanalda değil.');
    const type = String(req.body.type || '').trim();
    if (!type) app.fail(400, 'Sinyal türü gerekli.');
    const queue = store.voiceSignals.get(to) || [];
    queue.push({ channel_id: ch.id, from_user_id: user.id, type, signal: req.body.signal || {}, created_at: new Date().toISOString() });
    store.voiceSignals.set(to, queue);
    return {};
  });
};
