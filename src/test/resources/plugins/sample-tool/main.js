// A tool plugin for the keyboard's tool panel. "upper" upper-cases the input, "generate" puts the
// prefix setting before it, "fetch" shows the body at the url setting, "stream" shows an SSE stream
// from it as it arrives. It counts quick-send items from the host's events into its candidates.
const state = { input: '', items: [], loading: false, quickSend: 0, clicked: null };
const show = (text) => { state.items = [{ id: 'r', text }]; };

globalThis.plugin = {
  onLoad() { xime.log('sample tool loaded'); },
  onEvent({ name, data }) { if (name === 'quick_send_changed') state.quickSend = data.count; },
  settings: {
    schema: () => [
      { type: 'text', key: 'prefix', label: 'Prefix', defaultValue: '>' },
      { type: 'select', key: 'mode', label: 'Mode', options: ['plain', 'fancy'] },
      { type: 'button', key: 'reset', label: 'Reset prefix' },
    ],
    action: ({ action }) => { if (action === 'reset') xime.config.remove('prefix'); },
  },
  tool: {
    onPanelInput({ key, value }) { if (key === '') state.input = value; },
    async onPanelAction({ actionId }) {
      if (actionId === 'upper') show(state.input.toUpperCase());
      if (actionId === 'generate') show((xime.config.get('prefix') ?? '>') + state.input);
      if (actionId === 'fetch') show((await xime.http.request({ url: xime.config.get('url'), timeoutMs: 5000 })).body);
      if (actionId === 'stream') {
        state.loading = true;
        show('');
        xime.http.sse({ url: xime.config.get('url') }, {
          onData: (t) => show(state.items[0].text + t),
          onDone: () => { state.loading = false; },
          onError: (m) => { state.loading = false; xime.logError(m); },
        });
      }
    },
    getPanelState: ({ contextText }) => ({
      ui: [
        { type: 'text', key: '', placeholder: 'Text' },
        { type: 'button', key: 'upper', label: 'ABC' },
        { type: 'button', key: 'generate', label: 'Go' },
      ],
      items: state.items,
      inputText: state.input || contextText,
      loading: state.loading,
    }),
    onPanelItemClick({ itemId }) { state.clicked = itemId; },
  },
  transformCandidates: ({ candidates }) =>
    candidates.map((c, i) => ({ engineIndex: i, text: c.text + state.quickSend, comment: c.comment })).reverse(),
};
