#!/usr/bin/env python3
"""Android part of the Maven build, run by exec-maven-plugin in generate-sources.

Inputs : target/aar/{main,test}/*.aar  (copied by maven-dependency-plugin)
         src/main/AndroidManifest.xml, src/main/res, the hand-written R.java (if any)
Outputs: AAR classes unpacked into target/classes (main) / target/test-classes (test)
         target/generated-sources/aapt/**/R.java   R classes of every library package
         target/android/resources.ap_             linked resources (aapt1, Debian)
         target/test-classes/com/android/tools/test_config.properties  (read by Robolectric)
Only the Python standard library, aapt and framework-res.apk are used.
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(BASE, 'target')
AAR_DIR = os.path.join(TARGET, 'aar')
WORK = os.path.join(TARGET, 'android')
GEN = os.path.join(TARGET, 'generated-sources', 'aapt')
CLASSES = {'main': os.path.join(TARGET, 'classes'), 'test': os.path.join(TARGET, 'test-classes')}
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src', 'main', 'res')
FRAMEWORK_RES = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
AAPT = os.environ.get('AAPT', 'aapt')


def log(*a):
    print('[android-build]', *a, flush=True)


def die(msg):
    print('[android-build] ERROR:', msg, file=sys.stderr, flush=True)
    sys.exit(1)


# ---------------------------------------------------------------- AAR classes
def unpack_jar_into(jar, dest, services):
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            n = info.filename
            if info.is_dir() or n == 'META-INF/MANIFEST.MF' or n.startswith('META-INF/versions/9/module-info'):
                continue
            if n.startswith('META-INF/services/'):
                services.setdefault(n, []).extend(
                    l.strip() for l in z.read(n).decode().splitlines() if l.strip() and not l.startswith('#'))
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(z.read(n))


# ---------------------------------------------------------------- resources
# aapt1 links against Debian's framework-res.apk (API 29). AAR resources that
# name newer framework attributes are patched here so that aapt1 accepts them.
NEWER_ANDROID_ATTRS = ['lStar']  # android:lStar is API 31


def patch_values_xml(text):
    # aapt2-only shorthand <id name="x"/>  ->  <item type="id" name="x"/>
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    # <declare-styleable> members <attr name="android:lStar"/> -> a library attr
    # named android_lStar: the R field keeps its name (Styleable_android_lStar).
    for a in NEWER_ANDROID_ATTRS:
        text = re.sub(r'<attr(?![^>]*format=)([^>]*?)name="android:%s"' % a,
                      r'<attr format="float"\1name="android_%s"' % a, text)
        text = re.sub(r'<attr([^>]*?)name="android:%s"' % a, r'<attr\1name="android_%s"' % a, text)
        text = re.sub(r'<item name="android:%s">[^<]*</item>' % a, '', text)
    return text


def patch_file_xml(text):
    for a in NEWER_ANDROID_ATTRS:
        text = re.sub(r'\s+android:%s="[^"]*"' % a, '', text)
    return text


def copy_res_tree(src_zip, prefix, dest):
    """Extract prefix (res/) of an AAR into dest, patching XML for aapt1."""
    count = 0
    for info in src_zip.infolist():
        n = info.filename
        if info.is_dir() or not n.startswith(prefix):
            continue
        rel = n[len(prefix):]
        out = os.path.join(dest, rel)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        data = src_zip.read(n)
        if n.endswith('.xml'):
            t = data.decode('utf-8')
            t = patch_values_xml(t) if rel.startswith('values') else patch_file_xml(t)
            data = t.encode('utf-8')
        with open(out, 'wb') as f:
            f.write(data)
        count += 1
    return count


# ---------------------------------------------------------------- hand-written R
def parse_r_java(path):
    """{(type, field): id} from a hand-written R.java."""
    ids = {}
    cur = None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class\s+(\w+)\s*\{', line)
        if m and m.group(1) != 'R':
            cur = m.group(1)
        m = re.search(r'\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if m and cur:
            ids[(cur, m.group(1))] = int(m.group(2), 0)
    return ids


VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'bool': 'bool',
              'integer': 'integer', 'attr': 'attr', 'plurals': 'plurals', 'string-array': 'array',
              'integer-array': 'array', 'array': 'array', 'fraction': 'fraction', 'drawable': 'drawable'}


def app_resources(res_dir):
    """{(type, field): resource name} for the app's own res/."""
    found = {}
    for d in sorted(os.listdir(res_dir)):
        rtype = d.split('-')[0]
        for fn in sorted(os.listdir(os.path.join(res_dir, d))):
            p = os.path.join(res_dir, d, fn)
            if rtype == 'values':
                if fn == 'public.xml':
                    continue
                for el in ET.parse(p).getroot():
                    name = el.get('name')
                    if not name:
                        continue
                    t = el.tag
                    if t == 'item':
                        t = el.get('type')
                    elif t == 'declare-styleable':
                        for at in el.findall('attr'):
                            an = at.get('name')
                            if an and not an.startswith('android:'):
                                found[('attr', an.replace('.', '_'))] = an
                        continue
                    else:
                        t = VALUE_TAGS.get(t, t)
                    found[(t, name.replace('.', '_'))] = name
            else:
                name = fn.split('.')[0]
                found[(rtype, name)] = name
    return found


