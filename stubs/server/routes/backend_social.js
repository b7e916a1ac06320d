// Backend replacement: friends and friend requests (a request, and the other's request back, make a
// friendship), blocked users, reports (enough of them lock a user out of the roulette for a while),
// moderator bans of a user or their avatar, and the private calls and messages handed on to the
// receiving user's device as pushes (ctx.sendPush of routes/push.js, to the id the user registered).
'use strict';

const PAGE = 20;           // users per page of the friends / requests / blocked lists (UserManager.USERS_PER_PAGE)
const REPORTS_TO_LOCK = 3; // reports by different users that lock a user
const LOCK_MINUTES = 15;   // times the number of locks so far; the 5th lock is for good
const BAN_HOURS = 24;      // a moderator's ban for reason "0" (nudity); reason "1" (a minor) is for good
const FOREVER = Number.MAX_SAFE_INTEGER;

module.exports = function (ctx) {
    const be = require('./backend_core')(ctx);
    const db = ctx.db;
    const s = be.str;

    function page(res, key, entries, offset) {
        const skip = Math.max(0, parseInt(offset, 10) || 0);
        be.json(res, 200, { success: true, message: '', moreResults: skip + PAGE < entries.length, [key]: entries.slice(skip, skip + PAGE) });
    }
    const newest = (a, b) => b.time - a.time;

    be.route('GET', '/users-auth/:me/friends/:offset', (req, res) => {
        const me = be.authAs(req, res, req.params.me);
        if (!me) return;
        const list = Object.entries(db.friendships).map(([id, f]) => Object.assign({ id }, f))
            .filter(f => f.accepted && (f.from === me._id || f.to === me._id)).sort(newest)
            .map(f => ({ id: f.id, u: be.user(f.from === me._id ? f.to : f.from) })).filter(x => x.u)
            .map(x => ({ _id: x.id, friend: be.render(x.u, false) }));
        page(res, 'friends', list, req.params.offset);
    });

    be.route('GET', '/users-auth/:me/friends/request/to/:offset', (req, res) => {
        const me = be.authAs(req, res, req.params.me);
        if (!me) return;
        const list = Object.entries(db.friendships).map(([id, f]) => Object.assign({ id }, f))
            .filter(f => !f.accepted && f.to === me._id).sort(newest)
            .map(f => ({ id: f.id, u: be.user(f.from) })).filter(x => x.u && !be.blockedEither(me, x.u))
            .map(x => ({ _id: x.id, friend: be.render(x.u, false) }));
        page(res, 'request', list, req.params.offset);
    });

    be.route('GET', '/users-auth/:me/blocked/:offset', (req, res) => {
        const me = be.authAs(req, res, req.params.me);
        if (!me) return;
        const list = (me.blocked || []).slice().reverse().map(be.user).filter(u => u).map(u => be.render(u, false));
        page(res, 'blackList', list, req.params.offset);
    });

    be.route('GET', '/ajax-auth/addToFriends/:me/:other', (req, res) => {
        const me = be.authAs(req, res, req.params.me);
        if (!me) return;
        const other = be.user(req.params.other);
        if (!other || other === me) return be.fail(res, 404, 'USER_NOT_FOUND');
        if (be.blockedEither(me, other)) return be.fail(res, 403, 'BLOCKED');
        const f = be.friendship(me._id, other._id);
        if (!f) db.friendships[be.newId()] = { from: me._id, to: other._id, accepted: false, time: Date.now() };
        else if (!f.accepted && f.to === me._id) { f.accepted = true; f.time = Date.now(); }
        be.save();
        be.json(res, 200, { success: true, friendship_status: be.friendshipStatus(me._id, other._id) });
    });

    be.route('GET', '/ajax-auth/removeToFriends/:me/:other', (req, res) => {
        const me = be.authAs(req, res, req.params.me);
        if (!me) return;
        for (const [id, f] of Object.entries(db.friendships)) {
            if ((f.from === me._id && f.to === req.params.other) || (f.to === me._id && f.from === req.params.other)) delete db.friendships[id];
        }
        be.save();
        be.json(res, 200, { success: 'OK', message: 'friendship removed' });
    });

    be.route('POST', '/users-auth/:me/blocked/:other', (req, res) => {
        const me = be.authAs(req, res, req.params.me);
        if (!me) return;
        const other = be.user(req.params.other);
        if (!other || other === me) return be.fail(res, 404, 'USER_NOT_FOUND');
        me.blocked = (me.blocked || []).filter(x => x !== other._id).concat(other._id);
        const f = be.friendship(me._id, other._id);
        if (f) delete db.friendships[Object.keys(db.friendships).find(k => db.friendships[k] === f)];
        be.save();
        be.json(res, 200, { success: true });
    });

    be.route('DELETE', '/users-auth/:me/blocked/:other', (req, res) => {
        const me = be.authAs(req, res, req.params.me);
        if (!me) return;
        if (!(me.blocked || []).includes(req.params.other)) return be.fail(res, 404, 'NOT_BLOCKED');
        me.blocked = me.blocked.filter(x => x !== req.params.other);
        be.save();
        be.json(res, 200, { success: true });
    });

    be.route('POST', '/users-auth/:me/report/:other/:reason', (req, res) => {
        const me = be.authAs(req, res, req.params.me);
        if (!me) return;
        const other = be.user(req.params.other);
        if (!other || other === me) return be.fail(res, 404, 'USER_NOT_FOUND');
        other.reports = other.reports || {};
        other.reports[me._id] = { reason: req.params.reason, time: Date.now() };
        if (Object.keys(other.reports).length >= REPORTS_TO_LOCK) {
            other.lockCount = (other.lockCount || 0) + 1;
            other.lockedUntil = other.lockCount >= 5 ? FOREVER : Date.now() + other.lockCount * LOCK_MINUTES * 60000;
            other.reports = {};
            ctx.log('backend roulette lock', other._id, 'count', other.lockCount);
        }
        be.save();
        be.json(res, 200, { success: true });
    });

    function moderator(req, res) {
        const me = be.authAs(req, res, s(req.body.sender_id));
        if (me && !me.sexy) { be.fail(res, 403, 'NOT_A_MODERATOR'); return null; }
        return me;
    }

    // reason "0": nudity, a timed ban; "1": a minor, for good. The user's device is banned with them.
    be.route('POST', '/users-auth/ban', (req, res) => {
        if (!moderator(req, res)) return;
        const u = be.user(s(req.body.receiver_id));
        if (!u) return be.fail(res, 404, 'USER_NOT_FOUND');
        const permanent = s(req.body.reason) === '1';
        u.bannedUntil = permanent ? FOREVER : Date.now() + BAN_HOURS * 3600000;
        if (u.device) db.deviceBans[u.device] = { permanent, until: u.bannedUntil, user: u._id };
        for (const t of Object.keys(db.sessions)) if (db.sessions[t] === u._id) delete db.sessions[t];
        be.push(u, permanent ? { notification_category: 'DEVICE_BANNED_PERMANENT', Type: 1, receiver_id: u._id }
            : { notification_category: 'DEVICE_BANNED_TEMP', Type: 2, banRemainingTime: u.bannedUntil - Date.now(), receiver_id: u._id });
        be.save();
        ctx.log('backend ban', u._id, permanent ? 'for good' : BAN_HOURS + 'h');
        be.json(res, 200, { success: true, user: be.render(u, false) });
    });

    be.route('POST', '/users-auth/banAvatar', (req, res) => {
        if (!moderator(req, res)) return;
        const u = be.user(s(req.body.receiver_id));
        if (!u) return be.fail(res, 404, 'USER_NOT_FOUND');
        delete db.avatars[u._id];
        Object.assign(u, { photo: '', isAvatar: false, avatarBans: (u.avatarBans || 0) + 1 });
        be.save();
        be.json(res, 200, { userBanned: be.render(u, false), reason: s(req.body.reason) });
    });

    // notification_category CALL_SEND rings the receiver; CALL_END (to receiver_id or receiver_qb_id) ends it
    be.route('POST', '/auth/directCall', (req, res) => {
        const b = req.body;
        const me = be.auth(req, res);
        if (!me) return;
        const other = s(b.receiver_id) ? be.user(s(b.receiver_id)) : be.byQb(s(b.receiver_qb_id));
        if (!other) return be.fail(res, 404, 'USER_NOT_FOUND');
        const category = s(b.notification_category);
        if (category === 'CALL_END') {
            be.push(other, { notification_category: 'CALL_END', sender_id: me._id, receiver_id: other._id });
            return be.json(res, 200, { success: true, receiver_id: other._id });
        }
        if (category !== 'CALL_SEND') return be.fail(res, 422, 'UNKNOWN_CATEGORY');
        if (be.blockedEither(me, other)) return be.fail(res, 403, 'BLOCKED');
        if (!other.id_quickblox || !other.id_push) return be.fail(res, 404, 'RECEIVER_PUSH_ID_NOT_FOUND');
        be.push(other, {
            notification_category: 'CALL_SEND', sender_id: me._id, sender_qb_id: s(b.sender_qb_id) || me.id_quickblox,
            sender_name: s(b.sender_name) || me.name, sender_avatar_url: s(b.sender_avatar_url) || me.photo,
            sender_country: me.location || '', receiver_id: other._id,
        });
        be.json(res, 200, { success: true, receiver_id: other._id, receiver_qb_id: other.id_quickblox });
    });

    be.route('POST', '/auth/directMessage', (req, res) => {
        const b = req.body;
        const me = be.authAs(req, res, s(b.sender_id));
        if (!me) return;
        const other = be.user(s(b.receiver_id));
        const text = s(b.message_body);
        if (!other) return be.fail(res, 404, 'USER_NOT_FOUND');
        if (!text) return be.fail(res, 422, 'EMPTY_MESSAGE');
        if (be.blockedEither(me, other)) return be.fail(res, 403, 'BLOCKED');
        if (!other.id_push) return be.fail(res, 404, 'RECEIVER_PUSH_ID_NOT_FOUND');
        const time = String(Date.now());
        be.push(other, {
            notification_category: 'MESSAGE_SENT', sender_id: me._id, senderID: me._id, receiver_id: other._id,
            message_body: text, sender_name: me.name, sender_avatar_url: me.photo, message_time: time,
        });
        be.json(res, 200, { success: true, message_time: time });
    });
};
