// Friends: requests sent by username, accepted, declined or cancelled (friends/request.php), and
// the friend list with presence plus the pending requests both ways (friends/index.php). The app
// sends two vocabularies for the same answers: "accept"/"decline" (user_id and request_id) and
// "accept_request"/"reject_request" (request_id only); both are served. Also another user's
// profile for the profile popover (GET users/profile.php?user_id=N). A sent request reaches the
// other user's open app as the socket event friend_request (the requester, as a request lists them);
// the realtime service in the background polls friends/index.php instead.
const store = require('../store');

store.friendRequests = store.friendRequests || new Map(); // id -> { id, from_id, to_id, created_at }
store.friendships = store.friendships || new Map(); // user id -> Set of friend ids

const text = (v) => (v == null ? '' : String(v).trim());
const friendsOf = (userId) => store.friendships.get(userId) || new Set();

// What another user sees of a user: the keys JsonParsers.parseFriend reads; invisible is offline.
function friendJson(u) {
  return {
    id: u.id,
    username: u.username,
    display_name: u.display_name,
    avatar: u.avatar,
    member_frame: u.member_frame,
    member_theme: u.member_theme,
    member_popover: u.member_popover,
    status: u.status === 'invisible' ? 'offline' : u.status,
    custom_status: u.custom_status,
    bio: u.bio,
    loca_tag: store.locaTagJson(u),
  };
}

// A pending request as one side lists it: the other user, and the request's id.
function requestJson(r, otherId) {
  return { ...friendJson(store.users.get(otherId)), request_id: r.id, created_at: r.created_at };
}

function pendingBetween(a, b) {
  for (const r of store.friendRequests.values()) {
    if ((r.from_id === a && r.to_id === b) || (r.from_id === b && r.to_id === a)) return r;
  }
  return null;
}

module.exports = (app) => {
  // The other user of the body: user_id, else username; 0 when neither names a user.
  function otherUserId(body) {
    const byId = store.users.get(Number(body.user_id));
    if (byId) return byId.id;
    const byName = text(body.username) && store.findUser(body.username);
    return byName ? byName.id : 0;
  }

  // The pending request the user answers (to === true: sent to the user) or cancels (sent by the
  // user): by request_id, else by the other user's id or username.
  function findRequest(userId, body, toMe) {
    const mine = (r) => (toMe ? r.to_id : r.from_id) === userId;
    const other = (r) => (toMe ? r.from_id : r.to_id);
    const byId = store.friendRequests.get(Number(body.request_id));
    if (byId) return mine(byId) ? byId : null;
    const otherId = otherUserId(body);
    for (const r of store.friendRequests.values()) if (mine(r) && other(r) === otherId) return r;
    return null;
  }

  function befriend(a, b) {
    for (const [x, y] of [[a, b], [b, a]]) {
      if (!store.friendships.has(x)) store.friendships.set(x, new Set());
      store.friendships.get(x).add(y);
    }
  }

  // Another user's profile, for the profile popover the friends list opens (no e-mail address).
  app.route('GET', 'users/profile.php', (req) => {
    app.requireUser(req);
    const u = store.users.get(Number(req.query.user_id));
    if (!u) app.fail(404, 'Kullanıcı bulunamadı.');
    const { email, ...user } = store.publicUser(u);
    return { user: { ...user, status: friendJson(u).status } };
  });

  app.route('GET', 'friends/index.php', (req) => {
    const me = app.requireUser(req);
    const requests = [...store.friendRequests.values()];
    return {
      friends: [...friendsOf(me.id)].map((id) => friendJson(store.users.get(id))),
      incoming_requests: requests.filter((r) => r.to_id === me.id).map((r) => requestJson(r, r.from_id)),
      outgoing_requests: requests.filter((r) => r.from_id === me.id).map((r) => requestJson(r, r.to_id)),
    };
  });

  app.route('POST', 'friends/request.php', (req) => {
    const me = app.requireUser(req);
    const action = text(req.body.action);
    if (action === 'send') {
      const target = text(req.body.username) && store.findUser(req.body.username);
      if (!target) app.fail(404, 'Bu kullanıcı adıyla bir kullanıcı bulunamadı.');
      if (target.id === me.id) app.fail(400, 'Kendinize arkadaşlık isteği gönderemezsiniz.');
      if (friendsOf(me.id).has(target.id)) app.fail(409, 'Bu kullanıcı zaten arkadaşınız.');
      if (pendingBetween(me.id, target.id)) app.fail(409, 'Bu kullanıcıyla bekleyen bir istek zaten var.');
      const r = { id: store.nextId('friend_request'), from_id: me.id, to_id: target.id, created_at: new Date().toISOString() };
      store.friendRequests.set(r.id, r);
      app.emitToUser(target.id, 'friend_request', requestJson(r, me.id));
      return { request: requestJson(r, target.id) };
    }
    const answers = { accept: true, accept_request: true, decline: false, reject_request: false };
    if (action in answers) {
      const r = findRequest(me.id, req.body, true);
      if (!r) app.fail(404, 'Arkadaşlık isteği bulunamadı.');
      store.friendRequests.delete(r.id);
      if (answers[action]) befriend(r.from_id, r.to_id);
      return {};
    }
    if (action === 'cancel') {
      const r = findRequest(me.id, req.body, false);
      if (!r) app.fail(404, 'Arkadaşlık isteği bulunamadı.');
      store.friendRequests.delete(r.id);
      return {};
    }
    app.fail(400, 'Bilinmeyen işlem.');
  });
};
