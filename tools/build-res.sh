#!/usr/bin/env bash
# Runs from Maven (exec-maven-plugin, generate-sources). Inputs:
#   $1 = project base dir, $2 = build dir (target)
# Expects maven-dependency-plugin copy-dependencies to have put
#   main AARs in $2/aar/main/*.aar and test-only AARs in $2/aar/test/*.aar.
# Produces:
#   $2/classes/            <- classes.jar (+ libs/*.jar) of every main AAR (so javac and surefire see them)
#   $2/test-classes/       <- classes.jar of every test-only AAR (androidx.test:monitor, ...)
#   $2/resources.ap_       <- binary resources + manifest + assets, for Robolectric (android_resource_apk)
#   $2/assets-gen/         <- default.sqlite3 made from src/main/sql/default.sql (packed as an asset),
#                             and the placeholder model blobs of its models,
#                             and the firmware images of src/main/firmware/images.txt
#   $2/generated-sources/aapt/<lib pkg>/R.java  <- R classes of the libraries (compiled)
#   $2/aapt-r/             <- aapt's full R.java/R.txt for the app package (NOT compiled; for id checks)
set -euo pipefail
BASE=$1; OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

X=$OUT/aar/x
rm -rf "$X" "$OUT/generated-sources/aapt" "$OUT/aapt-r"
mkdir -p "$X" "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/aapt" "$OUT/aapt-r"

extract_classes() { # $1 = aar dir, $2 = dest
  [ -f "$1/classes.jar" ] && unzip -q -o "$1/classes.jar" -d "$2" -x 'META-INF/*' >/dev/null
  for j in "$1"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' >/dev/null; done
  return 0
}

RES_ARGS=(); PKGS=()
for aar in "$OUT"/aar/main/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n
  unzip -q -o "$aar" -d "$d"
  extract_classes "$d" "$OUT/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ]; then
    # aapt v1 (Android 10) vs. resources written for aapt2:
    #  - <id name="x"/> shorthand is unknown to aapt v1  -> <item type="id" name="x"/>
    #  - <attr format=".." name="android:foo"/> inside a styleable is taken as a redefinition -> drop format
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
done
for aar in "$OUT"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  n=$(basename "$aar" .aar); d=$X/test-$n
  unzip -q -o "$aar" -d "$d"
  extract_classes "$d" "$OUT/test-classes"
done

# The app's res with public.xml and ids.xml made from R.java, so that aapt gives R.java's ids.
APP_RES=$OUT/res-app
rm -rf "$APP_RES"; cp -r "$BASE/src/main/res" "$APP_RES"
LIB_RES=(); for ((i = 1; i < ${#RES_ARGS[@]}; i += 2)); do LIB_RES+=("${RES_ARGS[$i]}"); done
python3 "$BASE/tools/public_xml.py" "$BASE/src/main/java/com/garmevel/traxxaslink/R.java" "$APP_RES/values" "$APP_RES" "${LIB_RES[@]}"

# The catalogue database assets/default.sqlite3, made from its SQL source into a generated assets folder.
command -v sqlite3 >/dev/null || { echo "sqlite3 not found: apt-get install sqlite3" >&2; exit 1; }
GEN_ASSETS=$OUT/assets-gen
rm -rf "$GEN_ASSETS"; mkdir -p "$GEN_ASSETS"
sqlite3 -bail "$GEN_ASSETS/default.sqlite3" < "$BASE/src/main/sql/default.sql"
# Placeholder model blobs for each catalogue model version (MainViewModel.refreshModelManifest,
# Link.programVehicleToRX): the blob's kind and the version in ASCII, zero-padded to its size.
mkdir -p "$GEN_ASSETS/blobs" "$GEN_ASSETS/rx2_blobs" "$GEN_ASSETS/tx_blobs"
for v in $(sqlite3 "$GEN_ASSETS/default.sqlite3" "SELECT version FROM TLVehicleModel"); do
  while read -r f kind size; do
    printf '%s %s' "$kind" "$v" > "$GEN_ASSETS/$f"; truncate -s "$size" "$GEN_ASSETS/$f"
  done <<< "blobs/000_$v.blob rx1 112
rx2_blobs/rx2_000_$v.blob rx2 38
tx_blobs/tx_000_$v.blob tx 100"
done
# Placeholder firmware images from src/main/firmware/images.txt: the 128-byte header, then the
# description repeated to the payload size.
mkdir -p "$GEN_ASSETS/firmware"
grep -v '^#' "$BASE/src/main/firmware/images.txt" | while read -r f board stage version size text; do
  IFS=. read -r major minor inc <<< "$version"; payload=""
  while [ ${#payload} -lt "$size" ]; do payload+="$text "; done
  { printf "$(printf '\\x%02x' "$board" "$stage" "$major" "$minor" "$inc")"; head -c 123 /dev/zero; printf '%s' "${payload:0:$size}"; } > "$GEN_ASSETS/firmware/$f"
done
ASSET_ARGS=(-A "$GEN_ASSETS"); [ -d "$BASE/src/main/assets" ] && ASSET_ARGS+=(-A "$BASE/src/main/assets")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# App res first (wins), library res dirs as overlays. public.xml in app res pins the ids.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$APP_RES" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$OUT/aapt-r" --output-text-symbols "$OUT/aapt-r" \
  -F "$OUT/resources.ap_"
# Compile only the libraries' R classes; the app keeps its hand-written R.java.
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
(cd "$OUT/aapt-r" && find . -name R.java ! -path "./${APP_PKG//.//}/R.java" -exec cp --parents {} "$OUT/generated-sources/aapt/" \;)
echo "aapt: $(find "$OUT/generated-sources/aapt" -name R.java | wc -l) library R classes, resources in $OUT/resources.ap_"
