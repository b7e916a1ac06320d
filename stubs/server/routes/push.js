// Plays the OneSignal push service for the stand-in com.onesignal.OneSignal: each device connects to the
// socket.io namespace '/push' and registers its player id (answered with its registration id);
// ctx.sendPush(pushId, data) hands the payload object to that player's sockets as 'notification', or keeps it
// until the player connects (dropped once delivered).
'use strict';
const crypto = require('crypto');

module.exports = function (ctx) {
    const nsp = ctx.io.of('/push');
    const queued = {};
    const registrations = {};
    const room = id => 'player:' + id;

    nsp.on('connection', socket => {
        socket.on('register', (msg, ack) => {
            const id = msg && msg.player_id;
            if (!id) return typeof ack === 'function' && ack({ error: 'player_id missing' });
            socket.join(room(id), () => {
                const registrationId = registrations[id] || (registrations[id] = crypto.randomBytes(16).toString('hex'));
                ctx.log('push register', id);
                if (typeof ack === 'function') ack({ registration_id: registrationId });
                const pending = queued[id] || [];
                delete queued[id];
                pending.forEach(data => socket.emit('notification', data));
            });
        });
    });

    // true when delivered now, false when queued
    ctx.sendPush = (pushId, data) => {
        if (!pushId) return false;
        const sockets = nsp.adapter.rooms[room(pushId)];
        if (sockets && sockets.length) {
            nsp.to(room(pushId)).emit('notification', data);
            return true;
        }
        (queued[pushId] || (queued[pushId] = [])).push(data);
        return false;
    };
};
