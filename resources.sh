#!/bin/bash
# Run by the build (pom.xml): unpacks the aars that maven-dependency-plugin copied to target/aar,
# puts their classes in target/classes, makes R and the resource apk with Debian's aapt,
# and tells Robolectric where they are.
set -e
cd target
extra=()
res=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  extra+=($(sed -n 's/.* package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
mkdir -p r classes test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F oplus.ap_
javac -nowarn -d classes $(find r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.welbedor.oplus\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/oplus.ap_" > test-classes/com/android/tools/test_config.properties
