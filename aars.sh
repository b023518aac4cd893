#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (it puts none on a classpath) and makes R with Debian's aapt.
# Called by maven-antrun-plugin: $1 local repository, $2 the app's AARs, $3 the tests' AARs.
set -e
out=target; mkdir -p $out/aars $out/classes $out/test-classes $out/generated-sources/r
res=(-S src/main/res); pkgs=()
unpack() { # $1 AARs, $2 where their classes go
  for f in $1; do
    rel=${f#$REPO/}; d=$out/aars/$(dirname "$(dirname "$rel")" | tr / .)
    rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      res+=(-S "$d/res"); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
    fi
  done
}
REPO=$1; unpack "$2" $out/classes; unpack "$3" $out/test-classes
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $out/generated-sources/r -F $out/resources.ap_