def write_public_xml(res_copy, hand_ids):
    res = app_resources(res_copy)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- generated from the hand-written R.java -->', '<resources>']
    missing = []
    for (t, field), rid in sorted(hand_ids.items(), key=lambda kv: kv[1]):
        name = res.get((t, field))
        if name is None:
            missing.append(f'{t}.{field}')
            continue
        lines.append(f'    <public type="{t}" name="{name}" id="0x{rid:08x}" />')
    lines.append('</resources>')
    if missing:
        die('R.java names resources that res/ does not have: ' + ', '.join(missing))
    os.makedirs(os.path.join(res_copy, 'values'), exist_ok=True)
    with open(os.path.join(res_copy, 'values', 'public.xml'), 'w') as f:
        f.write('\n'.join(lines) + '\n')
    extra = sorted(set(res) - set(hand_ids))
    if extra:
        log('resources without an id in the hand-written R.java (aapt picks one):',
            ', '.join(f'{t}.{n}' for t, n in extra))


# ---------------------------------------------------------------- main
def main():
    if not os.path.exists(FRAMEWORK_RES):
        die(f'{FRAMEWORK_RES} missing: apt-get install aapt android-framework-res')
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(WORK)
    os.makedirs(GEN)

    # aapt1 needs package= in the manifest (AGP-era manifests may leave it to the build file)
    manifest = MANIFEST
    root = ET.parse(MANIFEST).getroot()
    app_pkg = root.get('package') or (sys.argv[1] if len(sys.argv) > 1 else None)
    if not app_pkg:
        die('the manifest has no package=; pass the app package as the first argument')
    if not root.get('package'):
        text = open(MANIFEST, encoding='utf-8').read()
        text = re.sub(r'<manifest\b', f'<manifest package="{app_pkg}"', text, count=1)
        manifest = os.path.join(WORK, 'AndroidManifest.xml')
        open(manifest, 'w', encoding='utf-8').write(text)

    # the hand-written R.java of the app package, wherever it sits under src/main
    hand_r = None
    for d, _, files in os.walk(os.path.join(BASE, 'src', 'main')):
        if 'R.java' in files and re.search(r'^\s*package\s+%s\s*;' % re.escape(app_pkg),
                                           open(os.path.join(d, 'R.java'), encoding='utf-8').read(), re.M):
            hand_r = os.path.join(d, 'R.java')

    # 1. AARs: classes -> target/(test-)classes, res -> target/android/res/<aar>
    res_dirs = []
    packages = []
    for scope in ('main', 'test'):
        d = os.path.join(AAR_DIR, scope)
        if not os.path.isdir(d):
            continue
        services = {}
        os.makedirs(CLASSES[scope], exist_ok=True)
        for fn in sorted(os.listdir(d)):
            if not fn.endswith('.aar'):
                continue
            name = fn[:-4]
            with zipfile.ZipFile(os.path.join(d, fn)) as z:
                names = set(z.namelist())
                if 'classes.jar' in names:
                    unpack_jar_into(z.open('classes.jar'), CLASSES[scope], services)
                for n in sorted(names):
                    if n.startswith('libs/') and n.endswith('.jar'):
                        unpack_jar_into(z.open(n), CLASSES[scope], services)
                pkg = ET.fromstring(z.read('AndroidManifest.xml')).get('package')
                rtxt = z.read('R.txt').decode().strip() if 'R.txt' in names else ''
                res_out = os.path.join(WORK, 'res', name)
                if copy_res_tree(z, 'res/', res_out):
                    res_dirs.append(res_out)
                if rtxt and pkg not in packages:
                    packages.append(pkg)
        for n, lines in services.items():
            out = os.path.join(CLASSES[scope], n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'w') as f:
                f.write('\n'.join(dict.fromkeys(lines)) + '\n')
    log(f'{len(res_dirs)} AAR res folders, R classes for {len(packages)} library packages')

    # 2. the app's res, plus public.xml pinning the hand-written R ids
    app_res = os.path.join(WORK, 'res', '_app')
    shutil.copytree(APP_RES, app_res)
    hand_ids = parse_r_java(hand_r) if hand_r else None
    if hand_ids:
        write_public_xml(app_res, hand_ids)

    # 3. aapt1: link everything into one resource table (the app package)
    ap = os.path.join(WORK, 'resources.ap_')
    cmd = [AAPT, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', FRAMEWORK_RES, '-S', app_res]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['--extra-packages', ':'.join(p for p in packages if p != app_pkg),
            '-J', GEN, '-F', ap]
    with open(os.path.join(WORK, 'aapt-command.txt'), 'w') as f:
        f.write(' '.join(cmd) + '\n')
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.stderr.write(p.stdout + p.stderr)
        die('aapt failed (command in target/android/aapt-command.txt)')
    for l in (p.stdout + p.stderr).splitlines():
        if 'warning' in l.lower() and 'public' not in l.lower():
            log('aapt:', l)

    # 4. the app package's R: keep the hand-written one, check it matches the table
    gen_app_r = os.path.join(GEN, *app_pkg.split('.'), 'R.java')
    if hand_ids:
        gen_ids = parse_r_java(gen_app_r)
        bad = [f'{t}.{n}: R.java 0x{v:08x}, aapt 0x{gen_ids.get((t, n), 0):08x}'
               for (t, n), v in hand_ids.items() if gen_ids.get((t, n)) != v]
        if bad:
            die('hand-written R.java ids differ from the linked resources:\n  ' + '\n  '.join(bad))
        shutil.move(gen_app_r, os.path.join(WORK, 'aapt-app-R.java'))
        log(f'hand-written R.java kept: all {len(hand_ids)} ids match the linked table')

    # 5. BuildConfig of the app package, from the manifest's version
    ns = '{http://schemas.android.com/apk/res/android}'
    bc_dir = os.path.join(GEN, *app_pkg.split('.'))
    os.makedirs(bc_dir, exist_ok=True)
    with open(os.path.join(bc_dir, 'BuildConfig.java'), 'w') as f:
        f.write(f'package {app_pkg};\n\npublic final class BuildConfig {{\n'
                f'    public static final boolean DEBUG = true;\n'
                f'    public static final String APPLICATION_ID = "{app_pkg}";\n'
                f'    public static final int VERSION_CODE = {root.get(ns + "versionCode")};\n'
                f'    public static final String VERSION_NAME = "{root.get(ns + "versionName")}";\n}}\n')

    # 6. tell Robolectric where the manifest and the resource apk are
    cfg_dir = os.path.join(CLASSES['test'], 'com', 'android', 'tools')
    os.makedirs(cfg_dir, exist_ok=True)
    with open(os.path.join(cfg_dir, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\n'
                f'android_resource_apk={ap}\n'
                f'android_custom_package={app_pkg}\n')
    log('resources linked:', os.path.relpath(ap, BASE))


if __name__ == '__main__':
    main()
