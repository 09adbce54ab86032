#!/bin/bash
# Starts the program: builds, starts the API server stand-in on 127.0.0.1:8089 (the port that
# R.string.BASE_SERVER_API_URL names), launches the launcher activity under Robolectric through the
# manifest's Application, and writes target/start/screen.png and target/start/views.txt.
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.printSummary=false
