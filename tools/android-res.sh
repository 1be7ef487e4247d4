#!/usr/bin/env bash
# Build step run by Maven (antrun): unpacks the AARs that Maven copied into target/aar, mends their resources
# for Debian's aapt (API 29), then compiles the app's resources with theirs into target/resources.ap_ (read by
# Robolectric) and compiles the libraries' R classes into target/classes. The app's own R.java stays in src/.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes"
res=()
pkgs=()
for a in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/gen" -F "$t/resources.ap_"
rm "$t/gen/ru/velvavio/polarwave3/R.java"
find "$t/gen" -name R.java -print0 | xargs -0 javac -nowarn -encoding UTF-8 -d "$t/classes"
