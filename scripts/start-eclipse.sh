#!/usr/bin/env bash
# Builds the plug-in and starts it, in the foreground on $DISPLAY, in its host: the Eclipse 4.38
# IDE workbench under Equinox, its bundles from Maven Central as pinned in ../shared.
# Usage: scripts/start-eclipse.sh [--browser] [WORKSPACE]
#   --browser  turn the plug-in's embedded browser on (-Dcom.tallarix.jxb.enabled=true)
#   WORKSPACE  default target/workspace
set -euo pipefail
jvm=()
if [ "${1:-}" = --browser ]; then jvm+=(-Dcom.tallarix.jxb.enabled=true); shift; fi
ws=$(realpath -m "${1:-$(dirname "$0")/../target/workspace}") # before cd: relative to the caller
cd "$(dirname "$0")/.."
host=$PWD/target/host
mvn -B -q -DskipTests package

if [ ! -f "$host/plugins/.done" ]; then # gathered once; .done marks a complete gathering
  rm -rf "$host" && mkdir -p "$host/plugins" "$host/batik"
  dep() { echo "<dependency><groupId>${1%%:*}</groupId><artifactId>${1#*:}</artifactId>${2:+<version>$2</version>}</dependency>"; }
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>host</artifactId>'
    echo '<version>1</version><packaging>pom</packaging><dependencyManagement><dependencies>'
    # Eclipse POMs use open ranges that float to Java 21 bundles: pin every artifact.
    grep -v '^#' ../shared/eclipse-4.38-pins.tsv | while IFS=$'\t' read -r ga v; do dep "$ga" "${v%% *}"; done
    echo '</dependencies></dependencyManagement><dependencies>'
    # No Eclipse POM pulls these in, yet the workbench needs them.
    for ga in org.eclipse.platform:org.eclipse.{ui.ide.application,swt.svg,equinox.event} \
      org.apache.felix:org.apache.felix.scr jakarta.annotation:jakarta.annotation-api; do dep "$ga"; done
    dep org.osgi:org.osgi.service.component 1.5.1; dep org.osgi:org.osgi.util.promise 1.3.0
    dep org.osgi:org.osgi.util.function 1.2.0
    # Started with java -jar, org.eclipse.osgi keeps the framework running after the workbench
    # closes, so no bundle is stopped; the 4.38 launcher shuts it down.
    dep org.eclipse.platform:org.eclipse.equinox.launcher 1.7.100; echo '</dependencies></project>'
  } > "$host/pom.xml"
  mvn -B -q -f "$host/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies \
    -DoutputDirectory="$host/lib"
  # e4.ui.css.core requires a bundle org.apache.batik.css, which Maven Central has only as plain jars.
  ver=$(basename "$host"/lib/batik-css-*.jar .jar); ver=${ver#batik-css-}
  for j in "$host"/lib/{batik-,xmlgraphics-commons-,xml-apis-ext-}*.jar; do unzip -qo "$j" -d "$host/batik"; rm "$j"; done
  rm -r "$host/batik/META-INF"
  # One package a line (continued): a manifest line may not pass 512 bytes.
  pkgs=$(cd "$host/batik" && find . -name '*.class' -printf '%h\n' | sort -u | sed 's,^\./,,; s,/,.,g' |
    sed "/^org\.w3c\.css\.sac$/s/$/;version=\"1.3.0\"/; /version=/!s/$/;version=\"$ver\"/; \$!s/$/,/; 2,\$s/^/ /")
  printf '%s\n' 'Bundle-ManifestVersion: 2' 'Bundle-SymbolicName: org.apache.batik.css' "Bundle-Version: $ver" \
    "Export-Package: $pkgs" 'DynamicImport-Package: *' > "$host/batik.mf" # imports: commons-io/logging, JRE
  jar cfm "$host/plugins/org.apache.batik.css-$ver.jar" "$host/batik.mf" -C "$host/batik" .
  for j in "$host"/lib/*.jar; do # bundles only, not compile-time jars such as animal-sniffer-annotations
    [[ $(unzip -p "$j" META-INF/MANIFEST.MF) != *Bundle-SymbolicName:* ]] || mv "$j" "$host/plugins/"
  done
  touch "$host/plugins/.done"
fi

bundles=() # all but the framework itself; the plug-in once it is built
for j in "$host"/plugins/*.jar target/com.tallarix.oauth.rice-1.0.0.jar; do
  case $(basename "$j") in
    org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) continue ;;
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s=@2:start ;;
    org.eclipse.core.runtime-*) s=@start ;;
    *) s= ;;
  esac
  [ ! -f "$j" ] || bundles+=("reference:file:$(realpath "$j")$s")
done
mkdir -p "$host/configuration"
# osgi.clean: the plug-in jar is rebuilt each time, so do not trust the cached framework state.
# bootdelegation: SWT_AWT's native code loads sun.awt.X11.XEmbeddedFrame through SWT's bundle loader.
printf '%s\n' "osgi.bundles=$(IFS=,; echo "${bundles[*]}")" osgi.bundles.defaultStartLevel=4 osgi.clean=true \
  eclipse.application=org.eclipse.ui.ide.workbench 'org.osgi.framework.bootdelegation=sun.awt,sun.awt.*' \
  > "$host/configuration/config.ini"

# SWT_AWT (embedded browser, AWT dialogs beside SWT) reaches into AWT's X11 internals, closed on Java 17.
exec java --add-opens java.desktop/sun.awt.X11=ALL-UNNAMED --add-opens java.desktop/sun.awt=ALL-UNNAMED \
  "${jvm[@]}" -Dosgi.framework="file:$host/plugins/org.eclipse.osgi-3.24.0.jar" \
  -jar "$host/plugins/org.eclipse.equinox.launcher-1.7.100.jar" -install "$host" \
  -configuration "$host/configuration" -data "$ws" -consoleLog -nosplash
