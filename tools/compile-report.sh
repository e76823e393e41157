#!/usr/bin/env bash
# Whole-tree compile report: one compile of all of src/main/java and stubs/ (with kapt) into
# target-whole-tree/, then the error count of each file and in all. Never fails.
# Where kapt itself fails (Dagger), its errors are listed and the compile runs again without kapt.
# Usage: bash tools/compile-report.sh [BUILD_DIR]   (default target; the compile goes to BUILD_DIR-whole-tree)
cd "$(dirname "$0")/.." || exit 0
dir=${1:-$PWD/target}
log=$dir-whole-tree.log
mvn -B -P whole-tree -Dbuild.dir="$dir" compile > "$log" 2>&1
if grep -q 'Failed to execute goal org.jetbrains.kotlin:kotlin-maven-plugin:[^ ]*:kapt' "$log"; then
  echo "== kapt (Dagger) failed: its errors"
  grep -E '^\[ERROR\] (/[^ ]+\.java:[0-9]+: error|error:)' "$log" | sed -E 's#^\[ERROR\] [^ ]*/kaptStubs/compile/#kapt: #' | sort -u
  grep -E '^\[ERROR\] (/[^ ]+\.java:[0-9]+: error|error:)' "$log" | sort -u > "$dir-whole-tree.kapt"
  mvn -B -P whole-tree,whole-tree-nokapt -Dbuild.dir="$dir" compile > "$log.nokapt" 2>&1
  cat "$log.nokapt" >> "$log"
fi
grep -oE '^(\[ERROR\] |e: )(file://[^ ]+:[0-9]+:[0-9]+|/[^ ]+\.java:\[[0-9]+,[0-9]+\]) .*' "$log" | sort -u |
  sed -E 's#^(\[ERROR\] |e: )(file://'"$PWD"'/)?##; s#(:[0-9]+:[0-9]+|:\[[0-9]+,[0-9]+\]) .*##; s#^.*-whole-tree/generated-sources/#generated: #' |
  sort | uniq -c | sort -k2 > "$dir-whole-tree.counts"
echo "== whole-tree compile report: errors per file (all of src/main/java and stubs/)"
cat "$dir-whole-tree.counts"
total=$(awk '{s += $1} END {print s + 0}' "$dir-whole-tree.counts")
files=$(wc -l < "$dir-whole-tree.counts")
echo "== whole-tree compile report: $total errors in $files files (log: $log)"
exit 0
