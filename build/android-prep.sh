#!/usr/bin/env bash
# Unpacks the AARs Maven copied, puts their classes on the class path and runs aapt:
# R.java for the app, its extra packages and every AAR with resources, and target/resources.ap_.
# Usage: android-prep.sh <target dir> <manifest> <res dir> <app extra packages> <assets dir>
set -euo pipefail
target=$1 manifest=$2 res=$3 extra=$4 assets=$5
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

# aapt v1 has no <macro> and no fraction dimen: put each one's value where it is used
inline_macros() {
  python3 - "$1" <<'PY'
import os, re, sys
res = sys.argv[1]
files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
inlined = re.compile(r'\s*<(macro|dimen) name="([^"]*)">([^<]*)</\1>')
values = {}
def take(m):
    if m.group(1) == 'dimen' and not m.group(3).endswith('%'):
        return m.group(0)
    values[m.group(1) + '/' + m.group(2)] = m.group(3)
    return ''
for f in files:
    text = open(f, encoding='utf-8').read()
    if '<macro' in text or '%</dimen>' in text:
        open(f, 'w', encoding='utf-8').write(inlined.sub(take, text))
if values:
    use = re.compile(r'@((?:macro|dimen)/[A-Za-z0-9_.]+)')
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = use.sub(lambda m: values.get(m.group(1), m.group(0)), text)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)
PY
}

libres=()
packages=$extra
for kind in main test; do
  dest=$target/classes
  [ "$kind" = test ] && dest=$target/test-classes
  for aar in "$target"/aar-$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$unpacked/$kind/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' '*module-info.class' -d "$dest" 2>/dev/null
    done
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt2-only constructs that aapt v1 refuses; it knows the framework of API 29 at most
      rm -rf "$dir"/res/*-watch* "$dir"/res/*-v3[0-9]*
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:\([^"]*\)"\s*/>#<attr name="android:\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
      # aapt2 takes an @id/ that a later view of the layout declares; aapt v1 wants @+id/
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      inline_macros "$dir/res"
      libres+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      packages=$packages:$pkg
    fi
  done
done

aapt package -f -m --auto-add-overlay \
  -M "$manifest" -S "$res" "${libres[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"
# the program carries its own com.zenmevia.android.sms.Manifest (the same permission constant)
rm -f "$target/generated-sources/r/com/zenmevia/android/sms/Manifest.java"
