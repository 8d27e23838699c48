#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar, puts their
# classes into target/classes and packages the resources with Debian's aapt into target/app.ap_. The app's
# ids are pinned by res/values/public.xml; aapt writes the R classes that the AndroidX libraries read.
set -eu
cd "$(dirname "$0")"
target=target
rm -rf $target/generated-sources/aapt
mkdir -p $target/classes $target/generated-sources/aapt
res='' packages=''
for aar in $target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $target/classes; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31).
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; /android:lStar/d' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  -F $target/app.ap_ -m -J $target/generated-sources/aapt --custom-package androidx.core --extra-packages "${packages#:}"
