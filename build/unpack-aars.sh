#!/usr/bin/env bash
# Maven puts no AAR on a class path. This expands the classes of each AAR that
# maven-dependency-plugin copied to target/aar (classes.jar and libs/*.jar) into
# target/classes, those of the test-only AARs (androidx.test) into target/test-classes,
# and keeps each AAR's res/ and AndroidManifest.xml in target/aar/<name>/ for build/aapt.sh.
set -euo pipefail
target=$1
# Done once per set of AARs: a changed set starts from empty class folders.
aars=$(cd "$target/aar" && ls ./*.aar)
[ "$(cat "$target/classes/.aars-unpacked" 2>/dev/null)" = "$aars" ] && exit 0
rm -rf "$target/classes" "$target/test-classes"
mkdir -p "$target/classes" "$target/test-classes"
# unzip exits 11 when an AAR lacks one of the names asked for, 1 on an empty jar: both are fine.
unzip_ok() {
  local rc=0
  unzip -q -o "$@" 2>/dev/null || rc=$?
  [ $rc -eq 0 ] || [ $rc -eq 11 ] || [ $rc -eq 1 ]
}
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip_ok "$aar" classes.jar 'libs/*.jar' AndroidManifest.xml 'res/*' -d "$dir"
  # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
  fi
  case "$name" in
    androidx.test*) dest="$target/test-classes" ;;
    *) dest="$target/classes" ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip_ok "$jar" -d "$dest"; fi
  done
done
printf "%s" "$aars" > "$target/classes/.aars-unpacked"
