// A clipboard-sync plugin over its own settings store: pushed texts are kept under "sent", and what another
// device would send is read (and emptied) from "inbox"; both are JSON lists of texts.
const list = (key) => JSON.parse(xime.config.get(key) ?? '[]');

globalThis.plugin = {
  clipboardSync: {
    push({ text }) { xime.config.set('sent', JSON.stringify([...list('sent'), text])); },
    pull() {
      const inbox = list('inbox');
      xime.config.remove('inbox');
      return inbox;
    },
  },
};
