#!/usr/bin/env bash
# Stand-in start: builds the plug-ins and the stand-ins, starts the stand-in profile service on
# 127.0.0.1, then the stand-in server in run/ with TrustManager, WorldNotifier and GroupManager in
# run/plugins. Type the server's lines (see README.md); "stop" or the end of input ends it.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
mkdir -p run/plugins
cp 001_trustmanager/target/trustmanager.jar 002_worldnotifier/target/worldnotifier.jar \
	stubs/groupmanager/target/groupmanager.jar run/plugins/
port=${PROFILES_PORT:-25580}
java -cp stubs/server/target/server.jar stubs.profiles.ProfileService "$port" stubs/accounts.txt &
service=$!
trap 'kill $service' EXIT
cd run
java -Dtrustmanager.profiles.url="http://127.0.0.1:$port/profiles/minecraft" -jar ../stubs/server/target/server.jar
