#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) in the project dir, after maven-dependency-plugin wrote
# target/aars.txt (':'-separated paths of every resolved .aar in the local repository). It
# 1. unpacks each AAR to target/aar/<name>/ and its classes.jar + libs/*.jar into target/classes
#    (so they are on the compile and the test class path),
# 2. runs aapt on the app res + every AAR's res -> target/app.ap_ (resources.arsc, binary manifest, assets) and
#    R.java for bralarex.vpn and every library package that has resources; compiles those into target/classes.
set -e
T=target; FW=/usr/share/android-framework-res/framework-res.apk
RES=""; PKGS=""
rm -rf $T/aar $T/r; mkdir -p $T/aar $T/r $T/classes
for aar in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar $(ls "$d"/libs/*.jar 2>/dev/null); do unzip -qo "$j" -d $T/classes; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt (v1) rejects what aapt2 accepts: <id name=".."/>, format=".." on android: attrs, forward "@id/" refs
    sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
        -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' -e 's/"@id\//"@+id\//g' "$d"/res/*/*.xml
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
rm -rf $T/classes/META-INF   # library jars' manifests/services files must not pile up in our output
aapt package -f -m --auto-add-overlay --no-version-vectors -I $FW -M src/main/AndroidManifest.xml \
  -S src/main/res $RES -A src/main/assets --extra-packages "${PKGS#:}" -J $T/r -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
