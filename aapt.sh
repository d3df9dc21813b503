# Unzips the AARs that copy-dependencies put in target/aar, puts their classes in target/classes,
# and runs Debian's aapt over the app's resources and theirs, writing R for every package.
set -e
T=${1:-target}
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r $T/classes
S=""; P=""
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ]; then
    S="$S -S $d/res"
    sed -i 's/<id name=/<item type="id" name=/g' $d/res/values*/*.xml 2>/dev/null || true
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && P="$P:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${P#:}
