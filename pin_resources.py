#!/usr/bin/env python3
"""Build step: pins every resource defined under src/main/res to the id the committed R.java
gives it (res/values/public.xml), and declares the layouts' ids in res/values/ids.xml, since
aapt 1 refuses a public id that only a layout's @+id defines. Run from the project's root."""
import os, re

RES = 'src/main/res'
R_JAVA = 'src/main/java/com/talranix/guojiajia/R.java'
GENERATED = ('public.xml', 'ids.xml')

def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m and kind != 'styleable':
            ids[(kind, m.group(1))] = m.group(2)
    return ids

def defined():
    found, layout_ids = set(), set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split('-')[0]
        path = os.path.join(RES, folder)
        for f in sorted(os.listdir(path)):
            text = open(os.path.join(path, f), encoding='utf-8', errors='ignore').read() \
                if f.endswith('.xml') else ''
            if kind != 'values':
                found.add((kind, f.split('.')[0]))
                layout_ids.update(re.findall(r'@\+id/(\w+)', text))
                continue
            if f in GENERATED:
                continue
            for tag, attrs in re.findall(r'<([\w-]+)((?:\s+[\w:]+="[^"]*")*)\s*/?>', text):
                name = re.search(r'\bname="([^"]+)"', attrs)
                if not name or tag in ('declare-styleable',):
                    continue
                name = name.group(1)
                if tag == 'item':
                    t = re.search(r'\btype="(\w+)"', attrs)
                    if t:
                        found.add((t.group(1), name))
                    continue
                if name.startswith('android:'):
                    continue
                kind2 = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                found.add((kind2, name))
    return found, layout_ids

def write(name, body):
    path = os.path.join(RES, 'values', name)
    text = '<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by pin_resources.py. -->\n<resources>\n' + body + '</resources>\n'
    if os.path.exists(path) and open(path, encoding='utf-8').read() == text:
        return
    tmp = path + '.%d.tmp' % os.getpid()
    with open(tmp, 'w', encoding='utf-8') as out:
        out.write(text)
    os.replace(tmp, path)

ids = r_ids()
found, layout_ids = defined()
declared = sorted(n for n in layout_ids if ('id', n) in ids)
found.update(('id', n) for n in declared)
write('ids.xml', ''.join('    <item type="id" name="%s"/>\n' % n for n in declared))
pins = sorted((ids[(k, n.replace('.', '_'))], k, n) for k, n in found if (k, n.replace('.', '_')) in ids)
write('public.xml', ''.join('    <public type="%s" name="%s" id="%s"/>\n' % (k, n, v) for v, k, n in pins))
