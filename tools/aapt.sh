#!/usr/bin/env bash
# Does here what the Android build tools would: unpacks every AAR that Maven copied to target/aar,
# puts its classes onto the class path (target/classes), compiles the app's resources and the
# AARs' with Debian's aapt into R classes and a resources apk, and tells Robolectric where they are.
# Usage: aapt.sh <project folder> <target folder>
set -euo pipefail
base=$1
target=$2
app_package=com.fennorio.safetymeeting
work=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
	dir=$work/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		if [ -f "$jar" ]; then
			unzip -q -o "$jar" -d "$target/classes"
		fi
	done
	# the libraries' manifests and service lists are not the app's
	rm -rf "$target/classes/META-INF"
	if [ -d "$dir/res" ]; then
		# Debian's aapt is older than the AARs: it knows no <id name=".."/> and no android:lStar
		find "$dir/res" -name '*.xml' -exec sed -i -E \
			-e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
			-e '/android:lStar/d' {} +
		res_args+=(-S "$dir/res")
	fi
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# the manifest as the build tools would merge it: placeholders filled in
sed -e "s/\${applicationId}/$app_package/g" "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"

extra=$(printf '%s\n' "${packages[@]}" | grep -v "^$app_package\$" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
	-M "$target/AndroidManifest.xml" "${res_args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$gen" --extra-packages "$extra" \
	-F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
EOT
