// Stand-in for the map service's gateway (socket.io namespace /server) and its dashboard's
// release endpoint: checks the plug-in's signed handshake, logs and checks every envelope as
// one JSON line on stdout, decodes chunk snapshots, answers the anonymity query, sends what is
// typed on stdin, and serves the newest signed update jar.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const readline = require('readline');
const { Server } = require('socket.io');

const args = process.argv.slice(2);
function opt(name) {
  const i = args.indexOf('--' + name);
  return i >= 0 ? args[i + 1] : undefined;
}
const port = Number(opt('port') ?? process.env.PORT ?? 0) || 0;
const secretsFile = opt('secrets');
const releasesDir = opt('releases');
const releaseKey = crypto.createPrivateKey(
  fs.readFileSync(opt('release-key') ?? path.join(__dirname, 'release-key.pem')));

// Binary values (Buffers) print as {bytes: length}; the holder still has the raw Buffer.
function out(obj) {
  process.stdout.write(JSON.stringify(obj, function (k, v) {
    return Buffer.isBuffer(this[k]) ? { bytes: this[k].length } : v;
  }) + '\n');
}

// --- handshake ----------------------------------------------------------------------------

const sha256Prefix = (s) => crypto.createHash('sha256').update(s, 'utf8').digest('hex').slice(0, 16);

function secrets() {
  const list = (process.env.GATEWAY_SECRETS || '').split(',');
  if (secretsFile) {
    try { list.push(...fs.readFileSync(secretsFile, 'utf8').split('\n')); } catch (e) { /* none yet */ }
  }
  const byKeyId = new Map();
  for (const s of list.map((l) => l.trim()).filter(Boolean)) byKeyId.set(sha256Prefix(s), s);
  return byKeyId;
}

const MAX_SKEW = 5 * 60 * 1000;
const nonces = new Map(); // nonce -> time seen; older than the skew window can't come back

function checkAuth(auth) {
  if (String(auth.protocolVersion) !== '1') return 'bad_protocol';
  const secret = secrets().get(String(auth.serverId));
  if (secret === undefined) return 'unknown_key';
  const ts = Number(auth.timestamp), now = Date.now();
  if (!/^\d+$/.test(String(auth.timestamp)) || Math.abs(now - ts) > MAX_SKEW) return 'stale_timestamp';
  const expected = crypto.createHmac('sha256', secret)
    .update(`${auth.serverId}.${auth.timestamp}.${auth.nonce}`, 'utf8').digest();
  const given = Buffer.from(String(auth.signature || ''), 'utf8');
  const hex = Buffer.from(expected.toString('hex'), 'utf8');
  if (given.length !== hex.length || !crypto.timingSafeEqual(given, hex)) return 'bad_signature';
  for (const [n, t] of nonces) if (now - t > 2 * MAX_SKEW) nonces.delete(n);
  if (nonces.has(String(auth.nonce))) return 'replayed_nonce';
  nonces.set(String(auth.nonce), now);
  return null;
}

// --- snapshots ----------------------------------------------------------------------------

function count(indices, palette, what) {
  const counts = {};
  for (const i of indices) {
    if (!Number.isInteger(i) || i < 0 || i >= palette.length) throw new Error(`${what} index ${i} outside palette`);
    counts[palette[i]] = (counts[palette[i]] || 0) + 1;
  }
  return counts;
}

function decodeSnapshot(p) {
  const sections = p.sections || [], palette = p.palette || [], data = p.data;
  if (!Buffer.isBuffer(data)) throw new Error('data is not binary');
  if (data.length !== sections.length * 8192) {
    throw new Error(`data length ${data.length}, expected ${sections.length * 8192}`);
  }
  const blocks = [];
  for (let o = 0; o < data.length; o += 2) blocks.push(data.readUInt16BE(o));
  const biomes = p.biomes || [];
  if (biomes.length !== sections.length * 64) {
    throw new Error(`biomes length ${biomes.length}, expected ${sections.length * 64}`);
  }
  return { blocks: count(blocks, palette, 'block'), biomes: count(biomes, p.biomePalette || [], 'biome') };
}

// --- socket.io ----------------------------------------------------------------------------

const anonymous = new Map(); // player uuid -> global anonymity

function checkEnvelope(socket, event, body) {
  const wrong = [];
  if (body === null || typeof body !== 'object') return ['body is not an object'];
  if (body.protocolVersion !== 1) wrong.push(`protocolVersion ${JSON.stringify(body.protocolVersion)}`);
  if (body.serverId !== socket.data.serverId) wrong.push(`serverId ${JSON.stringify(body.serverId)}`);
  if (body.type !== event) wrong.push(`type ${JSON.stringify(body.type)}`);
  if (typeof body.timestamp !== 'number') wrong.push('timestamp not a number');
  if (body.sequence !== socket.data.sequence) {
    wrong.push(`sequence ${JSON.stringify(body.sequence)}, expected ${socket.data.sequence}`);
  }
  return wrong;
}

