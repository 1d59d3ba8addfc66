#!/usr/bin/env bash
# Passo di build chiamato da Maven (generate-sources): Maven non mette gli AAR nel class path,
# quindi qui si scompattano quelli copiati in target/aar e target/aar-test, e aapt genera R e
# il pacchetto delle risorse dalle risorse dell'app e delle librerie.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

scompatta() { # $1 aar, $2 cartella delle classi
  local d=$T/aar-x/$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  return 0
}

# Prima le librerie di supporto, poi androidx: le copie androidx scritte per ultime vincono.
for a in $(ls $T/aar/*.aar | grep -v '/androidx\.') $(ls $T/aar/androidx.*.aar); do scompatta "$a" $T/classes; done
for a in $T/aar-test/*.aar; do scompatta "$a" $T/test-classes; done

# Il primo -S vince: l'app, poi androidx, poi le altre. Le risorse di appcompat-v7, support-compat
# e coordinatorlayout hanno gli stessi nomi delle gemelle androidx e aapt le rifiuta.
res=(-S src/main/res) pacchetti=()
for d in $(ls -d $T/aar-x/androidx.*) $(ls -d $T/aar-x/* | grep -v '/androidx\.'); do
  case "$d" in *support.appcompat-v7-*|*support.support-compat-*|*support.coordinatorlayout-*) ;;
    *) [ -d "$d/res" ] && res+=(-S "$d/res");; esac
  pacchetti+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
extra=$(IFS=:; echo "${pacchetti[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/risorse.apk

cat > $T/test-classes/com/android/tools/test_config.properties <<FINE
android_resource_apk=$PWD/$T/risorse.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ixtavio.postibibliotecacafoscari
FINE
