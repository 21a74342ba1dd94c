#!/bin/bash
# Starts the editor: builds the runtime when runtime/target/plugins is missing, writes its configuration/config.ini,
# starts the stand-in eXist server (stubs/) unless one answers on port EXIST_PORT (8080), uses Xvfb when there is
# no display, and starts the editor again when it exits with 23 (a restart).
# DORDAVAN_HOME (~/.dordavan) holds configuration/ and workspace/; DORDAVAN_BUNDLES adds bundles to start.
cd "$(dirname "$0")" || exit 1
if [ -z "$DISPLAY" ]; then
	exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
fi
plugins=$PWD/runtime/target/plugins
[ -d "$plugins" ] || mvn -q -B package -DskipTests || exit 1
home=${DORDAVAN_HOME:-$HOME/.dordavan}
port=${EXIST_PORT:-8080}
mkdir -p "$home/configuration"
bundles="org.apache.felix.scr.jar@2:start,org.eclipse.equinox.common.jar@2:start,org.eclipse.equinox.event.jar@2:start,org.eclipse.core.runtime.jar@start"
for jar in "$plugins"/*.jar; do
	case ${jar##*/} in
		org.eclipse.osgi.jar | org.eclipse.equinox.launcher.jar | org.apache.felix.scr.jar | org.eclipse.equinox.common.jar | org.eclipse.equinox.event.jar | org.eclipse.core.runtime.jar) ;;
		*) bundles="$bundles,${jar##*/}" ;;
	esac
done
cat > "$home/configuration/config.ini" <<INI
osgi.bundles=$bundles${DORDAVAN_BUNDLES:+,$DORDAVAN_BUNDLES}
osgi.bundles.defaultStartLevel=4
eclipse.application=de.dordavan.editor.application
org.eclipse.swt.internal.SessionManagerDBus.disable=true
INI
if ! (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; then
	java -cp "$plugins/de.dordavan.stubs.jar" de.dordavan.stubs.ExistServer "$port" &
	server=$!
	trap 'kill $server; wait $server' EXIT
	until (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; do sleep 0.2; done
fi
while true; do
	java $DORDAVAN_VMARGS -Dosgi.framework="file:$plugins/org.eclipse.osgi.jar" -jar "$plugins/org.eclipse.equinox.launcher.jar" \
		-configuration "$home/configuration" -data "$home/workspace" -clean -consoleLog "$@"
	code=$?
	[ $code = 23 ] || exit $code
done
