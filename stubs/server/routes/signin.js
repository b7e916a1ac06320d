// Plays the sign-in services for the stand-ins in stubs/java: Facebook (login, Graph "me", profile picture,
// feed post for a share), Account Kit (phone / e-mail login, account) and Google (sign-in, token exchange,
// People "me"). A stand-in registers the account of its machine's signin.account file at POST /signin/:provider
// and gets a token (Google: a one-time server auth code); the later calls are answered from that token's account.
// ctx.signinAccount(token) gives the backend the account behind a Facebook / Account Kit / Google token, or null.
'use strict';
const crypto = require('crypto');
const zlib = require('zlib');

const FIELDS = ['id', 'name', 'first_name', 'last_name', 'email', 'gender', 'birthday', 'phone', 'picture'];

module.exports = function (ctx) {
    const data = () => ctx.db.signin || (ctx.db.signin = { accounts: {}, tokens: {}, codes: {}, posts: 0 });
    const newToken = prefix => prefix + crypto.randomBytes(24).toString('hex');

    function issue(provider, id, extra) {
        const token = newToken(provider === 'google' ? 'ya29.' : 'EAA');
        data().tokens[token] = Object.assign({ id, provider }, extra);
        return token;
    }

    function tokenOf(req) {
        const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
        return (auth && auth[1]) || req.query.access_token || (req.body && req.body.access_token);
    }

    // { account fields, provider, login_type (Account Kit) } or null
    ctx.signinAccount = token => {
        const t = token && data().tokens[token];
        const account = t && data().accounts[t.id];
        return account ? Object.assign({ provider: t.provider, login_type: t.login_type }, account) : null;
    };

    // the account an Account Kit id stands for: the backend's sign-up by Account Kit sends that id, not the e-mail
    ctx.signinAccountOf = id => data().accounts[id] || null;

    function accountFor(req, provider) {
        const account = ctx.signinAccount(tokenOf(req));
        return account && account.provider === provider ? account : null;
    }

    // birthday MM/dd/yyyy -> { year, month, day }
    function birthDate(birthday) {
        const m = /^(\d{1,2})\/(\d{1,2})\/(\d{4})$/.exec(birthday || '');
        return m && { year: +m[3], month: +m[1], day: +m[2] };
    }

    ctx.route('POST', '/signin/:provider', (req, res) => {
        const provider = req.params.provider;
        const body = req.body || {};
        const id = String(body.id || '').trim();
        if (!['facebook', 'accountkit', 'google'].includes(provider)) return ctx.send(res, 404, { error: 'unknown provider' });
        if (!id) return ctx.send(res, 400, { error: 'the account has no id' });
        const account = {};
        for (const k of FIELDS) if (body[k] != null && String(body[k]) !== '') account[k] = String(body[k]);
        if (!account.picture) account.picture = 'https://graph.facebook.com/signin/picture/' + encodeURIComponent(id);
        data().accounts[id] = account;
        let answer;
        if (provider === 'facebook') {
            answer = { access_token: issue('facebook', id), user_id: id, expires_in: 5183944 };
        } else if (provider === 'accountkit') {
            const type = body.login_type === 'EMAIL' ? 'EMAIL' : 'PHONE';
            if (!account[type === 'EMAIL' ? 'email' : 'phone']) return ctx.send(res, 400, { error: 'the account has no ' + type.toLowerCase() });
            answer = { access_token: issue('accountkit', id, { login_type: type }), account_id: id };
        } else {
            const code = '4/' + crypto.randomBytes(16).toString('hex');
            data().codes[code] = { id, scope: String(body.scopes || '') };
            answer = { id, code, picture: account.picture };
        }
        ctx.log('signin', provider, id, account.name || '');
        ctx.save();
        ctx.send(res, 200, answer);
    });

    // www.facebook.com's home page, which the app's start-up check loads to tell it is online
    ctx.route('GET', '/', (req, res) => ctx.send(res, 200, '<html><body>facebook</body></html>', 'text/html'));

    // Facebook Graph: the fields asked for, from the token's account
    ctx.route('GET', /^(?:\/v[\d.]+)?\/me\/?$/, (req, res) => {
        const account = accountFor(req, 'facebook');
        if (!account) return ctx.send(res, 400, { error: { message: 'Invalid OAuth access token.', type: 'OAuthException', code: 190 } });
        const me = {};
        for (const field of String(req.query.fields || 'id,name').split(',').map(f => f.trim())) {
            if (field === 'picture') me.picture = { data: { url: account.picture } };
            else if (FIELDS.includes(field) && account[field] != null) me[field] = account[field];
        }
        ctx.send(res, 200, me);
    });

    // Facebook share: a post of the link on the token's account feed
    ctx.route('POST', /^(?:\/v[\d.]+)?\/me\/feed\/?$/, (req, res) => {
        const account = accountFor(req, 'facebook');
        if (!account) return ctx.send(res, 400, { error: { message: 'Invalid OAuth access token.', type: 'OAuthException', code: 190 } });
        const id = account.id + '_' + (++data().posts);
        ctx.log('facebook post', id, (req.body && req.body.link) || '');
        ctx.save();
        ctx.send(res, 200, { id });
    });

    // Facebook profile picture: the account's picture, or a plain generated one
    ctx.route('GET', /^(?:\/v[\d.]+)?\/([^/]+)\/picture\/?$/, (req, res) => {
        const id = decodeURIComponent(/([^/]+)\/picture\/?$/.exec(req.url.split('?')[0])[1]);
        const account = data().accounts[id];
        const picturePath = account && account.picture && account.picture.replace(/^https?:\/\/[^/]+/, '').split('?')[0];
        if (picturePath && !/^(?:\/v[\d.]+)?\/[^/]+\/picture\/?$/.test(picturePath)) {
            res.writeHead(302, { Location: account.picture, 'Content-Length': 0 });
            return res.end();
        }
        ctx.send(res, 200, png(id), 'image/png');
    });

    ctx.route('GET', '/signin/picture/:id', (req, res) => ctx.send(res, 200, png(req.params.id), 'image/png'));

    // Account Kit: the signed-in account, with the phone or e-mail it signed in with
    ctx.route('GET', '/accountkit/v1.3/me', (req, res) => {
        const account = accountFor(req, 'accountkit');
        if (!account) return ctx.send(res, 400, { error: { message: 'Invalid access token', type: 'OAuthException', code: 190 } });
        const me = { id: account.id };
        if (account.login_type === 'EMAIL') me.email = { address: account.email };
        else me.phone = { number: account.phone };
        ctx.send(res, 200, me);
    });

    // Google: server auth code -> access token (one use per code)
    ctx.route('POST', '/oauth2/v4/token', (req, res) => {
        const body = req.body || {};
        const code = data().codes[body.code];
        if (body.grant_type !== 'authorization_code' || !code) {
            return ctx.send(res, 400, { error: 'invalid_grant', error_description: 'Bad Request' });
        }
        delete data().codes[body.code];
        const token = issue('google', code.id);
        ctx.save();
        ctx.send(res, 200, { access_token: token, expires_in: 3599, scope: code.scope.trim(), token_type: 'Bearer' });
    });

    // Google People: the person fields asked for, from the token's account
    ctx.route('GET', '/v1/people/me', (req, res) => {
        const account = accountFor(req, 'google');
        if (!account) return ctx.send(res, 401, { error: { code: 401, message: 'Request had invalid authentication credentials.', status: 'UNAUTHENTICATED' } });
        if (!req.query.personFields) return ctx.send(res, 400, { error: { code: 400, message: 'personFields mask is required.', status: 'INVALID_ARGUMENT' } });
        const person = { resourceName: 'people/' + account.id };
        for (const field of req.query.personFields.split(',').map(f => f.trim())) {
            if (field === 'genders' && account.gender) person.genders = [{ value: account.gender, formattedValue: account.gender }];
            if (field === 'photos') person.photos = [{ url: account.picture }];
            if (field === 'birthdays' && birthDate(account.birthday)) person.birthdays = [{ date: birthDate(account.birthday) }];
            if (field === 'names') person.names = [{ displayName: account.name, givenName: account.first_name, familyName: account.last_name }];
            if (field === 'emailAddresses' && account.email) person.emailAddresses = [{ value: account.email }];
            if (field === 'phoneNumbers' && account.phone) person.phoneNumbers = [{ value: account.phone }];
        }
        ctx.send(res, 200, person);
    });
};

// A 96x96 PNG of one colour taken from the id
function png(seed) {
    const h = crypto.createHash('md5').update(String(seed)).digest();
    const size = 96;
    const row = Buffer.alloc(1 + size * 3);
    for (let x = 0; x < size; x++) for (let c = 0; c < 3; c++) row[1 + x * 3 + c] = 60 + h[c] % 160;
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(size, 0);
    ihdr.writeUInt32BE(size, 4);
    ihdr[8] = 8; // bit depth
    ihdr[9] = 2; // RGB
    return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(new Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

function chunk(type, body) {
    const typed = Buffer.concat([Buffer.from(type), body]);
    const out = Buffer.alloc(typed.length + 8);
    out.writeUInt32BE(body.length, 0);
    typed.copy(out, 4);
    out.writeUInt32BE(crc32(typed), typed.length + 4);
    return out;
}

function crc32(buf) {
    let crc = 0xffffffff;
    for (const b of buf) {
        let c = (crc ^ b) & 0xff;
        for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
        crc = (crc >>> 8) ^ c;
    }
    return (crc ^ 0xffffffff) >>> 0;
}
