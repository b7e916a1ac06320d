// Backend replacement: one small server on this machine's loopback that does the work of the app's
// backend (REST and socket.io) and of the outside services its stand-ins in stubs/java call.
// Every host of stubs/hosts points here; requests are routed by path, the host is ignored.
// Each file of routes/ adds its routes and socket events: module.exports = function (ctx) { ... }.
//
//   TLS_DIR     folder made by stubs/tls.sh (server.crt, server.key)
//   DATA_FILE   optional JSON file that keeps the data between runs (memory only without it)
//   HTTPS_PORT / HTTP_PORT   443 / 80 unless set; BIND   127.0.0.1 unless set
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const querystring = require('querystring');

const tlsDir = process.env.TLS_DIR || path.join(__dirname, '..', '..', 'target', 'stubs-tls');
const dataFile = process.env.DATA_FILE;
const routes = [];

const ctx = {
    db: dataFile && fs.existsSync(dataFile) ? JSON.parse(fs.readFileSync(dataFile, 'utf8')) : {},
    // pattern: '/app/users-auth/:me/friends/:offset' (":name" takes one path part) or a RegExp
    route(method, pattern, handler) {
        let keys = [];
        let regex = pattern;
        if (typeof pattern === 'string') {
            regex = new RegExp('^' + pattern.replace(/:(\w+)/g, (m, k) => { keys.push(k); return '([^/]+)'; }) + '/?$');
        }
        routes.push({ method, regex, keys, handler });
    },
    send(res, status, body, type) {
        const data = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
        res.writeHead(status, { 'Content-Type': type || 'application/json', 'Content-Length': data.length });
        res.end(data);
    },
    save() {
        if (dataFile) fs.writeFileSync(dataFile, JSON.stringify(ctx.db));
    },
    log(...args) {
        console.log(new Date().toISOString(), ...args);
    },
};

function parseBody(req, raw) {
    const type = req.headers['content-type'] || '';
    if (!raw.length) return {};
    if (type.startsWith('application/json')) {
        try { return JSON.parse(raw.toString('utf8')); } catch (e) { return {}; }
    }
    if (type.startsWith('application/x-www-form-urlencoded')) return querystring.parse(raw.toString('utf8'));
    if (type.startsWith('multipart/form-data')) return parseMultipart(raw, type);
    try { return JSON.parse(raw.toString('utf8')); } catch (e) { return querystring.parse(raw.toString('utf8')); }
}

// Fields of a multipart body; a file part becomes { filename, type, data: Buffer }.
function parseMultipart(raw, type) {
    const boundary = Buffer.from('--' + /boundary=("?)([^";]+)\1/.exec(type)[2]);
    const fields = {};
    let start = raw.indexOf(boundary);
    while (start >= 0) {
        const next = raw.indexOf(boundary, start + boundary.length);
        if (next < 0) break;
        const part = raw.subarray(start + boundary.length + 2, next - 2);
        const split = part.indexOf('\r\n\r\n');
        const head = part.subarray(0, split).toString('utf8');
        const data = part.subarray(split + 4);
        const name = /name="([^"]*)"/.exec(head);
        const filename = /filename="([^"]*)"/.exec(head);
        const ctype = /Content-Type: *([^\r\n]+)/i.exec(head);
        if (name) fields[name[1]] = filename ? { filename: filename[1], type: ctype && ctype[1], data } : data.toString('utf8');
        start = next;
    }
    return fields;
}

function handle(req, res) {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
        const url = new URL(req.url, 'http://' + (req.headers.host || 'localhost'));
        req.query = Object.fromEntries(url.searchParams);
        req.body = parseBody(req, Buffer.concat(chunks));
        ctx.log(req.method, (req.headers.host || '') + url.pathname);
        for (const r of routes) {
            const m = r.method === req.method && r.regex.exec(url.pathname);
            if (!m) continue;
            req.params = {};
            r.keys.forEach((k, i) => { req.params[k] = decodeURIComponent(m[i + 1]); });
            try {
                return r.handler(req, res);
            } catch (e) {
                ctx.log('error', e.stack);
                return ctx.send(res, 500, { success: false, error: String(e) });
            }
        }
        ctx.send(res, 404, { success: false, error: 'not found' });
    });
}

const secure = https.createServer({
    cert: fs.readFileSync(path.join(tlsDir, 'server.crt')),
    key: fs.readFileSync(path.join(tlsDir, 'server.key')),
}, handle);
const plain = http.createServer(handle);
// socket.io 2.x speaks the protocol of the app's socket.io-client 1.0.0 (Engine.IO 3)
ctx.io = require('socket.io')(secure, { serveClient: false });

for (const file of fs.readdirSync(path.join(__dirname, 'routes')).sort()) {
    if (file.endsWith('.js')) require(path.join(__dirname, 'routes', file))(ctx);
}

const bind = process.env.BIND || '127.0.0.1';
secure.listen(Number(process.env.HTTPS_PORT || 443), bind);
plain.listen(Number(process.env.HTTP_PORT || 80), bind, () => ctx.log('backend replacement listening'));
