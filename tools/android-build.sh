#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources.
#   $1 = project base dir, $2 = build dir (target), $3 = app package, $4 = java launcher,
#   $5... = other packages of this project that read the same R (the SDK)
# Inputs : target/aar-files/main/*.aar  (runtime-scope AARs, from dependency:copy-dependencies)
#          target/aar-files/test/*.aar  (all AARs incl. test scope; those also in main/ are skipped)
#          src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
# Outputs: target/aars/{main,test}/<artifact>/      unpacked AARs
#          target/classes, target/test-classes      + classes.jar and libs/*.jar of those AARs
#          target/generated-sources/r/**/R.java     R for the app package and every library package
#          target/resources.ap_                     binary resource APK (manifest + resources.arsc + res/ + assets)
#          target/test-classes/com/android/tools/test_config.properties  (read by Robolectric)
set -euo pipefail
BASE=$(cd "$1" && pwd); mkdir -p "$2"; BUILD=$(cd "$2" && pwd); PKG=$3; JAVA=${4:-java}
FRAMEWORK=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$BUILD/generated-sources/r
APK=$BUILD/resources.ap_

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. unpack AARs; put their classes on the class path by extracting them into the output dirs
unpack() { # $1 scope (main|test)  $2 classes dir
  local scope=$1 out=$2 f name d
  mkdir -p "$BUILD/aars/$scope" "$out"
  for f in "$BUILD/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    [ "$scope" = test ] && [ -e "$BUILD/aar-files/main/$name.aar" ] && continue
    d=$BUILD/aars/$scope/$name
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; unzip -q -o "$f" -d "$d"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      rc=0; unzip -qq -o "$j" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || rc=$?
      [ $rc -le 1 ] || [ $rc -eq 11 ] || { echo "unzip $j failed: $rc" >&2; exit $rc; }  # 1/11: nothing to exclude
    done
  done
  return 0
}
unpack main "$BUILD/classes"
unpack test "$BUILD/test-classes"

# 2. make the AARs' res (written for aapt2 and compileSdk 33+) acceptable to aapt v1 + API 29 framework
aapt dump resources "$FRAMEWORK" 2>/dev/null \
  | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$BUILD/framework-attrs.txt"
"$JAVA" "$BASE/tools/AarResFix.java" "$BUILD/aars/main" "$BUILD/framework-attrs.txt" 29

# 3. aapt: app res first (aapt v1: the first -S wins), then libraries, dependents before their dependencies
AARS=$BUILD/aars/main
ordered=()
for name in material appcompat appcompat-resources; do
  for d in "$AARS/$name"-[0-9]*; do [ -d "$d" ] && ordered+=("$d"); done
done
for d in "$AARS"/*; do
  case " ${ordered[*]} " in *" $d "*) ;; *) ordered+=("$d") ;; esac
done
res_args=(-S "$BASE/src/main/res")
pkgs=("${@:5}")
for d in "${ordered[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # every library whose R.txt is not empty has code that reads its own R class
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")
for d in "${ordered[@]}"; do
  [ -d "$d/assets" ] && asset_args+=(-A "$d/assets")   # e.g. threetenabp's TZDB.dat
done

rm -rf "$GEN"; mkdir -p "$GEN"
echo "aapt package: ${#res_args[@]} res args, extra packages: $extra"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" -J "$GEN" -F "$APK"
# aapt writes the same full R (with javadoc) for every package: drop the comments (64 MB -> 14 MB of source)
find "$GEN" -name R.java -exec sed -i -e '/^ *\/\*\*/,/\*\// d' -e '/^ *\/\*.*\*\/ *$/ d' {} +

# 4. Robolectric's build-system API file
CFG=$BUILD/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
PROPS
echo "android-build: R.java in $GEN, resource APK $APK"
