#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for; pom.xml runs them.
#   resources: unpacks the AARs, runs Debian's aapt (R.java and target/resources.ap_), compiles R
#              and writes Robolectric's test_config.properties.
#   kotlin OUT CLASSPATH SOURCES...: kotlinc with the Kotlin Android Extensions plugin.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
case "$1" in
resources)
  res=() packages=()
  for kind in main test; do
    mkdir -p "$T/aar-classes/$kind"
    for aar in "$T/aars/$kind"/*.aar; do
      dir=$T/aar/$(basename "$aar" .aar)
      rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
      if [ -f "$dir/classes.jar" ]; then (cd "$T/aar-classes/$kind" && jar xf "$dir/classes.jar"); fi
      if [ "$kind" = main ]; then
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
      fi
    done
  done
  mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
  javac --release 11 -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.alnovio.videosplit\n' \
    "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
  ;;
kotlin)
  out=$2 classpath=$3
  shift 3
  # AARs are unpacked above; test-parameter-injector crashes kotlinc 1.7 (it stays on surefire's path).
  classpath=$(tr ':' '\n' <<<"$classpath" | grep -v -e '\.aar$' -e test-parameter-injector | paste -sd:)
  plugin=$(tr ':' '\n' <<<"$COMPILER_CP" | grep '/kotlin-android-extensions-[0-9]')
  java -cp "$COMPILER_CP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -d "$out" \
    -cp "$classpath:$T/aar-classes/main:$T/aar-classes/test" -no-stdlib -no-reflect -jvm-target 1.8 \
    -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn \
    -Xplugin="$plugin" -P plugin:org.jetbrains.kotlin.android:package=com.alnovio.videosplit \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" "$@"
  ;;
esac
