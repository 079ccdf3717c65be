#!/bin/sh
# Stand-in for the bundled Windows runtime that the Launcher expects. No Windows Java exists here,
# so this lays out a runtime of this machine's Java with jlink and adds bin/javaw.exe, a script
# that runs that runtime's java with the arguments it gets.
# Usage: sh stubs/make-runtime.sh [folder]   (target/runtime when no folder is given)
set -eu
out="${1:-target/runtime}"
rm -rf "$out"
jlink --add-modules java.se,jdk.unsupported --no-header-files --no-man-pages --output "$out"
printf '#!/bin/sh\nexec "$(dirname "$0")/java" "$@"\n' > "$out/bin/javaw.exe"
chmod +x "$out/bin/javaw.exe"
