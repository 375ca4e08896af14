#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that the pom fetched into
# target/aars, puts their classes where kotlinc and surefire see them, packages the app's
# resources with theirs through Debian's aapt, compiles the libraries' R classes, and writes the
# test_config.properties through which Robolectric finds the app.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for f in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  out="$T/classes"; [[ $f == */test/* ]] && out="$T/test-classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then
    # Two modern constructs that aapt1 rejects: <id name="x"/>, and core's android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/gen" -F "$T/easyappliance.ap_"
# The app's own R is src/main/java/kr/belvirex/easyappliance/R.java.
rm "$T/gen/kr/belvirex/easyappliance/R.java"
find "$T/gen" -name R.java -exec sed -i -E \
  's/^(\s*public static (final )?int ColorStateListItem_lStar\s*=\s*)(\w+);/&\n        public static final int ColorStateListItem_android_lStar=\3;/' {} +
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/easyappliance.ap_
android_custom_package=kr.belvirex.easyappliance
EOF
