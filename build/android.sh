#!/bin/bash
# Run by Maven in `initialize`: unpacks the Android libraries that dependency:copy put in
# target/libs into target/classes, and builds R and the resource apk that Robolectric reads
# with Debian's aapt (apt-get install aapt android-framework-res unzip).
set -e
t=target
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes
res=() packages=()
for aar in $t/libs/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id> nor android:lStar (API 31; framework-res is API 29).
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
for jar in $t/libs/*.jar; do unzip -qo "$jar" -d $t/classes -x 'META-INF/MANIFEST.MF'; done
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
