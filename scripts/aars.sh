#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path: this unpacks each AAR that the
# dependency plugin listed (target/aars.txt, target/test-aars.txt), puts its classes.jar into the class
# output (test-only AARs into the test output), and runs Debian's aapt over the app's and the AARs'
# resources, so that R is made for the app and for every library package with the same ids.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
extra=()
res=()

unpack() { # aar file, class output
  local name dir pkg
  name=$(basename "$1" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt 1 reads neither <id name=".."/> nor the lStar attribute.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar|name="lStar"/d' {} +
      find "$dir/res" -name '*.xml' -exec sed -i -e 's# android:lStar="[^"]*"##g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  extra+=("$pkg")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  return 0
}

main=$(tr ':' '\n' < $t/aars.txt)
for aar in $main; do unpack "$aar" $t/classes; done
for aar in $(tr ':' '\n' < $t/test-aars.txt); do
  grep -qxF "$aar" <<< "$main" || unpack "$aar" $t/test-classes
done

pkgs=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -J $t/generated-sources/r -F $t/resources.ap_
