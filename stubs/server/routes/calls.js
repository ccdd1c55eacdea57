// DM calls (dm/call.php): a call rings the other members of a one-to-one or group conversation;
// each member accepts, declines or leaves. The caller counts as accepted from the start. A call
// goes on while someone is in it and someone else is in it or still being called; otherwise it
// ends. A user is in at most one call: starting or accepting another leaves the first.
//
// GET action=sync&consume_signals=0|1 -> { incoming, active, signals }: the call ringing for the
// user (the object the socket's dm_incoming_call carries), the call the user is in, and (with
// consume_signals=1) the engine signals other members sent the user, handed out once.
// POST action start (conversation_id) | accept / decline (call_id, conversation_id) | leave_all |
// signal (call_id, to_user_id, type, signal).
// Socket events to the members: dm_incoming_call, dm_call_accepted, dm_call_declined,
// dm_call_ended ({ call_id, conversation_id, user_id }).
const store = require('../store');

store.dmCalls = store.dmCalls || new Map(); // call id -> call
store.dmCallSignals = store.dmCallSignals || new Map(); // user id -> [signal addressed to that user]

const IN_CALL = 'accepted';
const RINGING = 'calling';

module.exports = (app) => {
  const ongoing = () => [...store.dmCalls.values()].filter((c) => !c.ended);
  const statusOf = (call, userId) => call.members.get(userId);

  function conversationOf(user, id) {
    const c = (store.dmConversations || new Map()).get(Number(id));
    if (!c || !c.members.has(user.id)) app.fail(404, 'Sohbet bulunamadı.');
    return c;
  }

  function callOf(user, id) {
    const call = store.dmCalls.get(Number(id));
    if (!call || call.ended || !call.members.has(user.id)) app.fail(404, 'Arama bulunamadı.');
    return call;
  }

  function userJson(id) {
    const u = store.users.get(id);
    return { id, username: u.username, display_name: u.display_name, avatar: u.avatar, member_frame: u.member_frame, member_theme: u.member_theme };
  }

  function incomingJson(call) {
    const c = store.dmConversations.get(call.conversation_id);
    return {
      call_id: call.id,
      conversation_id: call.conversation_id,
      is_group: c.is_group,
      caller: userJson(call.caller_id),
      group_title: c.is_group ? c.title : null,
      group_avatar: null,
    };
  }

  function activeJson(call) {
    const accepted = [...call.members.values()].filter((s) => s === IN_CALL).length;
    return {
      ...incomingJson(call),
      caller_id: call.caller_id,
      status: accepted > 1 ? 'connected' : 'calling',
      started_at: call.started_at,
      participants: [...call.members].map(([id, status]) => ({ ...userJson(id), call_status: status })),
    };
  }

  function emitToMembers(call, event, payload, exceptId) {
    for (const id of call.members.keys()) if (id !== exceptId) app.emitToUser(id, event, payload);
  }

  // Ends the call when nobody is in it, or when the one left in it has nobody else to wait for.
  function endIfOver(call) {
    const statuses = [...call.members.values()];
    const inCall = statuses.filter((s) => s === IN_CALL).length;
    const ringing = statuses.filter((s) => s === RINGING).length;
    if (inCall > 0 && inCall + ringing > 1) return;
    call.ended = true;
    for (const [id, status] of call.members) if (status === RINGING || status === IN_CALL) call.members.set(id, 'left');
    for (const [id, queue] of store.dmCallSignals) store.dmCallSignals.set(id, queue.filter((s) => s.call_id !== call.id));
    emitToMembers(call, 'dm_call_ended', { call_id: call.id, conversation_id: call.conversation_id });
  }

  function leaveAll(user, exceptCallId) {
    for (const call of ongoing()) {
      const status = statusOf(call, user.id);
      if (call.id === exceptCallId || (status !== IN_CALL && status !== RINGING)) continue;
      call.members.set(user.id, status === IN_CALL ? 'left' : 'declined');
      endIfOver(call);
    }
  }

  app.route('GET', 'dm/call.php', (req) => {
    const user = app.requireUser(req);
    if (String(req.query.action || '') !== 'sync') app.fail(400, 'Geçersiz işlem.');
    const calls = ongoing();
    const ringing = calls.filter((c) => c.caller_id !== user.id && statusOf(c, user.id) === RINGING).pop();
    const active = calls.find((c) => statusOf(c, user.id) === IN_CALL);
    const out = {};
    if (ringing) out.incoming = incomingJson(ringing);
    if (active) out.active = activeJson(active);
    out.signals = [];
    if (String(req.query.consume_signals) === '1') {
      out.signals = store.dmCallSignals.get(user.id) || [];
      store.dmCallSignals.delete(user.id);
    }
    return out;
  });

  app.route('POST', 'dm/call.php', (req) => {
    const user = app.requireUser(req);
    const b = req.body;
    switch (String(b.action || '')) {
      case 'start': {
        const c = conversationOf(user, b.conversation_id);
        if (c.members.size < 2) app.fail(400, 'Bu sohbette aranacak kimse yok.');
        const running = ongoing().find((x) => x.conversation_id === c.id);
        leaveAll(user, running && running.id);
        if (running) {
          // A call in the conversation already: the user joins it.
          running.members.set(user.id, IN_CALL);
          emitToMembers(running, 'dm_call_accepted', { call_id: running.id, conversation_id: c.id, user_id: user.id }, user.id);
          return { call: activeJson(running) };
        }
        const call = {
          id: store.nextId('dm_call'),
          conversation_id: c.id,
          caller_id: user.id,
          members: new Map([...c.members.keys()].map((id) => [id, id === user.id ? IN_CALL : RINGING])),
          started_at: new Date().toISOString(),
          ended: false,
        };
        store.dmCalls.set(call.id, call);
        emitToMembers(call, 'dm_incoming_call', incomingJson(call), user.id);
        return { call: activeJson(call) };
      }
      case 'accept': {
        const call = callOf(user, b.call_id);
        if (statusOf(call, user.id) !== RINGING) app.fail(409, 'Bu arama sizi çalmıyor.');
        leaveAll(user, call.id);
        call.members.set(user.id, IN_CALL);
        emitToMembers(call, 'dm_call_accepted', { call_id: call.id, conversation_id: call.conversation_id, user_id: user.id }, user.id);
        return { call: activeJson(call) };
      }
      case 'decline': {
        const call = callOf(user, b.call_id);
        if (statusOf(call, user.id) !== RINGING) app.fail(409, 'Bu arama sizi çalmıyor.');
        call.members.set(user.id, 'declined');
        emitToMembers(call, 'dm_call_declined', { call_id: call.id, conversation_id: call.conversation_id, user_id: user.id }, user.id);
        endIfOver(call);
        return {};
      }
      case 'leave_all':
        leaveAll(user, 0);
        return {};
      case 'signal': {
        const call = callOf(user, b.call_id);
        const to = Number(b.to_user_id);
        if (statusOf(call, user.id) !== IN_CALL || statusOf(call, to) !== IN_CALL) app.fail(409, 'Alıcı bu aramada değil.');
        const type = String(b.type || '').trim();
        if (!type) app.fail(400, 'Sinyal türü gerekli.');
        const queue = store.dmCallSignals.get(to) || [];
        queue.push({ call_id: call.id, from_user_id: user.id, type, signal: b.signal || {} });
        store.dmCallSignals.set(to, queue);
        return {};
      }
      default:
        return app.fail(400, 'Geçersiz işlem.');
    }
  });
};
