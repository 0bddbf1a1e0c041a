#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for; run by exec-maven-plugin in generate-sources.

1. Unzips each AAR (listed by dependency:build-classpath) and puts its classes.jar and libs/*.jar into
   target/classes (test-only AARs into target/test-classes).
2. Compiles the resources with Debian's aapt: src/main/res first, then each AAR's res (rewritten for aapt v1),
   against framework-res.apk; the resource table goes to target/resources.ap_.
3. Writes the R of the app package and the extra packages (all symbols of the app's R.txt) and each library's R
   (the symbols of its own R.txt, with the final ids of the app's R.txt) to target/generated-sources/aapt.
4. Writes the config Robolectric reads to find the manifest and the resources.

Usage: android.py TARGET_DIR
"""
import os, re, shutil, subprocess, sys, zipfile

TARGET = os.path.abspath(sys.argv[1])
BASE = os.path.dirname(TARGET)
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src/main/res')
APP_ASSETS = os.path.join(BASE, 'src/main/assets')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
EXTRA_PACKAGES = ['de.gong.base', 'de.evlator.gong.base', 'de.tabjet.base', 'de.evlator.engine.internal']
GEN = os.path.join(TARGET, 'generated-sources/aapt')
MAX_API = 29


def aar_list(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p]


def unpack(aar):
    out = os.path.join(TARGET, 'aars', os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    return out


def unjar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.startswith('META-INF/') and not n.startswith('META-INF/services/'):
                continue
            if not n.endswith('/'):
                z.extract(n, dest)


def api_level(folder):
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


PERCENT_DIMEN = re.compile(r'<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>')


def rewrite_res(src, dest):
    """Copies an AAR's res into dest, in the form that aapt v1 reads."""
    fractions = set()
    for root, _, files in os.walk(src):
        for f in files:
            if f.endswith('.xml') and os.path.basename(root).startswith('values'):
                fractions.update(m.group(1) for m in PERCENT_DIMEN.finditer(open(os.path.join(root, f), encoding='utf-8').read()))
    for folder in os.listdir(src):
        if api_level(folder) > MAX_API:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dest, folder, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            if folder.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr ([^>]*)>', lambda m: '<attr %s>' % re.sub(r'\s*format="[^"]*"', '', m.group(1))
                              if 'name="android:' in m.group(1) else m.group(0), text)
                text = PERCENT_DIMEN.sub(r'<item name="\1" type="fraction">\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            for name in fractions:
                text = text.replace('@dimen/%s<' % name, '@fraction/%s<' % name).replace('@dimen/%s"' % name, '@fraction/%s"' % name)
            open(d, 'w', encoding='utf-8').write(text)


def version_from_build_config():
    text = open(os.path.join(BASE, 'src/main/java/dalvodex/tvdirekt/BuildConfig.java')).read()
    code = re.search(r'VERSION_CODE = (\d+);', text).group(1)
    name = re.search(r'VERSION_NAME = "([^"]+)";', text).group(1)
    return code, name


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { a, b }'."""
    symbols = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, lib_symbols, app_symbols):
    types = {}
    for (rtype, name) in lib_symbols:
        if (rtype, name) in app_symbols:
            types.setdefault(rtype, []).append(name)
    lines = ['package %s;' % package, '', 'public final class R {']
    for rtype in sorted(types):
        lines.append('  public static final class %s {' % rtype)
        for name in sorted(types[rtype]):
            jtype, value = app_symbols[(rtype, name)]
            lines.append('    public static final %s %s = %s;' % (jtype, name, value))
        lines.append('  }')
    lines.append('}')
    folder = os.path.join(GEN, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, 'R.java'), 'w').write('\n'.join(lines) + '\n')


def main():
    main_aars = aar_list('aars-main.txt')
    test_aars = [a for a in aar_list('aars-test.txt') if a not in main_aars]
    classes, test_classes = os.path.join(TARGET, 'classes'), os.path.join(TARGET, 'test-classes')
    libraries = []
    for aar, dest in [(a, classes) for a in main_aars] + [(a, test_classes) for a in test_aars]:
        folder = unpack(aar)
        jars = [os.path.join(folder, 'classes.jar')]
        libs = os.path.join(folder, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                unjar(jar, dest)
        if dest == classes:
            libraries.append(folder)

    res_dirs = [APP_RES]
    rewritten = os.path.join(TARGET, 'aar-res')
    shutil.rmtree(rewritten, ignore_errors=True)
    for folder in libraries:
        res = os.path.join(folder, 'res')
        if os.path.isdir(res) and os.listdir(res):
            dest = os.path.join(rewritten, os.path.basename(folder))
            rewrite_res(res, dest)
            res_dirs.append(dest)

    shutil.rmtree(GEN, ignore_errors=True)
    scratch = os.path.join(TARGET, 'aapt-r')  # Debian's aapt writes every R.java to this folder's root: R comes from R.txt
    os.makedirs(scratch, exist_ok=True)
    code, name = version_from_build_config()
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
           '-J', scratch, '-F', os.path.join(TARGET, 'resources.ap_'), '--output-text-symbols', TARGET,
           '--version-code', code, '--version-name', name]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(APP_ASSETS):
        cmd += ['-A', APP_ASSETS]
    subprocess.run(cmd, check=True)

    app_symbols = read_symbols(os.path.join(TARGET, 'R.txt'))
    for package in ['dalvodex.tvdirekt'] + EXTRA_PACKAGES:
        write_r(package, app_symbols, app_symbols)
    for folder in libraries:
        rtxt = os.path.join(folder, 'R.txt')
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(folder, 'AndroidManifest.xml')).read()).group(1)
        write_r(package, read_symbols(rtxt), app_symbols)

    config = os.path.join(test_classes, 'com/android/tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_custom_package=dalvodex.tvdirekt\n')


if __name__ == '__main__':
    main()
