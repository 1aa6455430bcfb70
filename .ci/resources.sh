#!/usr/bin/env bash
# 리소스 단계: AAR 풀기 → 라이브러리 res 보정 → aapt로 R.java와 resources.ap_ 만들기 → R 컴파일.
# Maven(generate-sources)에서 실행된다. 자세한 배경은 ../shared/BUILD.md.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/gen $T/libs

# 1) AAR 풀기 (한 번만): 클래스는 classes/ (테스트용 androidx.test는 test-classes/), res는 libs/<이름>/
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/libs/$name
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  out=$T/classes
  case "$name" in androidx.test*) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  if [ -d "$d/res" ]; then
    # API 30 이상 전용 폴더는 aapt v1(API 29)이 못 읽는다
    find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
    # material의 <macro>(aapt2 전용): 쓰는 곳을 값으로 바꾸고 정의는 지운다
    files=$(grep -rl --include='*.xml' 'macro' "$d/res" || true)
    if [ -n "$files" ]; then
      perl -0 -i -e '
        my %m; my @f = @ARGV; local $/;
        for (@f) { open my $h, "<", $_; my $t = <$h>; $m{$1} = $2 while $t =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g; }
        $^I = ""; while (<>) { s#\s*<macro name="[^"]*">[^<]*</macro>##g; s#\@macro/([\w.]+)#$m{$1}#g; print; }
      ' $files
    fi
    if grep -rq '@macro/' "$d/res"; then echo "unreplaced @macro in $name" >&2; exit 1; fi
    # values 보정
    find "$d/res" -path '*values*' -name '*.xml' | xargs -r perl -pi -e '
      s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
      s#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="$1" type="dimen">$2</item>#g;
      s#(<attr name="android:[^"]+")\s+format="[^"]*"#$1#g;
      s#<attr format="[^"]*" (name="android:[^"]+")#<attr $1#g;
      s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
    find "$d/res" -path '*layout*' -name '*.xml' | xargs -r perl -pi -e 's#"\@id/#"\@+id/#g'
  fi
  touch "$d/.done"
done

# 2) aapt: 앱 res + 각 라이브러리 res, R.txt가 비지 않은 라이브러리 패키지에도 R을 만든다
args=(); pkgs=()
for d in $T/libs/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -oP 'package="\K[^"]+' "$d/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $T/gen; mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I $FW --extra-packages "$extra" -J $T/gen -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)

# 3) Robolectric 설정
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.torrolix.alarm
EOF
