#!/bin/bash
# The Android part of the build, run by Maven (antrun, phase generate-sources) from the project's root:
# unpacks the AARs' classes onto the class path, makes the asset databases (and the stand-in server's sample
# databases) from their SQL, makes R.java and the resource package with aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets $T/aar-res

extra_res=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  fi
  case "$name" in play-services-basement-*) extra_res=(-S "$dir/res" --auto-add-overlay --extra-packages com.google.android.gms.common) ;; esac
done

cp -r src/main/assets/. $T/assets/
mkdir -p $T/assets/databases
for sql in src/main/sql/*.sql; do
  db=$T/assets/databases/$(basename "$sql" .sql).db
  rm -f "$db"
  sqlite3 "$db" < "$sql"
done

# The stand-in server's sample databases (stubs/host/standin/SpeciesServer), from their SQL in stubs/data
find stubs/data -name '*.sql' | while read -r sql; do
  db=$T/sample/${sql#stubs/data/}
  mkdir -p "$(dirname "$db")"
  rm -f "${db%.sql}.db"
  sqlite3 "${db%.sql}.db" < "$sql"
done

aapt package -f -m -J $T/generated-sources/r --custom-package com.quaratec.bioguide -M src/main/AndroidManifest.xml -S src/main/res "${extra_res[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
# An APK holds its code as classes.dex; the app reads that entry's time as its build date
(cd $T && : > classes.dex && zip -q resources.ap_ classes.dex)

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.quaratec.bioguide
EOF
