#!/usr/bin/env bash
# Packages src/main/res (with the PullToRefresh library's res) into target/resources.ap_ with Debian's aapt, every
# resource pinned to the id the committed R.java gives it, writes the library's R class, and tells Robolectric where
# the resources are. Usage: package-resources.sh <target dir>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$1
fw=/usr/share/android-framework-res/framework-res.apk
rjava=$base/src/main/java/cn/lannetor/master/R.java
manifest=$base/src/main/AndroidManifest.xml

rm -rf "$t/ptr" "$t/monitor" "$t/res" "$t/aapt" "$t/generated-sources/aapt"
mkdir -p "$t/ptr" "$t/monitor" "$t/res" "$t/aapt" "$t/generated-sources/aapt"
unzip -qo "$t/archives/library.apklib" -d "$t/ptr"
unzip -qo "$t/archives/monitor.aar" classes.jar -d "$t/monitor"

# One res folder: the library's first (its values files renamed), then the app's, which wins on a name.
cp -r "$t/ptr/res/." "$t/res/"
for f in "$t"/res/values*/*.xml; do mv "$f" "$(dirname "$f")/ptr_$(basename "$f")"; done
if [ -d "$base/src/main/res" ]; then
  (cd "$base/src/main/res" && find . -type f) | while read -r f; do
    d=$(dirname "$f"); n=$(basename "$f"); n=${n%%.*}
    rm -f "$t/res/$d/$n".* "$t/res/$d/$n.9.png"
    mkdir -p "$t/res/$d" && cp "$base/src/main/res/$f" "$t/res/$f"
  done
fi

aapt_package() {
  aapt package -f -M "$manifest" -S "$t/res" -I "$fw" "$@"
}

# Pass 1: what res defines.
aapt_package -J "$t/aapt" --output-text-symbols "$t/aapt"
mv "$t/aapt/R.txt" "$t/aapt/defined.txt"

# The committed ids: "type name 0x7f......" per line.
awk '/public static final class [a-z]+ /{type=$5} /public static final int [A-Za-z_0-9]+=0x/{split($5,a,"[=;]"); print type, a[1], a[2]}' \
  "$rjava" > "$t/aapt/committed.txt"

# Pass 2: the same with a public.xml (and an ids.xml for @+id names) pinning every defined name R.java knows.
declared_ids=$(cat "$t"/res/values*/*.xml | grep -o '<item[^>]*type="id"[^>]*name="[^"]*"' | sed 's/.*name="\([^"]*\)"/\1/' || true)
awk -v declared="$declared_ids" '
  BEGIN { n = split(declared, d, "\n"); for (i = 1; i <= n; i++) skip[d[i]] = 1 }
  NR == FNR { id[$1 " " $2] = $3; next }
  $1 == "int" && ($2 " " $3) in id {
    pub = pub sprintf("  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $2, $3, id[$2 " " $3])
    if ($2 == "id" && !($3 in skip)) ids = ids sprintf("  <item type=\"id\" name=\"%s\"/>\n", $3)
  }
  END {
    printf "<resources>\n%s</resources>\n", pub > (dir "/public.xml")
    printf "<resources>\n%s</resources>\n", ids > (dir "/generated_ids.xml")
  }' dir="$t/res/values" "$t/aapt/committed.txt" "$t/aapt/defined.txt"

aapt_package -F "$t/resources.ap_" -J "$t/aapt" --custom-package com.handmark.pulltorefresh.library \
  --output-text-symbols "$t/aapt"
mkdir -p "$t/generated-sources/aapt/com/handmark/pulltorefresh/library"
mv "$t/aapt/R.java" "$t/generated-sources/aapt/com/handmark/pulltorefresh/library/R.java"

# Every pinned name must have come out with its committed id.
awk 'NR == FNR { id[$1 " " $2] = $3; next } $1 == "int" && ($2 " " $3) in id && id[$2 " " $3] != $4 { print "id mismatch:", $2, $3, $4, "should be", id[$2 " " $3]; bad = 1 } END { exit bad }' \
  "$t/aapt/committed.txt" "$t/aapt/R.txt"

mkdir -p "$t/generated-test-resources/robolectric/com/android/tools"
cat > "$t/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$manifest
android_custom_package=cn.lannetor.master
PROPS
