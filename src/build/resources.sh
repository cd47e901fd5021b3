#!/usr/bin/env bash
# Unpacks the aars that Maven copied, puts their classes on the class path (the app's in
# target/classes, the tests' own in target/aar/test-classes, which surefire adds) and makes R and
# the resource package with aapt from the app's resources and the app's aars' own.
set -eu
target=$1 gen=$2
mkdir -p "$target/classes" "$target/aar/test-classes" "$gen"
res=() packages=()
for file in "$target"/aar/test/*.aar; do
  name=$(basename "$file" .aar) dir="$target/aar/unpacked/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
  if [[ -f $target/aar/app/$name.aar ]]; then classes=$target/classes; else classes=$target/aar/test-classes; fi
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [[ $classes == "$target/classes" && -d $dir/res && -n $(ls -A "$dir/res") ]]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
