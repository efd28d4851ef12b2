#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, links the resources with Debian's aapt and
# writes Robolectric's test_config.properties. Argument: Capacitor's Android library folder.
set -euo pipefail
cap="$1"
t="$PWD/target"
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
res=(-S src/main/res -S "$cap/src/main/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip -qo "$aar" -d "$dir"
  out="$t/classes"
  case "$name" in monitor|espresso-idling-resource) out="$t/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/>; it takes <item type="id" name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$cap/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/aapt" --extra-packages "$pkgs" -F "$t/resources.ap_"
# The app keeps its own R.java; public.xml pins aapt's ids to the same values.
rm "$t/generated-sources/aapt/com/dorririo/staff/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dorririo.staff
PROPS
# A local stand-in for the download server: vendor.example on loopback, with its key and certificate.
echo "127.0.0.1 localhost vendor.example" > "$t/hosts"
[ -f "$t/vendor.p12" ] || keytool -genkeypair -alias vendor -keyalg RSA -dname CN=vendor.example \
  -ext san=dns:vendor.example -validity 3650 -keystore "$t/vendor.p12" -storepass changeit -keypass changeit
