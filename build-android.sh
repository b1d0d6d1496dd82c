#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources) with the JDK's home and the AARs it resolved:
# unpacks each AAR's classes into target/classes, builds the resource table with aapt (ids fixed
# by res/values/public.xml) and the libraries' R classes, and compiles the P2P stand-in in stubs/.
set -e
jdk=$1; shift
out=target; classes=$out/classes; gen=$out/gen
rm -rf "$gen" "$out/aar"; mkdir -p "$classes" "$gen" "$out/native"
res=(); packages=()
for aar in "$@"; do
  dir=$out/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  # Status 11: the AAR has no res/.
  unzip -qqo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" || [ $? = 11 ]
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no <id name=".."/> tag in values.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $out/resources.ap_ -J "$gen"
# The committed R.java is the project's own.
rm "$gen/com/velvoza/R.java"
"$jdk/bin/javac" -nowarn -d "$classes" $(find "$gen" -name '*.java')
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/gpt123_p2p_mobile.c \
  -o $out/native/libgpt123_p2p_mobile.so
