// Uploads: `POST upload.php` as multipart/form-data with a part `type` (attachment, file, audio or
// statusicon) and a part `file`. The bytes are kept in store.media, so https://app.example/<path>
// serves them; the answer carries that url and the attachment_type the chat sends back (a voice
// message, type audio, stays audio whatever its part is labelled).
const store = require('../store');

const LIMITS = { attachment: 25, file: 25, audio: 5, statusicon: 10 }; // MB

// The parts of a multipart body: [{ name, filename, type, data }].
function parseMultipart(raw, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
  if (!m) return [];
  const boundary = Buffer.from(`--${m[1] || m[2]}`);
  const parts = [];
  let start = raw.indexOf(boundary);
  while (start >= 0) {
    const headStart = start + boundary.length + 2; // past the boundary and its CRLF
    const next = raw.indexOf(boundary, headStart);
    if (next < 0) break;
    const headEnd = raw.indexOf('\r\n\r\n', headStart);
    if (headEnd < 0 || headEnd > next) break;
    const head = raw.slice(headStart, headEnd).toString('utf8');
    const disposition = /content-disposition:[^\r\n]*/i.exec(head);
    const name = disposition && /name="([^"]*)"/i.exec(disposition[0]);
    const filename = disposition && /filename="([^"]*)"/i.exec(disposition[0]);
    const type = /content-type:\s*([^\r\n]+)/i.exec(head);
    parts.push({
      name: name ? name[1] : '',
      filename: filename ? filename[1] : null,
      type: type ? type[1].trim() : 'text/plain',
      data: raw.slice(headEnd + 4, next - 2), // without the CRLF before the next boundary
    });
    start = next;
  }
  return parts;
}

function attachmentType(mime) {
  for (const kind of ['image', 'video', 'audio']) if (mime.startsWith(`${kind}/`)) return kind;
  return 'file';
}

module.exports = (app) => {
  app.route('POST', 'upload.php', (req) => {
    app.requireUser(req);
    const parts = parseMultipart(req.raw, req.headers['content-type']);
    const kindPart = parts.find((p) => p.name === 'type');
    const kind = kindPart ? kindPart.data.toString('utf8').trim() : 'attachment';
    const file = parts.find((p) => p.name === 'file' && p.filename != null);
    if (!(kind in LIMITS)) app.fail(400, 'Geçersiz yükleme türü.');
    if (!file || !file.data.length) app.fail(400, 'Dosya gerekli.');
    if (file.data.length > LIMITS[kind] * 1024 * 1024) app.fail(413, `Dosya boyutu en fazla ${LIMITS[kind]} MB olabilir.`);
    const safeName = file.filename.replace(/[^A-Za-z0-9._-]/g, '_') || 'dosya';
    const path = `/uploads/${store.nextId("upload")}/${safeName}`;
    store.media.set(path, { type: file.type, data: file.data });
    return { url: `https://app.example${path}`, attachment_type: kind === 'audio' ? 'audio' : attachmentType(file.type), file_name: file.filename };
  });
};

module.exports.parseMultipart = parseMultipart; // also read by routes/server_settings.js
