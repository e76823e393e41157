#!/usr/bin/env python3
"""Adds source paths (relative to the project) to both Kotlin source lists of pom.xml.
Usage: tools/pom-add.py PATH [PATH ...]"""
import sys
pom = open("pom.xml").read()
marker = "\n                <sourceDir>${project.build.directory}/generated-sources/r</sourceDir>\n"
main, profiles = pom.split("  <profiles>", 1)  # the whole-tree profile names all the sources already
for path in sys.argv[1:]:
    line = "\n                <sourceDir>${project.basedir}/%s</sourceDir>" % path.rstrip("/")
    if line + "\n" not in main:
        main = main.replace(marker, line + marker)
open("pom.xml", "w").write(main + "  <profiles>" + profiles)