function onEvent(socket, event, body, ack) {
  const payload = body && typeof body === 'object' ? body.payload : undefined;
  const line = { event, sequence: body?.sequence, payload };
  let snapshotError = null;
  if (event === 'world:chunk:snapshot') {
    try { line.decoded = decodeSnapshot(payload || {}); } catch (e) { snapshotError = e.message; }
  }
  out(line);
  const wrong = checkEnvelope(socket, event, body);
  if (wrong.length) out({ error: 'envelope', event, reason: wrong.join('; ') });
  socket.data.sequence = body && Number.isInteger(body.sequence) ? body.sequence + 1 : socket.data.sequence + 1;
  if (snapshotError) out({ error: 'snapshot', reason: snapshotError });

  const uuid = payload && payload.uuid;
  if (event === 'player:anonymous') {
    anonymous.set(uuid, true);
    if (ack) ack({ ok: true });
  } else if (event === 'player:anonymous:query') {
    if (ack) ack({ ok: true, global: anonymous.get(uuid) === true });
  }
}

const httpServer = http.createServer(dashboard);
const io = new Server(httpServer, { maxHttpBufferSize: 16 * 1024 * 1024 });
const servers = io.of('/server');

servers.use((socket, next) => {
  const auth = socket.handshake.auth || {};
  const reason = checkAuth(auth);
  if (reason) {
    out({ refused: String(auth.serverId ?? ''), reason });
    return next(new Error(reason));
  }
  socket.data.serverId = String(auth.serverId);
  socket.data.sequence = 0;
  next();
});

servers.on('connection', (socket) => {
  out({ connected: socket.data.serverId });
  socket.onAny((event, ...rest) => {
    const ack = typeof rest[rest.length - 1] === 'function' ? rest.pop() : null;
    onEvent(socket, event, rest[0], ack);
  });
  socket.on('disconnect', (reason) => out({ disconnected: socket.data.serverId, reason }));
});

// --- console ------------------------------------------------------------------------------

const HELP = [
  'request <world> <cx>,<cz> [<cx>,<cz> ...]',
  'resync',
  'language <code>',
  'viewers <world>[,<world>...] [<world>:<cx>:<cz>:<radius> ...]   (viewers - : no worlds)',
  'drop',
  'help',
];

function send(event, payload) {
  servers.emit(event, payload);
  out({ sent: event, payload });
}

function command(line) {
  const [cmd, ...words] = line.trim().split(/\s+/);
  const isInt = (s) => /^-?\d+$/.test(s);
  if (cmd === '') return;
  if (cmd === 'request' && words.length >= 2) {
    const chunks = words.slice(1).map((w) => w.split(','));
    if (chunks.every((c) => c.length === 2 && c.every(isInt))) {
      return send('world:chunk:request', { world: words[0], chunks: chunks.map((c) => c.map(Number)) });
    }
  } else if (cmd === 'resync' && words.length === 0) {
    return send('server:resync', {});
  } else if (cmd === 'language' && words.length === 1) {
    return send('server:settings', { language: words[0] });
  } else if (cmd === 'viewers' && words.length >= 1) {
    const worlds = words[0] === '-' ? [] : words[0].split(',').filter(Boolean);
    const areas = words.slice(1).map((w) => w.split(':'));
    if (areas.every((a) => a.length === 4 && a.slice(1).every(isInt))) {
      const payload = { worlds };
      if (areas.length) payload.areas = areas.map(([w, x, z, r]) => [w, Number(x), Number(z), Number(r)]);
      return send('server:viewers', payload);
    }
  } else if (cmd === 'drop' && words.length === 0) {
    const n = servers.sockets.size;
    servers.disconnectSockets(true);
    return out({ dropped: n });
  } else if (cmd === 'help') {
    return out({ help: HELP });
  }
  out({ error: 'console', reason: 'unknown command' });
}

// End of stdin only stops reading; the gateway keeps running.
readline.createInterface({ input: process.stdin }).on('line', command);

// --- dashboard ----------------------------------------------------------------------------

const JAR = /^VoxelMap-(\d+(?:\.\d+)*)\.jar$/;

function newerThan(a, b) {
  const x = a.split('.').map(Number), y = b.split('.').map(Number);
  for (let i = 0; i < Math.max(x.length, y.length); i++) {
    if ((x[i] || 0) !== (y[i] || 0)) return (x[i] || 0) > (y[i] || 0);
  }
  return false;
}

function jars() {
  if (!releasesDir) return [];
  try {
    return fs.readdirSync(releasesDir).filter((f) => JAR.test(f)
      && fs.statSync(path.join(releasesDir, f)).isFile());
  } catch (e) {
    return [];
  }
}

function dashboard(req, res) {
  const url = req.url.split('?')[0];
  const reply = (status, type, body) => {
    res.writeHead(status, { 'Content-Type': type, 'Content-Length': body.length });
    res.end(body);
    out({ http: `${req.method} ${url}`, status });
  };
  const json = (status, obj) => reply(status, 'application/json', Buffer.from(JSON.stringify(obj)));
  if (req.method !== 'GET') return json(404, { error: 'not_found' });

  if (url === '/api/releases/latest') {
    let best = null;
    for (const f of jars()) if (!best || newerThan(f.match(JAR)[1], best.match(JAR)[1])) best = f;
    if (!best) return json(404, { error: 'no_release' });
    const bytes = fs.readFileSync(path.join(releasesDir, best));
    return json(200, {
      version: best.match(JAR)[1],
      url: '/releases/' + best,
      signature: crypto.sign(null, bytes, releaseKey).toString('base64'),
    });
  }
  const name = url.startsWith('/releases/') ? url.slice('/releases/'.length) : null;
  if (name && jars().includes(name)) {
    return reply(200, 'application/java-archive', fs.readFileSync(path.join(releasesDir, name)));
  }
  json(404, { error: 'not_found' });
}

httpServer.listen(port, '127.0.0.1', () => out({ listening: httpServer.address().port }));
