#!/bin/sh
# Stand-in for the game's scene download server: serves the scene packs that the build leaves out
# of the JAR (target/server/s40_ch_1_0_mbox/NAME.png) over HTTP on this machine, with Python's
# http.server. The JAD's Download-URL points at it (port 8765 unless given).
cd "$(dirname "$0")/../target/server" && exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1
