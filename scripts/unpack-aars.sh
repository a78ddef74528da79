#!/usr/bin/env bash
# Unzips the classes of each AAR in $1 (classes.jar and libs/*.jar) into the class folder $2.
set -euo pipefail
src=$1; out=$2; stamp=$out/.aars-unpacked
mkdir -p "$out"
[ -f "$stamp" ] && [ -z "$(find "$src" -name '*.aar' -newer "$stamp")" ] && exit 0
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
for aar in "$src"/*.aar; do
  rm -rf "$tmp"/*
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$out" 2>/dev/null || true
  done
done
touch "$stamp"
