#!/bin/bash
# Compiles the native-lib stand-in: build-jni.sh <java.home> <out.so> <src.c>. Builds nothing when <src.c> is missing.
set -e
jh=$1 out=$2 src=$3
[ -f "$src" ] || exit 0
[ -f "$out" ] && [ "$out" -nt "$src" ] && exit 0
for h in "$jh" "$jh/.." "$JAVA_HOME" "$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"; do
  [ -n "$h" ] && [ -f "$h/include/jni.h" ] && break
done
mkdir -p "$(dirname "$out")"
gcc -shared -fPIC -O2 -I"$h/include" -I"$h/include/linux" -o "$out" "$src"
