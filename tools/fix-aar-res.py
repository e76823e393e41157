#!/usr/bin/env python3
"""Rewrite AAR resources (made for aapt2) so Debian's aapt (aapt1) accepts them.
Usage: fix-aar-res.py <dir-with-unpacked-aars>   (edits <dir>/*/res/** in place)
 - <id name="x"/>                      -> <item type="id" name="x"/>
 - <macro name="m">V</macro> (material) -> removed; every @macro/m is replaced by V
 - <attr format=".." name="android:x"/> -> format dropped (aapt1: "already been defined")
 - <dimen name="x">30%</dimen>        -> <item type="dimen" format="fraction" name="x">30%</item>
 - "@id/x" in XML files -> "@+id/x" (aapt1 does not allow forward references to ids)
 - res/*-vNN folders for API levels past 29 are removed: aapt links against Debian's
   framework-res.apk (API 29), which lacks their attributes and colours (android:lStar, ...)
 - <attr name="android:lStar"/> in a styleable -> <attr name="android_lStar" format="float"/>,
   an own attribute that keeps the R.styleable field names the library classes read
"""
import glob, os, re, shutil, sys

root = sys.argv[1]
for d in glob.glob(os.path.join(root, "*", "res", "*-v*")):
    m = re.search(r"-v(\d+)$", d)
    if m and int(m.group(1)) > 29:
        shutil.rmtree(d)
files = glob.glob(os.path.join(root, "*", "res", "**", "*.xml"), recursive=True)
macro_re = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)
macros = {}
for f in files:
    if "/values" in f:
        with open(f, encoding="utf-8") as fh:
            for name, val in macro_re.findall(fh.read()):
                macros[name] = val.strip()
use_re = re.compile(r'@macro/([A-Za-z0-9_.]+)')


def expand(m):
    v = macros[m.group(1)]
    while v.startswith("@macro/"):
        v = macros[v[len("@macro/"):]]
    return v


for f in files:
    with open(f, encoding="utf-8") as fh:
        s = t = fh.read()
    if "/values" in f:
        t = macro_re.sub("", t)
        t = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*</dimen>',
                   r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
        t = re.sub(r'<attr\b([^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]+")',
                   r'<attr\1\2', t)
        t = re.sub(r'<attr\b([^>]*?name="android:[^"]+"[^>]*?)\s+format="[^"]*"',
                   r'<attr\1', t)
        t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    else:
        t = t.replace('"@id/', '"@+id/')
    if macros:
        t = use_re.sub(expand, t)
    if t != s:
        with open(f, "w", encoding="utf-8") as fh:
            fh.write(t)
print(f"fix-aar-res: {len(files)} files, {len(macros)} macros expanded")
