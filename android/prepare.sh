#!/usr/bin/env bash
# Prepares what Maven cannot do for an Android app: takes classes.jar out of each library .aar
# (android/libraries.txt) into target/android/libs, and compiles the app's resources with Debian's
# aapt (v1) into R classes (target/generated-sources/r) and target/android/resources.ap_, which
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
repo="${MAVEN_REPO:-$HOME/.m2/repository}"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/libs" "$out/res" "$out/config/com/android/tools" target/generated-sources/r

resdirs=() packages=()
while IFS=: read -r group artifact version type; do
  [[ -z "$group" || "$group" == \#* ]] && continue
  file="$repo/${group//.//}/$artifact/$version/$artifact-$version.$type"
  [[ -f "$file" ]] || mvn -B -q dependency:get -Dartifact="$group:$artifact:$version:$type" -Dtransitive=false
  jar="$out/libs/$artifact.jar"
  if [[ "$type" == jar ]]; then
    cp -u "$file" "$jar"
    continue
  fi
  dir="$out/res/$artifact"
  if [[ ! -f "$jar" || "$file" -nt "$jar" ]]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$file" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
    if [[ -f "$dir/classes.jar" ]]; then mv "$dir/classes.jar" "$jar"; else (cd "$dir" && zip -q empty.zip AndroidManifest.xml && mv empty.zip ../../libs/"$artifact".jar); fi
    # aapt v1 rejects <id name="x"/> in library values files.
    [[ -d "$dir/res" ]] && grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's|<id name="([^"]+)"\s*/>|<item type="id" name="\1"/>|g' || true
  fi
  if [[ -d "$dir/res" ]]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < android/libraries.txt

# One jar holds every library's classes: the build file names it once.
if [[ ! -f "$out/android-libs.jar" || -n "$(find "$out/libs" -newer "$out/android-libs.jar")" ]]; then
  rm -rf "$out/merged" && mkdir -p "$out/merged"
  # META-INF is left out but for the .kotlin_module files, through which kotlinc finds top-level
  # functions such as lifecycleScope.
  for jar in "$out"/libs/*.jar; do
    unzip -qo "$jar" -x 'META-INF/*' -d "$out/merged" 2>/dev/null || true
    unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$out/merged" 2>/dev/null || true
  done
  rm -f "$out/android-libs.jar" && (cd "$out/merged" && zip -qr ../android-libs.jar .)
fi

assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  "${assets[@]}" -I "$fw" -F "$out/resources.ap_"

cat > "$out/config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dorberix.JAI
PROPS
