#!/bin/bash
# Starts the stand-in paste service and the stand-in server, in the folder server/, with the plug-in;
# commands are read from standard input.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath >&2
CLASSPATH=target/classes:$(cat target/classpath)
export CLASSPATH
java paste.PasteService 8089 &
trap "kill $!" EXIT
java -Dfile.encoding=UTF-8 -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8089 org.bukkit.Server server
