#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/android/aars, puts their classes where javac, kotlinc
# and the tests find them (target/classes), and links their res/ with the app's through Debian's aapt.
# The given src/main/java/com/telnefen/vpnpro/R.java stays the app's R: its numbers are pinned in a
# public.xml made here from it. Writes the .ap_ and test_config.properties that Robolectric reads.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
build=${1:-$top/target}
out=$build/android
aars=$out/aars
rm -rf "$out/x" "$out/gen" "$out/res-gen" "$out/src"
# the sources to build: all of src/main/java but what script/not-yet-built.txt lists
(cd "$top/src/main/java" && find . -name '*.kt' -o -name '*.java') | sed 's#^\./##' |
  grep -vxF -f <(grep -v '^#' "$top/script/not-yet-built.txt" | sed 's#^#com/telnefen/vpnpro/#') |
  while read -r f; do mkdir -p "$out/src/$(dirname "$f")"; ln -s "$top/src/main/java/$f" "$out/src/$f"; done
mkdir -p "$out/x" "$out/gen" "$out/res-gen/values" "$build/classes/com/android/tools"
pkgs=() resdirs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  d=$out/x/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -q -o "$j" -x "META-INF/*" -d "$build/classes" || [ $? -eq 11 ]; }
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 wants <item type="id"> where newer tools write <id>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)">[^<]*</id>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# public.xml and ids.xml from the given R.java, for the resources that src/main/res holds
python3 - "$top/src/main/java/com/telnefen/vpnpro/R.java" "$top/src/main/res" "$out/res-gen/values" <<'PY'
import os, re, sys, glob
rjava, res, dst = sys.argv[1:]
text = open(rjava).read()
have = set()
for f in glob.glob(res + '/*/*'):
    kind = os.path.basename(os.path.dirname(f)).split('-')[0]
    if kind != 'values':
        have.add((kind, os.path.splitext(os.path.basename(f))[0].split('.')[0]))
    else:
        for t, n in re.findall(r'<(string|style|color|dimen|array|string-array)\s+name="([^"]+)"', open(f).read()):
            have.add(({'string-array': 'array'}.get(t, t), n.replace('.', '_')))
pub, ids = [], []
for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', text, re.S):
    for name, num in re.findall(r'int (\w+) = (\d+);', body):
        if kind == 'id':
            ids.append('  <item type="id" name="%s"/>' % name)
        elif (kind, name) not in have:
            continue
        real = name.replace('_', '.') if kind == 'style' else name
        pub.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, real, int(num)))
open(dst + '/public.xml', 'w').write('<resources>\n' + '\n'.join(pub) + '\n</resources>\n')
open(dst + '/ids.xml', 'w').write('<resources>\n' + '\n'.join(ids) + '\n</resources>\n')
PY
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$out/res-gen" -S "$top/src/main/res" "${resdirs[@]}" \
  -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/gen" --custom-package com.telnefen.vpnpro --extra-packages "$extra" -F "$out/app.ap_"
rm -f "$out/gen/com/telnefen/vpnpro/R.java"
cat > "$build/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/app.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.telnefen.vpnpro
PROPS
