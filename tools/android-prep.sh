#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/android/aar-{main,test} into something
# a plain JVM build can use (run by exec-maven-plugin in generate-sources):
#  * classes.jar (+ libs/*.jar) of every main AAR is unpacked into target/classes,
#    of every test-only AAR into target/test-classes (so both land on Maven's class paths);
#    META-INF/services files are concatenated, clashing *.kotlin_module files renamed;
#  * the resources of the app and of all AARs are compiled with Debian's aapt (API 29
#    framework) into target/android/resources.apk, with R.java for the app package and
#    for every library package that has resources (target/android/gen);
#  * target/test-classes/com/android/tools/test_config.properties points Robolectric
#    at the manifest, the resources apk and the merged assets.
# Usage: android-prep.sh <basedir> <builddir>
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$2
A=$OUT/android
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MAX_API=${AAPT_MAX_RES_API:-29}   # resource dirs qualified -vNN with NN > this are dropped

if ! command -v "$AAPT" >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  echo "android-prep: need Debian's aapt and $FW: run 'bash tools/setup-android-tools.sh' (as root)" >&2
  exit 1
fi

rm -rf "$A/x" "$A/res" "$A/gen" "$A/assets" "$A/resources.apk" "$A/R.txt"
mkdir -p "$A/x" "$A/res" "$A/gen" "$A/assets" "$OUT/classes" "$OUT/test-classes"

# merge_jar JAR DEST: unpack a jar into a class directory
merge_jar() {
  local jar=$1 dest=$2 tmp   # $3: a name unique to the jar
  tmp=$(mktemp -d "$A/x/jar.XXXXXX")
  unzip -q -o "$jar" -d "$tmp"
  rm -f "$tmp/META-INF/MANIFEST.MF"
  if [ -d "$tmp/META-INF/services" ]; then
    mkdir -p "$dest/META-INF/services"
    for s in "$tmp"/META-INF/services/*; do
      [ -f "$s" ] || continue
      cat "$s" >> "$dest/META-INF/services/${s##*/}"
      echo >> "$dest/META-INF/services/${s##*/}"
    done
    rm -rf "$tmp/META-INF/services"
  fi
  for m in "$tmp"/META-INF/*.kotlin_module; do
    [ -f "$m" ] || continue
    if [ -e "$dest/META-INF/${m##*/}" ] && ! cmp -s "$m" "$dest/META-INF/${m##*/}"; then
      mv "$m" "$tmp/META-INF/$(basename "$m" .kotlin_module)-$3.kotlin_module"
    fi
  done
  cp -R "$tmp"/. "$dest"/
  rm -rf "$tmp"
}

RES_ARGS=()
PKGS=()
for scope in main test; do
  if [ "$scope" = main ]; then dest=$OUT/classes; else dest=$OUT/test-classes; fi
  for aar in "$A/aar-$scope"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    x=$A/x/$name
    mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && merge_jar "$jar" "$dest" "$name-$(basename "$jar" .jar)"
    done
    if [ -d "$x/assets" ]; then cp -R "$x/assets"/. "$A/assets"/; fi
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      r=$A/res/$name
      mkdir -p "$r"
      for d in "$x"/res/*; do
        q=${d##*/}
        if [[ $q =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] > MAX_API )); then
          continue   # needs a newer framework than aapt's -I; Robolectric falls back to the base dir
        fi
        cp -R "$d" "$r/"
      done
      RES_ARGS+=(-S "$r")
      pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && PKGS+=("$pkg")
    fi
  done
done

# aapt 1 does not know some newer syntax: rewrite it in the copied values files
#  * <id name="x"/> (AAPT2 shorthand)  ->  <item name="x" type="id"/>
#  * <attr name="android:lStar"/> (API 31, unknown to the API 29 framework) -> a local attr
#    'android_lStar', so that R.styleable.ColorStateListItem_android_lStar, which androidx.core
#    reads, still exists (it then never matches: android:lStar in color XML is ignored)
find "$A/res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g'

MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=()
[ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
# the Readium stand-in's own resources (stubs/readium/res) get R in org.readium.r2.navigator
if [ -d "$BASE/stubs/readium/res" ]; then
  APP_RES+=(-S "$BASE/stubs/readium/res")
  PKGS+=(org.readium.r2.navigator)
fi
APP_ASSETS=$BASE/src/main/assets
[ -d "$APP_ASSETS" ] && cp -R "$APP_ASSETS"/. "$A/assets"/

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${APP_RES[@]}" "${RES_ARGS[@]}" -A "$A/assets" \
  -I "$FW" -J "$A/gen" --extra-packages "$EXTRA" \
  --output-text-symbols "$A" -F "$A/resources.apk"

# the same service may have been appended twice (re-runs without 'mvn clean'): drop repeated lines
for s in "$OUT"/classes/META-INF/services/* "$OUT"/test-classes/META-INF/services/*; do
  [ -f "$s" ] && awk 'NF && !seen[$0]++' "$s" > "$s.tmp" && mv "$s.tmp" "$s"
done

APP_PKG=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$A/assets
android_resource_apk=$A/resources.apk
android_custom_package=$APP_PKG
EOF
echo "android-prep: $(ls "$A"/aar-main/*.aar 2>/dev/null | wc -l) main AARs, $(ls "$A"/aar-test/*.aar 2>/dev/null | wc -l) test AARs, R for $(( ${#PKGS[@]} + 1 )) packages"
