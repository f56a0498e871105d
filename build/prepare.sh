#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpacks the AARs, packs R.raw.appres, runs Debian's aapt
# (R.java and the .ap_ that Robolectric reads), compiles the JNI library libBestieCam with gcc and
# fetches the tests' portrait.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
aars=$target/aars
work=$target/aar-res
gen_res=$target/generated-res
r_dir=$target/generated-sources/r
native_dir=$target/native
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$work" "$gen_res/raw" "$r_dir" "$native_dir"

# 1. AARs: classes into target/classes, res (with <id name/> rewritten for aapt v1) into aar-res/.
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
    for lib in "$dir"/libs/*.jar; do
      [ -f "$lib" ] && (cd "$target/classes" && jar xf "$lib")
    done
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$target/classes/META-INF/"*.kotlin_module 2>/dev/null || true

# 2. The resource pack R.raw.appres from src/main/appres.
python3 "$base/build/pack_appres.py" "$base/src/main/appres" "$gen_res/raw/appres"

# 3. aapt: R.java for the app and every AAR package, and the binary resources for Robolectric.
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$gen_res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$r_dir" -F "$target/app.ap_"

# 4. libBestieCam for the JVM that runs the tests, with Debian's OpenCV (core, imgproc, objdetect).
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
g++ -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -I/usr/include/opencv4 \
  "$base"/src/main/cpp/*.cpp -o "$native_dir/libBestieCam.so" \
  -lopencv_objdetect -lopencv_imgproc -lopencv_core -lpthread

# 5. The tests' portrait: skimage's astronaut.png out of Debian's python3-skimage, fetched once.
test_data=$target/test-data
if [ ! -f "$test_data/astronaut.png" ]; then
  mkdir -p "$test_data/deb"
  (cd "$test_data/deb" && apt-get download python3-skimage >/dev/null && dpkg -x python3-skimage_*.deb x) &&
    cp "$(find "$test_data/deb/x" -name astronaut.png | head -n 1)" "$test_data/astronaut.png" || true
  rm -rf "$test_data/deb"
fi
