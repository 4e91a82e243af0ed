#!/usr/bin/env python3
"""Does for this Maven build what Gradle's Android plugin would: unpacks the AARs that Maven copied
to target/aar-files/{main,test}, puts their classes on the class paths (target/classes,
target/test-classes), links src/main/res with the AARs' res/ into the resource APK that
Robolectric reads, with the test AARs' activities merged into the app's manifest, and writes R.java
for every library package. Usage: android_resources.py FRAMEWORK_JAR (the framework
resources to link against)."""
import glob, os, re, shutil, subprocess, sys, zipfile

framework = sys.argv[1]
target = 'target'
res_dirs, packages, test_activities = [], [], []
for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
    for aar in sorted(glob.glob(f'{target}/aar-files/{scope}/*.aar')):
        out = f'{target}/aar/{os.path.basename(aar)[:-4]}'
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [f'{out}/classes.jar'] + glob.glob(f'{out}/libs/*.jar'):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(f'{target}/{classes}', [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
        manifest = open(f'{out}/AndroidManifest.xml', encoding='utf-8').read()
        if scope == 'test':
            test_activities += re.findall(r'<activity\b[^>]*/>|<activity\b.*?</activity>', manifest, re.S)
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(f'{out}/res'):
            res_dirs.append(f'{out}/res')
            # aapt v1 knows ids only in their long form.
            for values in glob.glob(f'{out}/res/values*/*.xml'):
                text = open(values, encoding='utf-8').read()
                fixed = re.sub(r'<id name=', '<item type="id" name=', text)
                if fixed != text:
                    open(values, 'w', encoding='utf-8').write(fixed)

os.makedirs(f'{target}/robolectric', exist_ok=True)
app_manifest = open('src/main/AndroidManifest.xml', encoding='utf-8').read()
merged = app_manifest.replace('</application>', '\n'.join(test_activities) + '\n    </application>')
open(f'{target}/robolectric/AndroidManifest.xml', 'w', encoding='utf-8').write(merged)
r_dir = f'{target}/generated-sources/r'
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
command = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', f'{target}/robolectric/AndroidManifest.xml',
           '-I', framework, '-S', 'src/main/res']
for res in res_dirs:
    command += ['-S', res]
command += ['-F', f'{target}/robolectric/resources.ap_', '-m', '-J', r_dir,
            '--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(command, check=True)
# The app's own R.java is kept in src/main/java, with the same ids (res/values/public.xml).
os.remove(f'{r_dir}/br/com/zalranix/app/R.java')

