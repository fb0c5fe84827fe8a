#!/bin/sh
# Stand-in for the maker's native sleep-analysis library "algorithm": not the maker's algorithm: plain arithmetic so
# the app's code runs. Builds it for this machine's architecture: sh stubs/algorithm/build.sh OUTDIR writes
# OUTDIR/libalgorithm.so from algorithm.c, against the JNI headers of the JDK in JAVA_HOME, or else of the JDK that
# holds javac.
set -e
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
if [ -n "$JAVA_HOME" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
  jdk=$JAVA_HOME
else
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libalgorithm.so" "$here/algorithm.c"
