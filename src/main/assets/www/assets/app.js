// The wireless import page: lists the app's files (/api/files), opens, downloads and deletes them,
// and uploads files as imports (/api/upload).
const status = document.getElementById('status');

function item(node) {
  const li = document.createElement('li');
  const q = encodeURIComponent(node.path);
  if (node.isDirectory) {
    li.textContent = node.name + '/';
    const ul = document.createElement('ul');
    node.children.forEach(c => ul.appendChild(item(c)));
    li.appendChild(ul);
  } else {
    li.innerHTML = `<a href="/api/file?path=${q}" target="_blank"></a> (${node.size} B)
      <a href="/api/download?path=${q}">下载</a>`;
    li.firstChild.textContent = node.name;
  }
  const del = document.createElement('button');
  del.textContent = '删除';
  del.onclick = async () => {
    if (!confirm('删除 ' + node.path + '？')) return;
    const r = await fetch('/api/delete', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify({ path: node.path }) });
    status.textContent = (await r.json()).success ? '已删除 ' + node.path : '删除失败';
    load();
  };
  li.appendChild(del);
  return li;
}

async function load() {
  const root = await (await fetch('/api/files')).json();
  const tree = document.getElementById('tree');
  tree.innerHTML = '';
  root.children.forEach(c => tree.appendChild(item(c)));
}

document.getElementById('upload').onsubmit = async e => {
  e.preventDefault();
  const r = await fetch('/api/upload', { method: 'POST', body: new FormData(e.target) });
  status.textContent = (await r.json()).map(x => x.fileName + ': ' + (x.success ? '已导入' : x.error)).join('；');
  load();
};

load();
