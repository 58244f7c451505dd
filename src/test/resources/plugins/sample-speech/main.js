// A speech plugin: it measures the loudness (dBFS) of each 20 ms of the 16-bit audio it is given, and when the
// voice input ends its server (the url setting) turns those levels into the text.
const FRAME = 320;
const s = { levels: [], sum: 0, n: 0 };
const reset = () => { s.levels = []; s.sum = 0; s.n = 0; };

globalThis.plugin = {
  settings: {
    schema: () => [{ type: 'text', key: 'url', label: 'Server', required: true }],
    isConfigured: () => !!xime.config.get('url'),
  },
  asr: {
    start: reset,
    processAudio({ index }) {
      const b = xime.bytes.pendingArg(index);
      for (let i = 0; i + 1 < b.length; i += 2) {
        const v = ((b[i] | (b[i + 1] << 8)) << 16) >> 16;
        s.sum += v * v;
        if (++s.n === FRAME) {
          s.levels.push(Math.max(-100, 10 * Math.log10(s.sum / FRAME / 32768 / 32768)).toFixed(1));
          s.sum = 0;
          s.n = 0;
        }
      }
    },
    async stop() {
      const r = await xime.http.request({ url: `${xime.config.get('url')}/recognize?levels=${s.levels.join(',')}`, timeoutMs: 10000 });
      reset();
      return r.status === 200 ? r.body : null;
    },
    cancel: reset,
  },
};
