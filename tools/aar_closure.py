#!/usr/bin/env python3
# Flattened dependency closure (Gradle-like: highest version wins, POM dependencyManagement = constraints).
# Usage: python3 tools/aar_closure.py g:a:v ... (the roots named in pom.xml) -> <dependency> lines to paste between BEGIN/END closure.
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
REPO = os.path.expanduser(os.environ.get('M2_REPO', '~/.m2/repository'))
N = '{http://maven.apache.org/POM/4.0.0}'
def vkey(v): return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r'[.-]', v)]
def path(g, a, v, ext): return f"{REPO}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
def fetch(gavs):
    need = sorted({x for x in gavs if not os.path.exists(path(*x, 'pom'))})
    while need:  # one version per g:a in a pom
        seen = set(); batch = [x for x in need if not (x[:2] in seen or seen.add(x[:2]))]
        need = [x for x in need if x not in batch]; fetch1(batch)
def fetch1(need):
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>'
                   '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>' for g, a, v in need)
    d = tempfile.mkdtemp()
    open(d + '/pom.xml', 'w').write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
        f'<artifactId>x</artifactId><version>1</version><packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
    subprocess.run(['mvn', '-q', '-B', '-f', d + '/pom.xml', 'dependency:resolve'], check=True, stdout=sys.stderr)
poms = {}
def pom(g, a, v):
    if (g, a, v) in poms: return poms[g, a, v]
    r = ET.parse(path(g, a, v, 'pom')).getroot()
    t = lambda e, k: (e.findtext(N + k) or '').strip()
    props = {'project.version': v, 'project.groupId': g, 'pom.version': v}
    par = r.find(N + 'parent')
    if par is not None:
        pg, pa, pv = t(par, 'groupId'), t(par, 'artifactId'), t(par, 'version')
        fetch([(pg, pa, pv)]); props = dict(pom(pg, pa, pv)['props'], **props)
    for p in (r.find(N + 'properties') or []): props[p.tag[len(N):]] = (p.text or '').strip()
    sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
    def deps(e):
        out = []
        for d in (e.findall(N + 'dependencies/' + N + 'dependency') if e is not None else []):
            if t(d, 'scope') in ('test', 'provided', 'system', 'import') or t(d, 'optional') == 'true': continue
            out.append((sub(t(d, 'groupId')), sub(t(d, 'artifactId')), sub(t(d, 'version')).strip('[]')))
        return out
    poms[g, a, v] = res = {'props': props, 'pack': t(r, 'packaging') or 'jar', 'deps': deps(r), 'dm': deps(r.find(N + 'dependencyManagement'))}
    return res
best, order = {}, []
todo = [tuple(x.split(':')) for x in sys.argv[1:]]
roots = {(g, a) for g, a, v in todo}
while True:
    fetch([x for x in todo if x[2]])
    changed = False
    for g, a, v in todo:
        if v and ((g, a) not in best or vkey(v) > vkey(best[g, a])): best[g, a] = v; changed = True
    todo = []
    cons = {}
    for (g, a), v in list(best.items()):
        p = pom(g, a, v)
        todo += [d for d in p['deps'] if d[2]]
        for d in p['dm']:
            if d[2] and ((d[0], d[1]) not in cons or vkey(d[2]) > vkey(cons[d[0], d[1]])): cons[d[0], d[1]] = d[2]
    todo += [(g, a, v) for (g, a), v in cons.items() if (g, a) in best]
    if not changed and all((g, a) in best and vkey(best[g, a]) >= vkey(v) for g, a, v in todo): break
# order: dependents before dependencies (DFS post-order reversed)
seen, post = set(), []
def visit(ga):
    if ga in seen: return
    seen.add(ga)
    for g, a, _ in pom(*ga, best[ga])['deps']:
        if (g, a) in best: visit((g, a))
    post.append(ga)
for ga in sorted(best, key=lambda x: x not in roots): visit(ga)
for g, a in reversed(post):
    v = best[g, a]; pk = pom(g, a, v)['pack']
    if pk == 'pom': continue
    ty = '<type>aar</type>' if pk == 'aar' else ''
    print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{ty}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
