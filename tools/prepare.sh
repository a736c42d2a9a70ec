#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the support AARs' classes.jar onto the
# class path, the pull-to-refresh apklib's sources, and compiles all resources with Debian's aapt
# into R.java files and the resource apk that Robolectric reads.
# Usage: prepare.sh <basedir> <build dir> <compile artifacts> <test artifacts>  (artifacts ':'-separated)
set -e
base=$1; out=$2; compile=$3; testcp=$4
lib=$out/libs; rm -rf "$lib"; mkdir -p "$lib" "$out/classes" "$out/test-classes"
res_args=(); n=0
unpack() { # <archive> <classes target>
  n=$((n+1)); d=$lib/$n; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && res_args+=(-S "$d/res")
  return 0
}
IFS=: read -ra cps <<< "$compile"
for a in "${cps[@]}"; do
  case "$a" in
    *.aar) unpack "$a" "$out/classes" ;;
    *.apklib) n=$((n+1)); d=$lib/$n; mkdir -p "$d"; unzip -qo "$a" -d "$d"
      mkdir -p "$out/generated-sources/ptr"; cp -r "$d/src/." "$out/generated-sources/ptr/"
      find "$out/generated-sources/ptr" -name 'PullToRefreshWebView*' -delete
      res_args+=(-S "$d/res") ;;
  esac
done
IFS=: read -ra tcp <<< "$testcp"
for a in "${tcp[@]}"; do
  case "$a" in *androidx/test/monitor/*.aar) unpack "$a" "$out/test-classes" ;; esac
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  --extra-packages com.taobao.alijk.sport.center:com.taobao.alijk.step.counting:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:com.handmark.pulltorefresh.library \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.taobao.alijk.sport
PROPS
