# Makes R and target/resources.ap_ with Debian's aapt, and puts the AARs' classes on the class path.
set -e
T=target; RES=""; PKGS=""
trap 'rm -rf $T/aar' EXIT
mkdir -p $T/classes $T/r
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf $d
  unzip -qo $aar -d $d
  unzip -qo $d/classes.jar -d $T/classes
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  --extra-packages ${PKGS#:} -J $T/r -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
