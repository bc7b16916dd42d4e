#!/usr/bin/env bash
# Maven can't resolve AndroidX transitively: this fetches the AARs below without their dependencies,
# unpacks their classes into target/classes (target/test-classes for the test ones), and links the
# app's resources with theirs through Debian's aapt into target/res.apk and the libraries' R classes.
set -e
cd "$(dirname "$0")"
A=target/aar
aars='classes androidx.activity 1.9.3 activity activity-compose
classes androidx.arch.core 2.2.0 core-runtime
classes androidx.compose.animation 1.7.6 animation-android animation-core-android
classes androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
classes androidx.compose.material 1.7.6 material-ripple-android
classes androidx.compose.material3 1.3.1 material3-android
classes androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
classes androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
classes androidx.core 1.13.1 core core-ktx
classes androidx.customview 1.0.0 customview-poolingcontainer
classes androidx.emoji2 1.3.0 emoji2
classes androidx.lifecycle 2.8.7 lifecycle-livedata-core lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android lifecycle-viewmodel-compose-android lifecycle-viewmodel-savedstate
classes androidx.savedstate 1.2.1 savedstate
test-classes androidx.compose.ui 1.7.6 ui-test-android ui-test-junit4-android
test-classes androidx.test 1.7.0 core runner
test-classes androidx.test 1.8.0 monitor
test-classes androidx.tracing 1.2.0 tracing
test-classes androidx.test.ext 1.3.0 junit
test-classes androidx.test.espresso 3.7.0 espresso-core espresso-idling-resource'
if [ ! -d $A ]; then
  mkdir -p $A
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$(
    echo "$aars" | while read dir g v as; do for a in $as; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; done)</dependencies></project>" > $A/pom.xml
  mvn -q -f $A/pom.xml dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory=$PWD/$A
  echo "$aars" | while read dir g v as; do for a in $as; do
    unzip -qo $A/$g.$a-$v.aar -d $A/$g.$a
    unzip -qo $A/$g.$a/classes.jar -d target/$dir
  done; done
  # Debian's aapt knows neither <id name=".."/> nor the API 31 attribute android:lStar.
  find $A -path '*/res/values*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
fi
mkdir -p $A/r $A/assets target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(printf -- '-S %s ' $A/*/res) \
  -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk -J $A/r \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $A/*/AndroidManifest.xml | sort -u | paste -sd:)
rm $A/r/com/velrotra/client/R.java
javac -nowarn -d target/classes $(find $A/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  $PWD/target/res.apk $PWD/src/main/AndroidManifest.xml $PWD/$A/assets > target/test-classes/com/android/tools/test_config.properties
