#!/usr/bin/env python3
"""Rewrites the <excludes> list of pom.xml (first-commit files not built yet) from the names given,
grouped by the issue list in ../shared/gaps/files-*.txt.  Usage: android/excludes.py FILE..."""
import os, re, sys
names = sorted(set(p.replace('src/main/java/', '') for p in sys.argv[1:]))
groups = {}
gaps = os.path.join(os.path.dirname(__file__), '..', '..', 'shared', 'gaps')
for f in sorted(os.listdir(gaps)):
    if f.startswith('files-'):
        for line in open(os.path.join(gaps, f)):
            groups[line.strip().replace('src/main/java/', '')] = f[6:-4]
out = []
for g in sorted(set(groups.get(n, '?') for n in names)):
    out.append(f'                    <!-- group {g} -->')
    out += [f'                    <exclude>{n}</exclude>' for n in names if groups.get(n, '?') == g]
pom = open('pom.xml').read()
pom = re.sub(r'(<excludes>\n).*?(\s*</excludes>)', lambda m: m.group(1) + '\n'.join(out) + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
