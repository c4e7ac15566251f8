#!/bin/bash
# Does for Maven what Android's build does with AARs and resources: unpacks each AAR that
# target/aar-files holds, puts its classes.jar on the class path (androidx.test's monitor on the
# test class path only), links the app's, Capacitor's and the AARs' resources with Debian's aapt,
# together with Capacitor's and the app's assets, into target/resources.ap_, and makes the library
# R classes.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/generated-sources/r target/assets
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r target/assets
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "target/aar/$name"
  case "$name" in
    monitor-*) classes=target/test-classes ;;
    *) classes=target/classes ;;
  esac
  [ -f "target/aar/$name/classes.jar" ] && unzip -q -o "target/aar/$name/classes.jar" -d "$classes"
  if [ -d "target/aar/$name/res" ]; then
    # aapt 1 knows ids only in their long form, and Debian's framework has no android:lStar.
    find "target/aar/$name/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"/d' -e 's/android:lStar="[^"]*"//g' {} +
    resources+=(-S "target/aar/$name/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "target/aar/$name/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=":$package"
done
cp -r "$capacitor/assets/." src/main/assets/. target/assets/
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
  --extra-packages "$packages" -m -J target/generated-sources/r -A target/assets -F target/resources.ap_
# The app's own R.java, whose ids public.xml fixes, stays the source of ch.brilavia.app.R.
rm -f target/generated-sources/r/ch/brilavia/app/R.java
