// Backend replacement: server and device status, the country look-ups (stand-ins for geoplugin and the
// Google geocode API, answered from backend_core's country table), access-auth (register and log in by
// Facebook / Google id, Account Kit phone or e-mail, e-mail + password), push / QuickBlox ids,
// password recovery, account verification, log-out and profile removal.
//   STATUS_SYSTEM (on), MIN_VERSION (0), SWIPES (5): the status reply
//   GEO_COUNTRY (US): the country geoplugin answers for this machine's address
//   START_CREDITS (100): credits of a new user;  MODERATORS: e-mails / provider ids / phones of moderators
'use strict';

module.exports = function (ctx) {
    const be = require('./backend_core')(ctx);
    const db = ctx.db;
    const s = be.str;
    const env = process.env;
    const ALL_CONTINENTS = 'Africa,America,Asia,Europe,Oceania';
    db.mails = db.mails || [];

    ctx.route('GET', '/settings/status/android/system', (req, res) => be.json(res, 200, {
        success: true, message: 'status', statusSystem: env.STATUS_SYSTEM || 'on',
        minVersion: Number(env.MIN_VERSION || 0), swipes: Number(env.SWIPES || 5),
    }));

    function deviceBan(device) {
        const ban = device && db.deviceBans[device];
        if (!ban) return null;
        if (ban.permanent) return { status: 'DEVICE_BANNED_PERMANENT', remaining: 0 };
        return ban.until > Date.now() ? { status: 'DEVICE_BANNED_TEMP', remaining: ban.until - Date.now() } : null;
    }

    be.route('POST', '/checkDeviceStatus', (req, res) => {
        const ban = deviceBan(s(req.body.device_id));
        be.json(res, 200, { success: true, device_status: ban ? ban.status : 'DEVICE_NOT_BANNED', banRemainingTime: ban ? ban.remaining : 0 });
    });

    // geoplugin: the country of the caller's address; this machine's address is given one by GEO_COUNTRY
    ctx.route('GET', '/json.gp', (req, res) => {
        const c = be.country(env.GEO_COUNTRY || 'US');
        be.json(res, 200, {
            geoplugin_request: req.socket.remoteAddress, geoplugin_status: c ? 200 : 404,
            geoplugin_countryName: c ? c.name : null, geoplugin_countryCode: c ? c.code : null,
            geoplugin_continentName: c ? c.continent : null,
            geoplugin_latitude: c ? String(c.lat) : null, geoplugin_longitude: c ? String(c.lon) : null,
        });
    });

    // geocode: "address=lat,lng" finds the country around that point; a country name finds that country
    ctx.route('GET', '/maps/api/geocode/json', (req, res) => {
        const address = s(req.query.address || req.query.latlng);
        const m = /^(-?[\d.]+)\s*,\s*(-?[\d.]+)$/.exec(address);
        const c = m ? be.nearestCountry(+m[1], +m[2]) : be.country(address);
        if (!c) return be.json(res, 200, { status: 'ZERO_RESULTS', results: [] });
        be.json(res, 200, {
            status: 'OK', results: [{
                address_components: [{ long_name: c.name, short_name: c.code, types: ['country', 'political'] }],
                formatted_address: c.name, types: m ? ['plus_code'] : ['country', 'political'],
                geometry: { location: m ? { lat: +m[1], lng: +m[2] } : { lat: c.lat, lng: c.lon } },
            }],
        });
    });

    function birthdate(v) {
        let m = /^(\d{4})-(\d{1,2})-(\d{1,2})$/.exec(s(v));
        if (m) return m[1] + '-' + m[2].padStart(2, '0') + '-' + m[3].padStart(2, '0');
        m = /^(\d{1,2})\/(\d{1,2})\/(\d{4})$/.exec(s(v)); // Facebook: MM/dd/yyyy
        return m ? m[3] + '-' + m[1].padStart(2, '0') + '-' + m[2].padStart(2, '0') : '';
    }
    const gender = v => ['male', 'female'].includes(s(v).toLowerCase()) ? s(v).toLowerCase() : '';
    const find = f => Object.values(db.users).find(f) || null;
    const byEmail = e => e ? find(u => u.email === e) : null;
    const byPhone = p => p ? find(u => u.phone === p) : null;

    function newUser(b) {
        const u = {
            _id: be.newId(), name: s(b.name), email: '', phone: '', password: '', provider_id: '',
            photo: s(b.photo), isAvatar: false, description: '', gender: gender(b.gender), birthdate: birthdate(b.birthdate),
            weight: s(b.weight), height: s(b.height), location: '', continent: '', geo: null,
            id_quickblox: '', id_push: '', device: '', vip: false, adsFree: false, sexy: false,
            desiredRegions: ALL_CONTINENTS, desiredCountry: '', desiredGender: 'both',
            credits: Number(env.START_CREDITS || 100), blocked: [], created: Date.now(),
        };
        db.users[u._id] = u;
        return u;
    }

    async function accessAuth(req, res) {
        const b = req.body;
        const device = s(b.device_id);
        const ban = deviceBan(device);
        if (ban) return be.fail(res, 403, ban.status);
        let u, isNew = false;
        const providerId = s(b.provider_id);
        if (providerId) {
            // Facebook / Google: the token, when sent, must be the account of that id
            const token = s(b.fb_access_token || b.access_token);
            const account = token && ctx.signinAccount ? await ctx.signinAccount(token) : null;
            if (account && account.id && String(account.id) !== providerId) return be.fail(res, 409, 'INVALID_PROVIDER_ID');
            u = find(x => x.provider_id === providerId);
            if (!u) {
                u = newUser(b);
                u.provider_id = providerId;
                const email = s(b.email).toLowerCase();
                if (email.includes('@') && !byEmail(email)) u.email = email;
                isNew = true;
            } else if (s(b.photo) && !u.isAvatar) {
                u.photo = s(b.photo);
            }
        } else if (s(b.login) === 'true') {
            const phone = s(b.phone);
            u = phone ? byPhone(phone) : byEmail(s(b.email).toLowerCase());
            if (!u) return be.fail(res, 404, 'EMAIL_NOT_REGISTERED');
            if (!u.password) return be.json(res, 200, { success: false, login_fail: 'NOT_CLASSIC' });
            if (u.password !== be.hash(s(b.password))) return be.fail(res, 401, 'INVALID_PASSWORD');
        } else {
            // sign-up (SignUpFirstFragment): e-mail, or the Account Kit phone in its place, and a password
            let email = s(b.email).toLowerCase(), phone = s(b.phone);
            if (email && !email.includes('@')) { phone = phone || email; email = ''; }
            const ak = !email && s(b.AK) === 'true' && ctx.signinAccountOf && ctx.signinAccountOf(s(b.password));
            if (ak && ak.email) email = ak.email.toLowerCase();
            if (!s(b.name) || !s(b.password) || (!email && !phone)) return be.json(res, 200, { registerFail: 'MISSING_FIELDS' });
            if (byEmail(email) || byPhone(phone)) return be.json(res, 200, { registerFail: 'ALREADY_REGISTERED' });
            u = newUser(b);
            Object.assign(u, { email, phone, password: be.hash(s(b.password)) });
            isNew = true;
            if (email) {
                u.verifyToken = be.token();
                const link = 'https://api.lollipop.example/lollipop/users/verify?_id=' + u._id + '&token=' + u.verifyToken;
                db.mails.push({ to: email, text: link });
                ctx.log('backend verification mail to ' + email + ': ' + link);
            }
        }
        if (be.banned(u)) return be.fail(res, 403, 'USER_BANNED');
        if ((env.MODERATORS || '').split(',').some(x => x && [u.email, u.provider_id, u.phone].includes(x.trim()))) u.sexy = true;
        const country = be.country(b.nameCountry);
        if (country) Object.assign(u, { location: country.name, continent: country.continent });
        else if (s(b.nameCountry)) u.location = s(b.nameCountry);
        // A log-in from another device closes the session on the device that has the push id
        if (device && u.device && u.device !== device && u.id_push) {
            be.push(u, { notification_category: 'LOGOUT_BY_PUSH', receiver_id: u._id });
            u.id_push = '';
        }
        if (device) u.device = device;
        for (const t of Object.keys(db.sessions)) if (db.sessions[t] === u._id) delete db.sessions[t];
        const token = be.token();
        db.sessions[token] = u._id;
        u.lastLogin = Date.now();
        be.save();
        ctx.log('backend access-auth', isNew ? 'new user' : 'log-in', u._id, u.name);
        const user = Object.assign(be.render(u, true), { new_user: isNew });
        be.json(res, 200, { success: true, session_token: token, user, credits: u.credits || 0, new_user: isNew });
    }
    be.route('POST', '/access-auth', accessAuth);

    be.route('POST', '/ajax/recoverPassword', (req, res) => {
        const u = byEmail(s(req.body.email).toLowerCase());
        if (!u) return be.json(res, 200, { success: 'fail' });
        if (!u.password) return be.json(res, 200, { success: 'not_classic' });
        u.resetToken = be.token();
        be.save();
        ctx.log('backend password recovery mail to ' + u.email + ' (reset token ' + u.resetToken + ')');
        be.json(res, 200, { success: 'true' });
    });

    ctx.route('POST', '/lollipop/users/verifyFromDevice', (req, res) => {
        const u = be.user(s(req.body._id));
        if (u && u.verified) return be.fail(res, 404, 'ALREADY_VERIFIED');
        if (!u || !u.verifyToken || u.verifyToken !== s(req.body.token)) return be.fail(res, 400, 'INVALID_TOKEN');
        u.verified = true;
        delete u.verifyToken;
        be.save();
        be.json(res, 200, { success: 'ok' });
    });

    // stand-in for the users' mail boxes: the mails the backend sent to an address
    ctx.route('GET', '/mailbox/:address', (req, res) => be.json(res, 200, db.mails.filter(m => m.to === req.params.address.toLowerCase())));

    be.route('POST', '/users-auth/updatePushOrQbId', (req, res) => {
        const b = req.body;
        const u = be.authAs(req, res, s(b.user_id));
        if (!u) return;
        if (s(b.user_qb_id)) u.id_quickblox = s(b.user_qb_id);
        if (s(b.user_push_id)) {
            // a push id is one device's: it leaves the user who had it before on that device
            for (const o of Object.values(db.users)) if (o.id_push === s(b.user_push_id)) o.id_push = '';
            u.id_push = s(b.user_push_id);
        }
        be.save();
        be.json(res, 200, { success: true, user: be.render(u, true) });
    });

    be.route('POST', '/users-auth/logOutUser', (req, res) => {
        const u = be.authAs(req, res, s(req.body.user_id));
        if (!u) return;
        for (const t of Object.keys(db.sessions)) if (db.sessions[t] === u._id) delete db.sessions[t];
        u.id_push = '';
        be.save();
        be.json(res, 200, { success: true });
    });

    be.route('POST', '/users-auth/removeProfile', (req, res) => {
        const b = req.body;
        const u = be.authAs(req, res, s(b._id));
        if (!u) return;
        if (!be.confirms(u, b)) return be.fail(res, 403, 'INVALID_CREDENTIALS');
        be.removeUser(u);
        be.save();
        ctx.log('backend removed user', u._id);
        be.json(res, 200, { success: true, message: 'user removed' });
    });
};
