#!/usr/bin/env bash
# Run by Maven in generate-sources (exec-maven-plugin): the one exclusion list that both compilers honour.
# target/staged-src = src/main/java less the files named in build-excludes.txt (paths under src/main/java;
# a line ending in "/" excludes a whole folder), plus the stand-ins under stubs/*/java (not stubs/server,
# which the tests start). Kotlin and javac both compile only target/staged-src.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/staged-src
rm -rf $OUT && mkdir -p $OUT
list=$(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' build-excludes.txt)
exact=$(grep -v '/$' <<< "$list" || true)
folders=$(grep '/$' <<< "$list" | sed 's|^|^|' || true)
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | { if [ -n "$exact" ]; then grep -vxF -f <(echo "$exact") || true; else cat; fi; } \
  | { if [ -n "$folders" ]; then grep -v -f <(echo "$folders") || true; else cat; fi; } \
  | (cd src/main/java && xargs -r -d "\n" cp --parents -t "../../../$OUT")
for d in stubs/*/java; do
  [ -d "$d" ] && [ "$d" != stubs/server/java ] && cp -r "$d/." $OUT/
done
echo "stage-sources: $(find $OUT -type f | wc -l) files staged"
