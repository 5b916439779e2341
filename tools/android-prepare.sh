#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies filled target/aar/{main,test}.
# Usage: android-prepare.sh <basedir> <builddir> <framework-res.apk> <extra-packages, ':'-separated>
set -euo pipefail
basedir=$1 target=$2 framework=$3 extra=$4
app_package=com.obdevel.videoeditor
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-prepare: no $tool (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-prepare: no $framework (apt-get install android-framework-res)" >&2; exit 1; }
unpacked=$target/aar/unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
# aapt: with several -S the first match wins, so app res first, then dependents before their dependencies
top="com.ogaclejapan.smarttablayout.library com.android.support.design com.android.support.appcompat-v7"
ordered() {
  local f n
  for n in $top; do [ -f "$1/$n.aar" ] && echo "$1/$n.aar"; done
  for f in "$1"/*.aar; do n=$(basename "$f" .aar); [[ " $top " == *" $n "* ]] || echo "$f"; done
}
unpack_aar() {   # $1 = aar, $2 = where its classes go (Maven never puts an .aar on a class path)
  local dir jar
  dir=$unpacked/$(basename "$1" .aar)
  mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
}
while read -r aar; do unpack_aar "$aar" "$target/classes"; done < <(ordered "$target/aar/main")
while read -r aar; do   # test-only AARs (androidx.test:monitor, espresso-idling-resource)
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack_aar "$aar" "$target/test-classes"
done < <(ordered "$target/aar/test")
# Guard: every <pkg>.R that library bytecode uses must be generated, else NoClassDefFoundError in tests
missing=$(grep -rhoaE '[a-z][a-z0-9_]*(/[a-z][a-z0-9_]*)+/R\$' --include='*.class' "$target/classes" "$target/test-classes" \
          | sed 's/\/R\$$//; s/\//./g' | sort -u \
          | grep -vxF -e "$app_package" -e com.android.internal $(printf -- '-e %s ' ${extra//:/ }) || true)
[ -z "$missing" ] || { echo "android-prepare: add to android.extra.packages: $missing" >&2; exit 1; }
assets_args=(-A "$basedir/stubs/assets")   # the ffmpeg asset is a stand-in (stubs/)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$basedir/src/main/AndroidManifest.xml" -S "$basedir/src/main/res" "${res_args[@]}" "${assets_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk"
mkdir -p "$target/test-classes/com/android/tools"
printf '%s\n' "android_merged_manifest=$basedir/src/main/AndroidManifest.xml" \
  "android_resource_apk=$target/resources.apk" "android_custom_package=$app_package" \
  > "$target/test-classes/com/android/tools/test_config.properties"
