#!/usr/bin/env bash
# The Android steps Maven can't do; pom.xml runs this in generate-sources with Ivy's jar as $1.
# 1. Apache Ivy resolves ivy.xml's Android libraries (AARs): newest version wins, as in Gradle.
# 2. Their classes (and plain jars) are unpacked into target/classes: Maven puts no AAR on a class path.
# 3. aapt compiles app + library resources into target/android/res.apk (Robolectric loads it, see
#    src/test/resources/com/android/tools/test_config.properties) and R.java for the app and every
#    library package (AARs carry no R classes); 4. javac compiles those R classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
A=target/android
rm -rf $A target/classes && mkdir -p $A/aar $A/gen target/classes
java -jar "$1" -ivy ivy.xml -retrieve "$A/lib/[organisation]_[artifact]-[revision].[ext]" >$A/ivy.log || { cat $A/ivy.log; exit 1; }
res=() pkgs=com.melrorio.xime
for f in $A/lib/*.jar; do unzip -qo $f -d target/classes; done
for f in $A/lib/*.aar; do
  d=$A/aar/$(basename $f .aar) && unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  [ ! -d $d/res ] || res+=(-S $d/res)
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# Debian's aapt (Android 10) knows neither <id name=".."/> nor attributes newer than API 29 (android:lStar).
find $A/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)" */>|<item name="\1" type="id"/>|g; /"android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J $A/gen -F $A/res.apk
javac -nowarn -d target/classes $(find $A/gen -name R.java)
