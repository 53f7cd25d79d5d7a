#!/usr/bin/env python3
"""Run by Maven in generate-sources: fetches build/deps.txt flat, unpacks the classes of its jars
and AARs into target/, links the app's resources with the libraries' strings into
target/res.apk (aapt) and writes each library's R class and Robolectric's test config."""
import glob, io, os, re, subprocess, sys, zipfile

mvn, repo = sys.argv[1:3]
T = os.path.abspath('target')
if os.path.exists(f'{T}/prepared'):
    sys.exit(0)
deps, scope = [], 'compile'
for line in open('build/deps.txt'):
    line = line.strip()
    if line == '[test]':
        scope = 'test'
    elif line and not line.startswith('#'):
        g, a, v, *t = line.split(':')
        deps.append(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                    f'<type>{(t or ["jar"])[0]}</type><scope>{scope}</scope><exclusions><exclusion>'
                    '<groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
os.makedirs(T, exist_ok=True)
open(f'{T}/deps-pom.xml', 'w').write(
    '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId>'
    f'<version>1</version><dependencies>{"".join(deps)}</dependencies></project>')
subprocess.run([mvn, '-q', '-B', '-f', f'{T}/deps-pom.xml', f'-Dmaven.repo.local={repo}',
                'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies',
                f'-DoutputDirectory={T}/deps', '-Dmdep.useSubDirectoryPerScope=true'], check=True, stdin=subprocess.DEVNULL)

strings, libs = {}, {}
for scope, out in (('compile', 'classes'), ('test', 'test-classes')):
    for path in sorted(glob.glob(f'{T}/deps/{scope}/*')):
        z = zipfile.ZipFile(path)
        if path.endswith('.aar'):
            names = z.namelist()
            pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            if 'R.txt' in names:
                libs.setdefault(pkg, {}).update(
                    (tuple(l.split(' ', 3)[1:3]), l.split(' ', 3)) for l in z.read('R.txt').decode().splitlines() if l)
            if 'res/values/values.xml' in names:
                for name, body in re.findall(r'<string name="([^"]+)"[^>]*>(.*?)</string>',
                                             z.read('res/values/values.xml').decode(), re.S):
                    strings[name] = re.sub(r'</?\w+:g\b[^>]*>', '', body)
            if 'classes.jar' not in names:
                continue
            z = zipfile.ZipFile(io.BytesIO(z.read('classes.jar')))
        z.extractall(f'{T}/{out}')

os.makedirs(f'{T}/libres/values', exist_ok=True)
os.makedirs(f'{T}/aapt', exist_ok=True)
open(f'{T}/libres/values/strings.xml', 'w').write('<resources>\n' + ''.join(
    f'<string name="{n}" formatted="false">{b}</string>\n' for n, b in strings.items()) + '</resources>\n')
subprocess.run(['aapt', 'package', '-f', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
                '-S', 'src/main/res', '-S', f'{T}/libres', '-I', '/usr/share/android-framework-res/framework-res.apk',
                '-F', f'{T}/res.apk', '-J', f'{T}/aapt', '--output-text-symbols', T], check=True)
ids = {(t, n): v for t, n, v in re.findall(r'int (\w+) (\w+) (0x\w+)', open(f'{T}/R.txt').read())}
sources = []
for pkg, rows in libs.items():
    types = {}
    for kind, t, name, value in rows.values():
        if kind == 'int':
            value = ids.setdefault((t, name), hex(0x7e000000 + len(ids)))
        types.setdefault(t, []).append(f'public static {kind} {name} = {value};')
    path = f'{T}/rgen/{pkg.replace(".", "/")}/R.java'
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write(f'package {pkg};\npublic final class R {{\n' + ''.join(
        f'public static final class {t} {{\n' + '\n'.join(v) + '\n}\n' for t, v in types.items()) + '}\n')
    sources.append(path)
subprocess.run(['javac', '-nowarn', '-d', f'{T}/classes', *sources], check=True)
os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w').write(
    f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
    f'android_resource_apk={T}/res.apk\nandroid_custom_package=de.zenlavia.pancakebandits.tv\n')
open(f'{T}/prepared', 'w').close()
