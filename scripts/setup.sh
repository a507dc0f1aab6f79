#!/usr/bin/env bash
# Installs what the Maven build needs beyond Maven Central: Debian's aapt and the framework
# resources it links against, and React Native's prebuilt AAR from its npm package (into .rn/).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
if [ ! -f .rn/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.pom ]; then
  rm -rf .rn && mkdir -p .rn
  (cd .rn && npm pack --silent react-native@0.59.10 >/dev/null && tar xzf react-native-0.59.10.tgz package/android && rm react-native-0.59.10.tgz)
fi
