#!/usr/bin/env bash
# Run by Maven (antrun) after the AARs are copied: puts each AAR's classes on the class path
# (target/classes, or target/test-classes for androidx.test) and compiles src/main/res with the
# AARs' res into target/res.ap_, writing the libraries' R classes.
set -euo pipefail
T=target
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=()
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar-x/$name
  out=$T/classes; [[ $aar == $T/aars/test/* ]] && out=$T/test-classes
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out -x 'META-INF/*'
  done
  if [[ $aar == $T/aars/main/* ]]; then
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --custom-package "${pkgs[0]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/res.ap_
