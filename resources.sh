#!/bin/sh
# Run by the build (generate-sources): unpacks the AARs that target/libs holds, puts their classes
# and the jars' on the class path, and links the app's resources and assets with Capacitor's and
# the AARs' into target/resources.apk with Debian's aapt, writing the libraries' R classes.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf aar assets r && mkdir -p aar assets/public r classes test-classes
res="-S ../src/main/res -S ../$cap/res"
packages=
for aar in libs/*.aar; do
	dir=aar/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
	if [ -d "$dir/res" ]; then
		# aapt v1 takes no <id name="x"/> shorthand in values.
		find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
		res="$res -S $dir/res"
	fi
	packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
for jar in libs/*.jar; do unzip -qo "$jar" -d classes; done
for aar in test-libs/*.aar; do unzip -p "$aar" classes.jar > test.jar && unzip -qo test.jar -d test-classes; done
cp -r "../$cap/assets/." ../src/main/assets/. assets/
cp ../stubs/index.html assets/public/
aapt package -f -m --auto-add-overlay $res -M ../src/main/AndroidManifest.xml -A assets \
	-I android-all-14-robolectric-10818077.jar -J r --custom-package com.getcapacitor.android \
	--extra-packages "${packages#:}" -F resources.apk
