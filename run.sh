#!/usr/bin/env bash
# Builds Pipex, starts the stand-in ad server and runs the MIDlet in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
java -cp "$CP" AdServer 8642 &
server=$!
trap 'kill $server' EXIT
java -cp "$CP" org.microemu.app.Main --usesystemclassloader --propertiesjad pipex.jad WRAPPER
