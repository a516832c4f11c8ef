#!/usr/bin/env bash
# Run by Maven (pom.xml) after it copies the AARs to target/aar: unpacks each, puts its classes
# in target/classes (target/test-aar's in target/test-classes), and compiles src/main/res with
# the AARs' res into target/aapt/resources.ap_, the resource APK that Robolectric loads
# (src/test/resources/com/android/tools/test_config.properties). The libraries' R classes go to
# target/aapt/r; the app's own R is the committed R.java, whose ids res/values/public.xml keeps.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/aapt
rm -rf "$out"
mkdir -p "$out/r" target/classes target/test-classes

unpack() { # AAR, classes dir
  local dir=${1%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
}

res=() packages=()
for aar in target/aar/*.aar; do
  unpack "$aar" target/classes
  dir=${aar%.aar}
  [ -d "$dir/res" ] || continue
  # Debian's aapt takes an id only in the <item type="id"> form.
  find "$dir/res" -path '*/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in target/test-aar/*.aar; do unpack "$aar" target/test-classes; done

aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I target/aapt-framework/framework.jar \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/resources.ap_" -m -J "$out/r"
rm "$out/r/com/quabetix/printmate/R.java"
