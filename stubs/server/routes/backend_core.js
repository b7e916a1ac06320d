// Backend replacement, shared part: the app's users (ctx.db.users, 24-hex ids like Mongo's), sessions,
// how a user is shown to the app, the token check, and the small country table that stands in for the
// geocoding services. The other backend_*.js files get these helpers with require('./backend_core')(ctx).
'use strict';
const crypto = require('crypto');

// code,name,continent,lat,lon (continents as the app's roulette filters name them)
const COUNTRIES = ('US,United States,America,39.8,-98.6;CA,Canada,America,56.1,-106.3;MX,Mexico,America,23.6,-102.6;' +
    'GT,Guatemala,America,15.8,-90.2;HN,Honduras,America,15.2,-86.2;SV,El Salvador,America,13.8,-88.9;' +
    'NI,Nicaragua,America,12.9,-85.2;CR,Costa Rica,America,9.7,-83.8;PA,Panama,America,8.5,-80.8;' +
    'CU,Cuba,America,21.5,-77.8;DO,Dominican Republic,America,18.7,-70.2;PR,Puerto Rico,America,18.2,-66.6;' +
    'CO,Colombia,America,4.6,-74.3;VE,Venezuela,America,6.4,-66.6;EC,Ecuador,America,-1.8,-78.2;' +
    'PE,Peru,America,-9.2,-75.0;BO,Bolivia,America,-16.3,-63.6;BR,Brazil,America,-14.2,-51.9;' +
    'PY,Paraguay,America,-23.4,-58.4;UY,Uruguay,America,-32.5,-55.8;AR,Argentina,America,-38.4,-63.6;' +
    'CL,Chile,America,-35.7,-71.5;ES,Spain,Europe,40.4,-3.7;PT,Portugal,Europe,39.4,-8.2;' +
    'FR,France,Europe,46.2,2.2;GB,United Kingdom,Europe,55.4,-3.4;IE,Ireland,Europe,53.4,-8.2;' +
    'DE,Germany,Europe,51.2,10.5;IT,Italy,Europe,41.9,12.6;NL,Netherlands,Europe,52.1,5.3;' +
    'BE,Belgium,Europe,50.5,4.5;CH,Switzerland,Europe,46.8,8.2;AT,Austria,Europe,47.5,14.6;' +
    'PL,Poland,Europe,51.9,19.1;CZ,Czechia,Europe,49.8,15.5;HU,Hungary,Europe,47.2,19.5;' +
    'RO,Romania,Europe,45.9,25.0;GR,Greece,Europe,39.1,21.8;SE,Sweden,Europe,60.1,18.6;' +
    'NO,Norway,Europe,60.5,8.5;DK,Denmark,Europe,56.3,9.5;FI,Finland,Europe,61.9,25.7;' +
    'UA,Ukraine,Europe,48.4,31.2;RU,Russia,Europe,61.5,105.3;TR,Turkey,Asia,39.0,35.2;' +
    'MA,Morocco,Africa,31.8,-7.1;DZ,Algeria,Africa,28.0,1.7;TN,Tunisia,Africa,33.9,9.5;' +
    'EG,Egypt,Africa,26.8,30.8;NG,Nigeria,Africa,9.1,8.7;GH,Ghana,Africa,7.9,-1.0;' +
    'SN,Senegal,Africa,14.5,-14.5;KE,Kenya,Africa,-0.02,37.9;ET,Ethiopia,Africa,9.1,40.5;' +
    'ZA,South Africa,Africa,-30.6,22.9;SA,Saudi Arabia,Asia,23.9,45.1;AE,United Arab Emirates,Asia,23.4,53.8;' +
    'IL,Israel,Asia,31.0,34.9;IR,Iran,Asia,32.4,53.7;IN,India,Asia,20.6,79.0;PK,Pakistan,Asia,30.4,69.3;' +
    'CN,China,Asia,35.9,104.2;JP,Japan,Asia,36.2,138.3;KR,South Korea,Asia,35.9,127.8;' +
    'TH,Thailand,Asia,15.9,101.0;VN,Vietnam,Asia,14.1,108.3;MY,Malaysia,Asia,4.2,102.0;' +
    'SG,Singapore,Asia,1.35,103.8;ID,Indonesia,Asia,-0.8,113.9;PH,Philippines,Asia,12.9,121.8;' +
    'AU,Australia,Oceania,-25.3,133.8;NZ,New Zealand,Oceania,-40.9,174.9')
    .split(';').map(s => { const p = s.split(','); return { code: p[0], name: p[1], continent: p[2], lat: +p[3], lon: +p[4] }; });

