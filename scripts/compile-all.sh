#!/bin/bash
# Compiles every file of src/main/java and stubs/, the ones pom.xml leaves out too, and prints the
# errors per file and their total. It never fails the build: it shows the work that remains.
cd "$(dirname "$0")/.."
mvn -q -B generate-sources dependency:build-classpath -Dmdep.includeScope=compile \
  -Dmdep.outputFile=target/compile-classpath.txt || exit 1
out=target/all-classes; rm -rf "$out"; mkdir -p "$out"
find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null | sed 's/.*/"&"/' > target/all-sources.txt
javac -nowarn -encoding UTF-8 -proc:none -Xmaxerrs 100000 -d "$out" -sourcepath "$out" \
  -cp "target/aar-classes:$(cat target/compile-classpath.txt)" @target/all-sources.txt > target/compile-all.log 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error:' target/compile-all.log | sed -E 's/:[0-9]+: error:.*//' | sort | uniq -c | sort -rn
echo "total: $(grep -cE '\.java:[0-9]+: error:' target/compile-all.log) errors in $(grep -E '\.java:[0-9]+: error:' target/compile-all.log | sed -E 's/:[0-9]+: error:.*//' | sort -u | wc -l) files (details: target/compile-all.log)"
