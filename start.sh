#!/bin/sh
# Starts the browser stand-in (stubs/browser) on the page URL given, with the plug-in and the
# stand-ins on the boot class path, as in the browser's JVM. Standard input takes stop, start, quit.
# BOOT_EXTRA adds folders to the boot class path and MAIN names another main class (the tests).
here=$(cd "$(dirname "$0")" && pwd)
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
exec java -Djava.security.manager=allow \
  -Djava.security.policy="$here/src/main/resources/plugin.policy" \
  --add-exports java.desktop/sun.awt.image=ALL-UNNAMED \
  -Xbootclasspath/a:"$here/target/classes${BOOT_EXTRA:+:$BOOT_EXTRA}" \
  -Dsun.boot.library.path="$java_home/lib:$here/target" \
  "${MAIN:-browser.Browser}" "$@"
