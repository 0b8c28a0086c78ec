#!/bin/bash
# Unpacks the AARs that Maven copied to target/dependency: their classes into target/classes,
# their resources beside the app's, all linked by aapt into R.java and target/app.ap_.
set -e
R=target/generated-sources/r
res=() pkgs=()
for aar in target/dependency/*.aar; do
    d="${aar%.aar}"
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
    [ -d "$d/res" ] || continue
    # aapt v1 rejects the short <id name=.../> form.
    sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$R"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$R" -F target/app.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
