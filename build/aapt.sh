#!/usr/bin/env bash
# Compiles src/main/res with the resources of every AAR through Debian's aapt, against Debian's
# framework-res.apk: R classes for the app, for each library package and for the app packages that
# read resources go to target/generated-sources/r; the resource table to target/resources.ap_.
# It also writes the manifest with ${applicationId} put in, and Robolectric's test_config.properties.
set -euo pipefail
base=$1
target=$2
application_id=com.selsatia.dmr.ownertest
gen="$target/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen" "$target/aapt" "$target/test-classes/com/android/tools"

# The manifest as a Gradle merge would give it: package = applicationId, class names qualified.
sed -e "s|\${applicationId}|$application_id|g" \
    -e "s|package=\"com.selsatia.dmr\"|package=\"$application_id\"|" \
    -e 's|android:name="\.|android:name="com.selsatia.dmr.|g' \
    "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
# aapt (framework API 29) gets the package alone: later manifest attributes are unknown to it.
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.selsatia.dmr"/>\n' \
    > "$target/aapt/AndroidManifest.xml"

res=(-S "$base/src/main/res")
packages=com.selsatia.dmr.feature.analyzer
for dir in "$target"/aar/*/; do
  # The androidx.test AARs are for the tests alone.
  [ -d "$dir/res" ] && [[ "$dir" != */androidx.test* ]] || continue
  res+=(-S "$dir/res")
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$gen" --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$target/AndroidManifest.xml
android_custom_package=com.selsatia.dmr
PROPS
