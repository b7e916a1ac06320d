// Backend replacement: the user's own profile (location, profile fields, avatar upload and the avatar
// images), roulette settings, the rating text, and the mosaic queries (users by distance and online
// users, with limit / skip and the app's mosaic filter).
'use strict';

// where the users' rating texts are mailed (FEEDBACK_TO)
const FEEDBACK_TO = process.env.FEEDBACK_TO || 'feedback@lollipop.example';

module.exports = function (ctx) {
    const be = require('./backend_core')(ctx);
    const db = ctx.db;
    const s = be.str;

    be.route('PUT', '/users-auth/updateGeospatialLocation', (req, res) => {
        const u = be.authAs(req, res, s(req.body._id));
        if (!u) return;
        const lat = parseFloat(req.body.lat), lon = parseFloat(req.body.lon);
        if (isNaN(lat) || isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) return be.fail(res, 422, 'INVALID_LOCATION');
        u.geo = [lon, lat];
        be.save();
        be.json(res, 200, { success: true });
    });

    be.route('POST', '/ajax-auth/updateProfile', (req, res) => {
        const b = req.body;
        const u = be.authAs(req, res, s(b._id));
        if (!u) return;
        if (b.email !== undefined && s(b.email).toLowerCase() !== u.email) {
            const email = s(b.email).toLowerCase();
            if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) return be.json(res, 200, { success: false, fail: 'INVALID_EMAIL' });
            if (Object.values(db.users).some(o => o !== u && o.email === email)) return be.json(res, 200, { success: false, fail: 'EMAIL_IN_USE' });
            u.email = email;
        }
        for (const k of ['name', 'description', 'weight', 'height']) if (b[k] !== undefined) u[k] = s(b[k]);
        if (b.gender !== undefined && ['male', 'female'].includes(s(b.gender))) u.gender = s(b.gender);
        if (b.birthdate !== undefined && (/^\d{4}-\d{2}-\d{2}$/.test(s(b.birthdate)) || !s(b.birthdate))) u.birthdate = s(b.birthdate);
        if (s(b.newPassword) && u.password) u.password = be.hash(s(b.newPassword));
        be.save();
        be.json(res, 200, { success: true, user: be.render(u, true) });
    });

    // multipart, the JPEG in field "file"
    be.route('POST', '/ajax-auth/uploadAvatar', (req, res) => {
        const u = be.auth(req, res);
        if (!u) return;
        const file = req.body.file;
        const data = file && file.data;
        if (!Buffer.isBuffer(data) || data.length < 4 || data[0] !== 0xFF || data[1] !== 0xD8 || data[2] !== 0xFF) {
            return be.fail(res, 400, 'INVALID_IMAGE');
        }
        db.avatars[u._id] = data.toString('base64');
        u.photo = 'https://api.backend.example/app/images/avatares/' + u._id + '.jpg';
        u.isAvatar = true;
        be.save();
        be.json(res, 200, { success: true, photo: u.photo });
    });

    be.route('GET', '/images/avatares/:file', (req, res) => {
        const id = req.params.file.replace(/\.jpg$/, '');
        const img = db.avatars[id];
        if (!img) return be.fail(res, 404, 'NOT_FOUND');
        ctx.send(res, 200, Buffer.from(img, 'base64'), 'image/jpeg');
    });

    be.route('POST', '/ajax-auth/saveSettings', (req, res) => {
        const b = req.body;
        const u = be.authAs(req, res, s(b._id));
        if (!u) return;
        if (b.desiredCountry !== undefined) {
            const c = be.country(b.desiredCountry);
            u.desiredCountry = c ? c.name : s(b.desiredCountry);
        }
        if (b.desiredRegions !== undefined) {
            const regions = s(b.desiredRegions).split(',').map(x => x.trim()).filter(x => x);
            if (!regions.length) return be.json(res, 200, { success: 'fail', message: 'NO_REGIONS' });
            u.desiredRegions = regions.join(',');
        }
        if (b.gender !== undefined) u.desiredGender = ['male', 'female'].includes(s(b.gender)) ? s(b.gender) : 'both';
        be.save();
        ctx.log('backend roulette settings', u._id, u.desiredGender, u.desiredRegions, u.desiredCountry || '-');
        be.json(res, 200, { success: 'ok', desiredGender: u.desiredGender, desiredRegions: u.desiredRegions, desiredCountry: u.desiredCountry });
    });

    be.route('POST', '/ajax-auth/sendUserCalification', (req, res) => {
        const u = be.auth(req, res);
        if (!u) return;
        const text = s(req.body.email_content);
        if (!text) return be.fail(res, 422, 'EMPTY');
        // the rating text goes to the developers' mail box (mailbox stand-in of backend_auth.js)
        db.mails = db.mails || [];
        db.mails.push({ to: FEEDBACK_TO, from: u._id, text });
        be.save();
        ctx.log('backend feedback from', u._id + ':', text);
        be.json(res, 200, { success: true });
    });

    // The app's mosaic filter: {unknownAge, age: {gte, lt}, unknownHeight, height, unknownWeight, weight, gender?}
    function passesFilter(u, f) {
        if (!f || typeof f !== 'object') return true;
        const range = (value, r, unknownOk) => {
            if (value === null || value === undefined || isNaN(value)) return !!unknownOk;
            if (!r) return true;
            const gte = parseFloat(r.gte), lt = parseFloat(r.lt);
            return (isNaN(gte) || value >= gte) && (isNaN(lt) || value < lt);
        };
        const num = v => (s(v) === '' ? null : parseFloat(v));
        if (['male', 'female'].includes(f.gender) && u.gender !== f.gender) return false;
        return range(be.age(u), f.age, f.unknownAge) && range(num(u.height), f.height, f.unknownHeight) &&
            range(num(u.weight), f.weight, f.unknownWeight);
    }

    function mosaic(req, res, onlineOnly) {
        const b = req.body;
        const me = be.authAs(req, res, s(b._id));
        if (!me) return;
        const limit = Math.max(1, Math.min(100, parseInt(b.limit, 10) || 30));
        const skip = Math.max(0, parseInt(b.skip, 10) || 0);
        let lat = parseFloat(b.lat), lon = parseFloat(b.lon);
        if (isNaN(lat) || isNaN(lon)) { const c = be.coords(me) || [0, 0]; lon = c[0]; lat = c[1]; }
        // the mosaic filter is a subscriber's feature
        const vip = !!(me.vip || me.sexy);
        const filter = vip ? (typeof b.filter === 'string' ? JSON.parse(b.filter || 'null') : b.filter) : null;
        const list = Object.values(db.users)
            .filter(u => u !== me && !be.blockedEither(me, u) && !be.banned(u) && (!onlineOnly || be.isOnline(u._id)) && passesFilter(u, filter))
            .map(u => { const c = be.coords(u); return { u, d: c ? be.distanceKm(lat, lon, c[1], c[0]) : Infinity }; })
            .sort((a, b2) => a.d - b2.d || (b2.u.lastLogin || 0) - (a.u.lastLogin || 0));
        const page = list.slice(skip, skip + limit).map(x => be.render(x.u, false));
        be.json(res, 200, { success: true, message: '', users: page, vip, skip, limit, moreResults: skip + limit < list.length });
    }
    be.route('POST', '/users-auth/getUsersByRegion', (req, res) => mosaic(req, res, false));
    be.route('POST', '/users-auth/getOnlineUsers', (req, res) => mosaic(req, res, true));
};
