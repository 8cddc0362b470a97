#!/bin/bash
# The Android build's resource step, run by Maven before compiling: unpacks each AAR (its classes
# into target/classes, its res for aapt) and each plain jar, packages the manifest, every res dir
# and the assets with Debian's aapt into one resource APK, writes the libraries' R classes and the
# file through which Robolectric finds the APK.
set -e
T=target; C=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/assets $T/generated-sources/r
mkdir -p $T/classes/com/android/tools $T/assets $T/generated-sources/r
res=(-S src/main/res -S $C/res); pkgs=com.getcapacitor.android
for j in $T/aar/*.jar; do unzip -qqo $j -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
for a in $T/aar/*.aar; do
    d=$T/aar-x/$(basename $a .aar)
    mkdir -p $d && unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qqo $j -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
    if [ -d $d/res ]; then
        # aapt v1 knows neither <id name=…/> in values nor the newer framework attr android:lStar.
        find $d/res -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e '/<attr name="android:lStar"/d' {} +
        res+=(-S $d/res); pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
    fi
done
cp -r src/main/assets/. $C/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_ \
    -J $T/generated-sources/r --extra-packages $pkgs
# cx.vkm.app.R is the hand-written class in src/main/java; public.xml keeps its ids in the APK.
rm $T/generated-sources/r/cx/vkm/app/R.java
cat > $T/classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=cx.vkm.app
EOT
