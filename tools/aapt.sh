#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support AARs that copy-dependencies put in
# target/aar, puts their classes on the class path (target/classes; androidx.test's on the test
# class path), and runs Debian's aapt to make R (constant ids) and the resource package that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aar
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/aar-test-classes" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    case "$(basename "$dir")" in
      androidx.test.*) unzip -q -o "$dir/classes.jar" -d "$target/aar-test-classes" ;;
      *) unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' ;;
    esac
  fi
  case "$(basename "$dir")" in androidx.test.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
cp src/main/AndroidManifest.xml "$target/AndroidManifest.xml"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$target/resources.ap_
android_merged_manifest=$(pwd)/$target/AndroidManifest.xml
android_custom_package=com.norbelor.second
PROPS
