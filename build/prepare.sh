#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources), given the target folder:
# 1. unpacks the support library AARs that maven-dependency-plugin copied into target/aar and puts
#    their classes on the class path (test-only AARs, androidx.test, onto the test class path);
# 2. compiles src/main/res with each AAR's res/ through Debian's aapt into R.java and a resource
#    APK, and writes the test_config.properties that Robolectric reads to find the app;
# 3. builds MP3Encoder's JNI side on Debian's LAME into target/native/libmp3lame.so.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/r" "$target/native"

resources=()
n=0
for aar in $(find "$target/aar" -name '*.aar' | sort); do
    n=$((n + 1))
    dir="$target/aar-unpacked/$n-$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in
        */androidx/test/*) out="$target/test-classes" ;;
        *) out="$target/classes" ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.module.callrecorder
PROPS

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    src/main/c/mp3encoder.c -lmp3lame -o "$target/native/libmp3lame.so"
