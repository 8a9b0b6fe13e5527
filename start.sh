#!/bin/sh
# Builds the MIDlet and starts it in MicroEmulator's window on a 240x320 screen, with the
# stand-ins of stubs/: the karaoke service and SMS network on loopback, and a silent sound card.
cd "$(dirname "$0")" || exit 1
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
ALSA_CONFIG_PATH="$PWD/stubs/asound.conf" exec java \
  -cp "target/test-classes:$(cat target/classpath.txt)" standin.ContentService \
  --impl standin.SmsNetwork --resizableDevice 240 320 "$@" \
  --appclasspath target/karaoke.jar --propertiesjad target/karaoke.jad com.veldetra.KaraokeMain
