// A backup plugin that keeps its files in its own settings store (xime.config, a file on this device): the
// list of names under "files", each file as base64 under "file:<name>". Restoring a backup also restores this
// store, so the list goes back to what it was when that backup was made.
const B64 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';
const base64 = (b) => {
  const out = [];
  for (let i = 0; i < b.length; i += 3) {
    const n = (b[i] << 16) | ((b[i + 1] ?? 0) << 8) | (b[i + 2] ?? 0);
    out.push(B64[(n >> 18) & 63], B64[(n >> 12) & 63], i + 1 < b.length ? B64[(n >> 6) & 63] : '=', i + 2 < b.length ? B64[n & 63] : '=');
  }
  return out.join('');
};
const names = () => JSON.parse(xime.config.get('files') ?? '[]');
const keep = (list) => xime.config.set('files', JSON.stringify(list));

globalThis.plugin = {
  backup: {
    upload({ name }) {
      xime.config.set('file:' + name, base64(xime.bytes.pendingArg(0)));
      keep([...names().filter((n) => n !== name), name]);
      return { ok: true };
    },
    list: () => names().map((name) => ({ name })),
    download: ({ name }) => xime.config.get('file:' + name),
    delete({ name }) {
      if (!names().includes(name)) return false;
      xime.config.remove('file:' + name);
      keep(names().filter((n) => n !== name));
      return true;
    },
  },
};
