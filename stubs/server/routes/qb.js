// Stands in for QuickBlox's server (the other half of the stand-in in stubs/java/com/quickblox):
// users with passwords and sessions over REST on api.quickblox.com, and the socket.io namespace
// '/qb' of the chat login, which relays the video-call signals (call, accept, connected, reject,
// hangup) to the sockets of the users named in "to", and tells the others in a call "gone" when a
// user's last socket goes away. Users are kept in ctx.db.qb = { <id>: { id, login, password, created_at } }.
'use strict';
const crypto = require('crypto');

module.exports = function (ctx) {
    const tokens = new Map();   // session token -> QB user id, null for a session without a user
    const calls = new Map();    // sessionID -> Set of the QB user ids still in that call
    const users = () => ctx.db.qb || (ctx.db.qb = {});
    const find = (id, login) => users()[id] || Object.values(users()).find(u => u.login === login);
    const shown = u => ({ id: u.id, login: u.login, created_at: u.created_at });

    // The request's session (a new one when its QB-Token is unknown) now holds userId.
    function session(req, userId) {
        let token = req.headers['qb-token'];
        if (!tokens.has(token)) token = crypto.randomBytes(20).toString('hex');
        tokens.set(token, userId);
        return { token, user_id: userId };
    }

    function credentials(req) {
        const user = (req.body && req.body.user) || {};
        return { login: user.login ? String(user.login) : '', password: user.password ? String(user.password) : '' };
    }

    ctx.route('POST', '/session.json', (req, res) => {
        ctx.send(res, 201, { session: session({ headers: {} }, null) });
    });

    ctx.route('POST', '/users.json', (req, res) => {
        const { login, password } = credentials(req);
        if (!login || !password) return ctx.send(res, 422, { errors: ['login and password are required'] });
        if (find(null, login)) return ctx.send(res, 422, { errors: ['login has already been taken'] });
        const id = Object.keys(users()).reduce((max, k) => Math.max(max, Number(k)), 0) + 1;
        const user = users()[id] = { id, login, password, created_at: new Date().toISOString() };
        ctx.save();
        ctx.send(res, 201, { user: shown(user), session: session(req, id) });
    });

    ctx.route('POST', '/login.json', (req, res) => {
        const { login, password } = credentials(req);
        const user = find(null, login);
        if (!user || user.password !== password) return ctx.send(res, 401, { errors: ['Unauthorized'] });
        ctx.send(res, 202, { user: shown(user), session: session(req, user.id) });
    });

    const nsp = ctx.io.of('/qb');
    nsp.use((socket, next) => {
        const q = socket.handshake.query;
        const user = find(q.user_id, q.login);
        if (!user || user.password !== q.password) return next(new Error('Unauthorized'));
        socket.qbId = user.id;
        next();
    });
    nsp.on('connection', socket => {
        const me = socket.qbId;
        socket.join('u' + me);
        socket.emit('logged_in', { user_id: me });
        socket.on('signal', msg => {
            if (!msg || !Array.isArray(msg.to)) return;
            msg.from = me;
            const call = calls.get(msg.sessionID);
            if (msg.type === 'call') {
                calls.set(msg.sessionID, new Set([me, ...msg.to.map(Number)]));
            } else if (call && (msg.type === 'reject' || msg.type === 'hangup')) {
                call.delete(me);
                if (call.size < 2) calls.delete(msg.sessionID);
            }
            msg.to.forEach(id => nsp.to('u' + id).emit('signal', msg));
        });
        socket.on('disconnect', () => {
            if (nsp.adapter.rooms['u' + me]) return;   // the user is still connected elsewhere
            for (const [sessionID, call] of calls) {
                if (!call.delete(me)) continue;
                call.forEach(id => nsp.to('u' + id).emit('signal', { type: 'gone', sessionID, from: me, to: [id] }));
                if (call.size < 2) calls.delete(sessionID);
            }
        });
    });
};
