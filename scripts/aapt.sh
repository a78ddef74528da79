#!/usr/bin/env bash
# Compiles the app's resources and those of its AARs with Debian's aapt into target/resources.ap_, the resource package
# that Robolectric loads, writes the libraries' R classes, and points Robolectric at both (test_config.properties).
# The app's own R is the committed R.java: a public.xml made from it gives its resources exactly those ids.
# Usage: aapt.sh <src/main> <target>
set -euo pipefail
main=$1; target=$2
libres=$target/aar-res; gen=$target/generated-sources/r; pub=$target/public-res/values
rm -rf "$libres" "$gen" "$target/public-res"; mkdir -p "$libres" "$gen" "$pub" "$target/test-manifest"

packages=()
resargs=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar); dir=$libres/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  [ -d "$dir/res" ] || continue
  # What aapt 10 can't read: <id> tags, resources for API 30 and up, core's android:lStar attribute.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$dir/res" -name '*.xml' -path '*values*' -exec perl -pi -e \
    's{<id name="([^"]+)"\s*/>}{<item name="$1" type="id"/>}g; $_ = "" if /android:lStar/' {} +
  resargs+=(-S "$dir/res")
done

# public.xml: the committed R.java's id for every resource that res/ defines.
python3 - "$main" "$pub/public.xml" <<'PY'
import os, re, sys
main, out = sys.argv[1], sys.argv[2]
res = os.path.join(main, "res")
defined = set()
for d in os.listdir(res):
    kind = d.split("-")[0]
    for f in os.listdir(os.path.join(res, d)):
        if kind == "values":
            for t, n in re.findall(r'<(string|color|style|dimen|bool|integer|string-array|array)\s+name="([^"]+)"',
                                    open(os.path.join(res, d, f), encoding="utf-8").read()):
                t = {"string-array": "array"}.get(t, t)
                defined.add((t, n.replace(".", "_")))
        else:
            defined.add((kind, f.split(".")[0]))
java = open(os.path.join(main, "java/com/lorvevo/strideup/R.java"), encoding="utf-8").read()
rows, kind = [], None
for line in java.splitlines():
    m = re.search(r"static final class (\w+)", line)
    if m: kind = m.group(1)
    m = re.search(r"static int (\w+) = (0x[0-9a-f]+);", line)
    if m and (kind, m.group(1)) in defined:
        rows.append(f'  <public type="{kind}" name="{m.group(1)}" id="{m.group(2)}"/>')
# R.java's style names use '_' where the resource name has '.'
styles = {}
for d in os.listdir(res):
    if d.startswith("values"):
        for f in os.listdir(os.path.join(res, d)):
            for n in re.findall(r'<style\s+name="([^"]+)"', open(os.path.join(res, d, f), encoding="utf-8").read()):
                styles[n.replace(".", "_")] = n
rows = [re.sub(r'type="style" name="(\w+)"', lambda m: f'type="style" name="{styles.get(m.group(1), m.group(1))}"', r) for r in rows]
open(out, "w").write("<resources>\n" + "\n".join(rows) + "\n</resources>\n")
PY

# The test manifest: the app's manifest with the <application> children of ui-test-manifest's manifest (its activity),
# less the attributes that aapt 10's framework (API 29) lacks. aapt reads it too, since Robolectric takes the
# activities from the manifest inside the package.
extra=""
for aar in "$target"/test-aar-files/ui-test-manifest-*.aar; do
  m=$(unzip -p "$aar" AndroidManifest.xml 2>/dev/null || true)
  extra+=$(printf '%s' "$m" | perl -0ne 'print $1 if m{<application[^>]*>(.*)</application>}s')
done
EXTRA="$extra" perl -0pe 's{</application>}{$ENV{EXTRA}\n    </application>}; s{\s*android:(dataExtractionRules|localeConfig)="[^"]*"}{}g' \
  "$main/AndroidManifest.xml" \
  > "$target/test-manifest/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/test-manifest/AndroidManifest.xml" -S "$main/res" -S "$target/public-res" "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --min-sdk-version 26 --target-sdk-version 35
rm -f "$gen/com/lorvevo/strideup/R.java"   # the committed R.java is the app's R

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/test-manifest/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorvevo.strideup
PROPS
