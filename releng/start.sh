#!/bin/bash
# Builds the plug-in, assembles an Eclipse IDE workbench with it and the stubs bundle
# (releng/ide/target/eclipse) and starts it. Without a DISPLAY it starts under Xvfb.
# usage: releng/start.sh [workspace-dir] [server-data-file]
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
WS=$(realpath -m "${1:-$ROOT/target/workspace}")
DATA=$(realpath -m "${2:-$ROOT/stubs/data/projects.txt}")
E=$ROOT/releng/ide/target/eclipse
mvn -B -q -f "$ROOT/releng/pom.xml" -DskipTests verify
# config.ini lists every bundle; stale framework caches are dropped, they hide a changed plug-in
C=$E/configuration
mkdir -p "$C" "$WS" "$E/user-home"
find "$C" -mindepth 1 -maxdepth 1 -exec rm -rf {} +
bundles=()
for j in "$E"/plugins/*.jar; do
  name=$(basename "$j")
  mf=$(unzip -p "$j" META-INF/MANIFEST.MF | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g')
  bsn=$(printf '%s\n' "$mf" | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
  case "$bsn" in
    ""|org.eclipse.osgi|org.eclipse.equinox.launcher) continue;;
    org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) bundles+=("reference:file:$name@2:start");;
    org.eclipse.core.runtime) bundles+=("reference:file:$name@start");;
    *) bundles+=("reference:file:$name");;
  esac
done
cat > "$C/config.ini" <<INI
osgi.framework=file:plugins/$(cd "$E/plugins" && ls org.eclipse.osgi-[0-9]*.jar)
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.configuration.cascaded=false
INI
RUN=(java -Xmx1g -Duser.home="$E/user-home" -Dcom.vd.cc.server.data="$DATA"
  -jar "$(ls "$E"/plugins/org.eclipse.equinox.launcher-[0-9]*.jar)"
  -configuration "$C" -data "$WS" -application org.eclipse.ui.ide.workbench -consoleLog)
if [ -z "${DISPLAY:-}" ]; then exec xvfb-run -a -s "-screen 0 1280x1024x24" "${RUN[@]}"; fi
exec "${RUN[@]}"
