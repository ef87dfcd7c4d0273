#!/usr/bin/env bash
# Builds the plug-in and the stubs/ stand-in with Maven, then starts the Eclipse IDE with them
# (./eclipse.sh start WORKSPACE) or runs the tests inside the same OSGi runtime (./eclipse.sh test).
set -euo pipefail
cd "$(dirname "$0")"
mode=${1:-}
case "$mode" in start|test) ;; *) echo "usage: $0 start WORKSPACE | test" >&2; exit 2 ;; esac
# The workbench needs a display; a headless machine gets Xvfb.
if [ -z "${DISPLAY:-}" ]; then exec xvfb-run -a -s '-screen 0 1280x1024x24' "$0" "$@"; fi
mvn -q -B package

# Writes CONFIGDIR/config.ini: one jar per bundle symbolic name, this project's and Central's first.
write_config() { # CONFIGDIR APPLICATION EXTRA_JAR...
  local dir=$1 app=$2 bundles="" seen=" " jar bsn
  shift 2
  for jar in "$@" target/bundles/*.jar target/com.bea.workshop.xmlbeans.ui-*.jar \
             /usr/lib/eclipse/plugins/*.jar /usr/share/java/*.jar; do
    bsn=$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed ':a;N;$!ba;s/\n //g' |
          sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p' | tr -d ' ')
    # Debian's org.junit has a manifest that does not parse; the test fragment carries JUnit itself.
    case "$bsn" in ''|org.eclipse.osgi|org.junit|com.google.inject*|javax.enterprise.cdi-api) continue ;; esac
    case "$seen" in *" $bsn "*) continue ;; esac
    seen="$seen$bsn "
    bundles="$bundles,reference:file:$(readlink -f "$jar")"
    [ "$bsn" = org.apache.felix.scr ] && bundles="$bundles@1:start"
  done
  rm -rf "$dir" && mkdir -p "$dir"
  printf '%s\n' "osgi.bundles=${bundles#,}" osgi.bundles.defaultStartLevel=4 \
    "eclipse.application=$app" > "$dir/config.ini"
}

osgi="java -jar /usr/share/java/eclipse-osgi.jar"
if [ "$mode" = start ]; then
  write_config target/ide org.eclipse.ui.ide.workbench
  exec $osgi -configuration target/ide -data "${2:?workspace folder}" -consoleLog -clean
fi
write_config target/test com.bea.workshop.xmlbeans.ui.tests target/tests.jar
rm -rf target/test-workspace
$osgi -configuration target/test -data target/test-workspace -consoleLog -clean | tee target/test.log && \
grep -Eq '^[0-9]+ passed, 0 failed$' target/test.log