module.exports = function (ctx) {
    if (ctx.be) return ctx.be;
    const db = ctx.db;
    for (const k of ['users', 'sessions', 'friendships', 'deviceBans', 'avatars', 'purchases']) db[k] = db[k] || {};
    // userId -> number of status sockets ('/app') the user has open
    ctx.online = ctx.online || new Map();

    const be = {
        COUNTRIES,
        save: () => ctx.save(),
        newId: () => Math.floor(Date.now() / 1000).toString(16).padStart(8, '0') + crypto.randomBytes(8).toString('hex'),
        token: () => crypto.randomBytes(24).toString('hex'),
        hash: s => crypto.createHash('sha256').update(String(s)).digest('hex'),
        json(res, status, obj) {
            ctx.send(res, status, obj, 'application/json; charset=utf-8');
        },
        // An error the app reads through VolleyErrorHelper: {error: true, message: CODE}
        fail(res, status, code) {
            be.json(res, status, { success: false, error: true, message: code });
        },
        str: v => (v === undefined || v === null || v === 'null') ? '' : String(v).trim(),
        country(name) {
            const n = be.str(name).toLowerCase();
            return COUNTRIES.find(c => c.name.toLowerCase() === n || c.code.toLowerCase() === n) || null;
        },
        distanceKm(lat1, lon1, lat2, lon2) {
            const r = Math.PI / 180;
            const a = Math.sin((lat2 - lat1) * r / 2) ** 2 +
                Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lon2 - lon1) * r / 2) ** 2;
            return 12742 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        },
        nearestCountry(lat, lon) {
            let best = null, bestD = Infinity;
            for (const c of COUNTRIES) {
                const d = be.distanceKm(lat, lon, c.lat, c.lon);
                if (d < bestD) { best = c; bestD = d; }
            }
            return bestD < 2500 ? best : null;
        },
        user: id => (id && db.users[id]) || null,
        byQb: qb => Object.values(db.users).find(u => qb && u.id_quickblox === String(qb)) || null,
        isOnline: id => (ctx.online.get(id) || 0) > 0,
        // [lon, lat] of the user: the last position sent, else the centre of their country
        coords(u) {
            if (u.geo) return u.geo;
            const c = be.country(u.location);
            return c ? [c.lon, c.lat] : null;
        },
        age(u) {
            const m = /^(\d{4})-(\d{2})-(\d{2})$/.exec(u.birthdate || '');
            if (!m) return null;
            const now = new Date();
            let age = now.getFullYear() - m[1];
            if (now.getMonth() + 1 < +m[2] || (now.getMonth() + 1 === +m[2] && now.getDate() < +m[3])) age--;
            return age;
        },
        blockedEither: (a, b) => (a.blocked || []).includes(b._id) || (b.blocked || []).includes(a._id),
        friendship(a, b) {
            return Object.values(db.friendships).find(f => (f.from === a && f.to === b) || (f.from === b && f.to === a)) || null;
        },
        friendshipStatus(me, other) {
            const f = be.friendship(me, other);
            if (!f) return 'NOT_FRIEND';
            if (f.accepted) return 'IS_FRIEND';
            return f.from === me ? 'REQUEST_SENT' : 'REQUEST_RECEIVED';
        },
        banned: u => !!u.bannedUntil && u.bannedUntil > Date.now(),
        // The user as the app's kotlin User reads it (every field present; private fields only for the user themself)
        render(u, self) {
            const c = be.coords(u) || [0, 0];
            return {
                _id: u._id, id_quickblox: u.id_quickblox || '', provider_id: self ? u.provider_id || '' : '',
                name: u.name || '', email: self ? u.email || '' : '', description: u.description || '',
                photo: u.photo || '', id_push: self ? u.id_push || '' : '',
                status: be.isOnline(u._id) ? 'online' : 'offline', vip: !!u.vip, location: u.location || '',
                continent: u.continent || '', weight: u.weight || '', height: u.height || '',
                birthdate: u.birthdate || '', gender: u.gender || '',
                geospatialLocation: { type: 'Point', coordinates: c }, new_user: false, adsFree: !!u.adsFree,
                sexy: !!u.sexy, desiredRegions: u.desiredRegions || '', desiredLanguages: [],
                desiredCountry: u.desiredCountry || '', desiredGender: u.desiredGender || 'both',
                canEditEmail: self ? !u.provider_id : false, isAvatar: !!u.isAvatar, credits: self ? u.credits || 0 : 0,
            };
        },
        // The user behind the request's session token (Authorization: Bearer <token>); else answers 401
        auth(req, res) {
            const m = /^Bearer (\S+)$/.exec(req.headers.authorization || '');
            const u = m && be.user(db.sessions[m[1]]);
            if (!u) {
                be.fail(res, 401, 'INVALID_SESSION_TOKEN');
                return null;
            }
            return u;
        },
        // auth() plus: the user id the path names must be the caller's
        authAs(req, res, id) {
            const u = be.auth(req, res);
            if (u && id && id !== u._id) {
                be.fail(res, 403, 'FORBIDDEN');
                return null;
            }
            return u;
        },
        push(u, data) {
            if (!u || !u.id_push) return false;
            ctx.log('backend push', data.notification_category, '->', u._id);
            if (ctx.sendPush) ctx.sendPush(u.id_push, data);
            else ctx.log('backend: no push service (routes/push.js) loaded');
            return true;
        },
        // the password (e-mail users) or provider id (Facebook / Google users) the app sends again to confirm
        confirms(u, b) {
            return u.password ? be.hash(be.str(b.password)) === u.password : !be.str(b.provider_id) || be.str(b.provider_id) === u.provider_id;
        },
        // route on every prefix the app's hosts use for one call (/app, /api, /service)
        route(method, path, handler) {
            for (const p of ['app', 'api', 'service']) {
                ctx.route(method, '/' + p + path, (req, res) => {
                    Promise.resolve().then(() => handler(req, res)).catch(e => {
                        ctx.log('backend error', e.stack);
                        be.fail(res, 500, 'SERVER_ERROR');
                    });
                });
            }
        },
        removeUser(u) {
            delete db.users[u._id];
            delete db.avatars[u._id];
            for (const t of Object.keys(db.sessions)) if (db.sessions[t] === u._id) delete db.sessions[t];
            for (const [k, f] of Object.entries(db.friendships)) if (f.from === u._id || f.to === u._id) delete db.friendships[k];
            for (const o of Object.values(db.users)) if (o.blocked) o.blocked = o.blocked.filter(x => x !== u._id);
        },
    };
    ctx.be = be;
    return be;
};
