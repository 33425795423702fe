#!/usr/bin/env bash
# Build step (Maven's generate-sources): Maven puts no AAR on a class path, so this unzips each AAR's
# classes into target/classes, then links the AARs' resources and the app's with aapt2 into R classes for
# every package, a resource APK and the test_config.properties through which Robolectric finds the app.
# Input: target/aars.txt, the AARs' paths written by maven-dependency-plugin; $1, the android.jar to link against.
set -euo pipefail
t=target
rm -rf $t/aar $t/res $t/gen $t/classes   # no class of an AAR that was dropped stays behind
mkdir -p $t/aar $t/res $t/gen $t/classes/com/android/tools
packages=() overlays=() i=0
for aar in $(tr ':' ' ' < $t/aars.txt); do
  i=$((i + 1)); d=$t/aar/$i
  unzip -qo "$aar" -d $d
  unzip -qo $d/classes.jar -d $t/classes
  for jar in $d/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)")
  if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $t/res/$i.zip; overlays+=(-R $t/res/$i.zip); fi
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -I "$1" \
  --manifest src/main/AndroidManifest.xml "${overlays[@]}" -R $t/res/app.zip --auto-add-overlay \
  --java $t/gen --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $t/app-resources.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.stayfree\n' \
  "$PWD/$t/app-resources.apk" "$PWD/src/main/AndroidManifest.xml" > $t/classes/com/android/tools/test_config.properties
