#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path,
# rewrites the aapt2-only forms in their resources for Debian's aapt, and makes R for the app and
# every library package together with the compiled resources (.ap_) that Robolectric reads.
set -euo pipefail
target=$PWD/target
aars=$target/aars
rm -rf "$aars/unpacked" "$target/generated-sources/r"
mkdir -p "$aars/unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
res=() packages=()
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ $scope = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
      find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$aars/android-all-14.jar" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.welberel.justwalking
PROPS
