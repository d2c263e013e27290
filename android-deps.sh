#!/bin/bash
# Packs the libraries of android-deps.txt, R (aapt, with target/app.apk) and the AIDL classes
# into target/android-deps.jar.
set -e
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t"
mkdir -p "$t"/{deps,gen,aar}
x='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
while read -r g v as; do for a in $as; do k=aar; [ "$a" = "${a%.jar}" ] || k=jar
  echo "<dependency><groupId>$g</groupId><artifactId>${a%.jar}</artifactId><version>$v</version><type>$k</type>$x</dependency>"
done; done < android-deps.txt
echo '</dependencies></project>'; } > "$t/deps-pom.xml"
mvn -B -q -f "$t/deps-pom.xml" dependency:copy-dependencies -DoutputDirectory="$t/lib"
res=() pkgs=()
for f in "$t"/lib/*; do case $f in
  *android-all*) ;;
  *.jar) unzip -qo "$f" -d "$t/deps" ;;
  *) d=$t/aar/$(basename "$f"); unzip -q "$f" -d "$d"
    unzip -qn "$d/classes.jar" -d "$t/deps"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    # aapt 1 knows neither <id name=...> nor android:lStar.
    [ ! -d "$d/res" ] || { find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +; res+=(-S "$d/res"); } ;;
esac; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.apk" -J "$t/gen"
aidl -o"$t/gen" src/main/aidl/dev/galletra/mastodonredirect/IUserService.aidl
javac -cp "$t"/lib/android-all*.jar -d "$t/deps" $(find "$t/gen" -name '*.java')
jar cMf "$t/android-deps.jar" -C "$t/deps" .
