#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the AARs that Maven fetched into
# target/libs, puts their classes on the class path (test/ ones on the test class path only), and
# compiles the app's and the libraries' resources with Debian's aapt into target/resources.ap_,
# generating the libraries' R classes. src/main/java keeps the app's own R.java.
set -euo pipefail
base=$1
out=$2
gen=$out/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aars" "$gen"
mkdir -p "$out/classes" "$out/test-classes" "$gen"

res_args=()
pkgs=()
for aar in "$out"/libs/*.aar "$out"/libs/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aars/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  case "$aar" in
    */test/*) classes=$out/test-classes ;;
    *) classes=$out/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
  done
  case "$aar" in */test/*|*/browser-*) continue ;; esac
  pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
  [[ " ${pkgs[*]} " == *" $pkg "* ]] || pkgs+=("$pkg")
  if [ -d "$dir/res" ]; then
    # aapt1 reads only the older form of an id declaration, refuses a format on a framework
    # attribute and an @id that a layout defines further down.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res_args+=(-S "$dir/res")
  fi
done

aapt package -f -m --non-constant-id -J "$gen" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I "$framework" -F "$out/resources.ap_"
rm -f "$gen/com/talnebex/tournament/R.java"
