// Backend replacement, sockets: the online status socket (namespace '/app': "userID" marks the user
// online until the socket closes), the roulette pairing socket ('/': "start_pairing" queues the user
// until a compatible one waits; each then gets "servidorEnviaIDAmiguito" with the other, and a user
// locked out by reports gets "incompatibles"), and the roulette chat ('/': "joinChatRoom",
// "sendMessage" -> "newMessage" to the room's other member).
'use strict';
const crypto = require('crypto');

module.exports = function (ctx) {
    const be = require('./backend_core')(ctx);
    const s = be.str;
    const io = ctx.io;
    const root = io.of('/');
    let waiting = []; // { socket, user id, data of start_pairing }

    io.of('/app').on('connection', socket => {
        const offline = () => {
            const id = socket.userId;
            if (!id) return;
            const n = (ctx.online.get(id) || 1) - 1;
            if (n > 0) ctx.online.set(id, n); else ctx.online.delete(id);
            socket.userId = null;
            ctx.log('backend offline', id);
        };
        socket.on('userID', d => {
            const id = s(d && typeof d === 'object' ? d._id : d);
            if (!be.user(id) || socket.userId === id) return;
            offline();
            socket.userId = id;
            ctx.online.set(id, (ctx.online.get(id) || 0) + 1);
            ctx.log('backend online', id);
        });
        socket.on('disconnect', offline);
    });

    // a's roulette filters (saveSettings) let b through
    function accepts(a, b) {
        if (['male', 'female'].includes(a.desiredGender) && b.gender !== a.desiredGender) return false;
        if (a.desiredCountry) return b.location === a.desiredCountry;
        const regions = s(a.desiredRegions).split(',').filter(x => x);
        return !regions.length || !b.continent || regions.includes(b.continent);
    }

    // what RouletteOpponent reads: the opponent `other` as `to` sees them
    function opponent(to, other, otherData, room, first, chat) {
        return {
            _id: other._id, qb_id: s(otherData.idQB) || other.id_quickblox || '', name: other.name || '',
            photo: other.photo || '', email: '', enabledChat: chat, is_first_in_room: first,
            friendship_status: be.friendshipStatus(to._id, other._id), uuid: room, location: other.location || '',
            vip: !!other.vip, gender: other.gender || '', continent: other.continent || '',
        };
    }

    const dropWaiting = socket => { waiting = waiting.filter(w => w.socket !== socket); };

    function startPairing(socket, d) {
        const u = be.byQb(s(d.idQB));
        if (!u) return ctx.log('backend pairing: no user with QuickBlox id', s(d.idQB));
        if (u.lockedUntil && u.lockedUntil > Date.now()) {
            // told once per socket; the app shows the countdown and keeps waiting
            if (!socket.lockTold) socket.emit('incompatibles', { countLocked: u.lockCount || 0, remainderTime: u.lockedUntil - Date.now() });
            socket.lockTold = true;
            return;
        }
        waiting = waiting.filter(w => w.socket !== socket && w.userId !== u._id && w.socket.connected);
        const match = waiting.find(w => {
            const o = be.user(w.userId);
            return o && !be.banned(o) && !be.blockedEither(u, o) && accepts(u, o) && accepts(o, u);
        });
        if (!match) {
            waiting.push({ socket, userId: u._id, data: d });
            return ctx.log('backend pairing: waiting', u._id);
        }
        dropWaiting(match.socket);
        const o = be.user(match.userId);
        const room = crypto.randomUUID();
        const chat = d.enabledChat !== false && match.data.enabledChat !== false;
        // the one who waited calls
        match.socket.emit('servidorEnviaIDAmiguito', opponent(o, u, d, room, true, chat));
        socket.emit('servidorEnviaIDAmiguito', opponent(u, o, match.data, room, false, chat));
        ctx.log('backend pairing: matched', o._id, u._id, 'room', room);
    }

    root.on('connection', socket => {
        socket.on('start_pairing', d => startPairing(socket, d || {}));
        // the app also emits "disconnect" itself before closing the socket
        socket.on('disconnect', () => dropWaiting(socket));
        socket.on('joinChatRoom', d => {
            const room = s(d && d.idChatRoom);
            if (!room) return;
            if (socket.chatRoom && socket.chatRoom !== room) socket.leave(socket.chatRoom);
            socket.join(room);
            socket.chatRoom = room;
            // the name this member knows the room's other member by
            socket.chatNick = s(d.nickname);
        });
        socket.on('sendMessage', m => {
            const body = s(m && typeof m === 'object' ? m.body : m);
            const members = socket.chatRoom && root.adapter.rooms[socket.chatRoom];
            if (!body || !members) return;
            for (const id of Object.keys(members.sockets)) {
                const other = root.connected[id];
                if (other && other !== socket) other.emit('newMessage', { body, nickname: other.chatNick || '', idChatRoom: socket.chatRoom });
            }
        });
    });
};
