// An emoji plugin: categories, and a query by category and/or name keyword, at most topK results.
const EMOJI = {
  smileys: [['😀', 'grinning'], ['😂', 'joy'], ['😉', 'wink']],
  animals: [['🐱', 'cat'], ['🐶', 'dog'], ['🐈', 'cat walking']],
};

globalThis.plugin = {
  emoji: {
    listCategories: () => Object.keys(EMOJI),
    query: ({ category, keyword, topK }) => Object.entries(EMOJI)
      .filter(([c]) => !category || c === category)
      .flatMap(([, list]) => list)
      .filter(([, name]) => !keyword || name.includes(keyword))
      .slice(0, topK)
      .map(([text, name]) => ({ id: name, text })),
  },
};
