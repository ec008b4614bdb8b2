#!/usr/bin/env bash
# What Gradle's Android plugin would do, for Maven (run by pom.xml at generate-sources; $1 is
# Maven's local repository): Capacitor Android 7.4.4's sources from npm, the classes of the
# androidx AARs and jars in target/classes, and Debian's aapt making the library R classes and
# the resource APK that Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
repo=$1 t=target/android
mkdir -p $t/aar target/classes target/test-classes/com/android/tools
[ -d $t/capacitor ] || (cd $t && npm pack -q @capacitor/android@7.4.4 >/dev/null &&
  tar xzf capacitor-android-7.4.4.tgz && mv package/capacitor/src/main capacitor)

# The closure of Capacitor's and the plugin's androidx dependencies, listed flat (Maven can't
# resolve androidx's own POMs); ":jar" marks plain jars.
res=() pkgs=com.getcapacitor.android
while IFS=: read -r g a v p; do
  p=${p:-aar} f=$repo/${g//.//}/$a/$v/$a-$v.$p d=$t/aar/$g.$a
  [ -f "$f" ] || mvn -q dependency:get -Dmaven.repo.local="$repo" -Dartifact=$g:$a:$v:$p -Dtransitive=false
  if [ $p = jar ]; then unzip -qo "$f" -d target/classes; continue; fi
  [ -d $d ] || unzip -qo "$f" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d target/classes; fi; done
  if [ -d $d/res ]; then res+=(-S $d/res); fi
  pkgs+=:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2)
done <<'LIST'
androidx.activity:activity:1.9.2
androidx.annotation:annotation:1.8.1:jar
androidx.annotation:annotation-experimental:1.4.1
androidx.annotation:annotation-jvm:1.8.1:jar
androidx.appcompat:appcompat:1.7.0
androidx.appcompat:appcompat-resources:1.7.0
androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0
androidx.biometric:biometric:1.1.0
androidx.collection:collection:1.4.2:jar
androidx.collection:collection-jvm:1.4.2:jar
androidx.concurrent:concurrent-futures:1.1.0:jar
androidx.coordinatorlayout:coordinatorlayout:1.2.0
androidx.core:core:1.15.0
androidx.core:core-ktx:1.13.0
androidx.cursoradapter:cursoradapter:1.0.0
androidx.customview:customview:1.0.0
androidx.drawerlayout:drawerlayout:1.0.0
androidx.emoji2:emoji2:1.3.0
androidx.emoji2:emoji2-views-helper:1.2.0
androidx.fragment:fragment:1.8.4
androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-common:2.6.2:jar
androidx.lifecycle:lifecycle-livedata:2.0.0
androidx.lifecycle:lifecycle-livedata-core:2.6.1
androidx.lifecycle:lifecycle-process:2.4.1
androidx.lifecycle:lifecycle-runtime:2.6.2
androidx.lifecycle:lifecycle-viewmodel:2.6.1
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1
androidx.loader:loader:1.0.0
androidx.profileinstaller:profileinstaller:1.3.1
androidx.resourceinspection:resourceinspection-annotation:1.0.1:jar
androidx.savedstate:savedstate:1.2.1
androidx.startup:startup-runtime:1.1.1
androidx.test:monitor:1.8.0
androidx.tracing:tracing:1.2.0
androidx.vectordrawable:vectordrawable:1.1.0
androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.viewpager:viewpager:1.0.0
androidx.webkit:webkit:1.12.1
com.google.guava:listenablefuture:1.0:jar
org.apache.cordova:framework:10.1.1
org.jetbrains:annotations:13.0:jar
org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar
org.jetbrains.kotlin:kotlin-stdlib-common:1.8.22:jar
org.jetbrains.kotlin:kotlin-stdlib-jdk7:1.6.21:jar
org.jetbrains.kotlin:kotlin-stdlib-jdk8:1.6.21:jar
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4:jar
org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4:jar
LIST
rm -f target/classes/module-info.class

# Debian's aapt is v1: it reads neither aapt2's <id name="x"/> nor core's android:lStar, which
# Android 10's framework lacks (androidx.core still reads R.styleable.ColorStateListItem_android_lStar).
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|; \|<attr name="android:lStar"/>|d' $t/aar/*/res/values/values.xml
rm -rf $t/r $t/assets && mkdir -p $t/r $t/assets
cp -r src/main/assets/. $t/capacitor/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $t/capacitor/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs \
  -J $t/r -F $t/resources.ap_
rm -r $t/r/br # the app's R is src/main/java/br/com/torberia/ravvo/pro/R.java
sed -i 's/\( *public static final int ColorStateListItem\)_lStar\( = [^;]*;\)/&\n\1_android_lStar\2/' \
  $(grep -rl ColorStateListItem_lStar $t/r)
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=br.com.torberia.ravvo.pro
EOF
