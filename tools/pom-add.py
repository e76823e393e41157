#!/usr/bin/env python3
"""Adds source paths (relative to the project) to both Kotlin source lists of pom.xml.
Usage: tools/pom-add.py PATH [PATH ...]"""
import sys
pom = open("pom.xml").read()
marker = "                <sourceDir>${project.build.directory}/generated-sources/r</sourceDir>\n"
for path in sys.argv[1:]:
    line = "                <sourceDir>${project.basedir}/%s</sourceDir>\n" % path.rstrip("/")
    if line not in pom:
        pom = pom.replace(marker, line + marker)
open("pom.xml", "w").write(pom)
