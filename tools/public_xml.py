#!/usr/bin/env python3
"""Pins the compiled resources to the ids of the hand-written R.java.

Usage: public_xml.py R.java OUT_VALUES_DIR APP_RES_DIR [LIBRARY_RES_DIR ...]

Writes OUT_VALUES_DIR/public.xml, pinning every resource of R.java that some resource folder
defines (and the app's other resources after R.java's ids of their type), and OUT_VALUES_DIR/ids.xml, declaring every R.id (aapt v1 needs an id declared before a
pin may name it). aapt v1 also aborts unless each type of the merged table has a pinned type id,
so a type that R.java pins nothing of gets its first library resource pinned at entry 0.
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

# type ids of types that R.java does not hold (the library-only types)
LIBRARY_TYPE_IDS = {"bool": 0x04, "integer": 0x09, "interpolator": 0x0A, "anim": 0x12}
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "attr": "attr", "bool": "bool", "integer": "integer", "string-array": "array",
              "integer-array": "array", "array": "array", "plurals": "plurals", "drawable": "drawable"}


def read_r(path):
    entries, styleables = [], {}
    kind = None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"public static final int\[\]\s+(\w+)\s*=\s*(?:new int\[0\]|\{([^}]*)\})", line)
        if m:
            styleables[m.group(1)] = [int(v.strip(), 0) for v in (m.group(2) or "").split(",") if v.strip()]
            continue
        m = re.search(r"public static final int\s+(\w+)\s*=\s*(\w+)\s*;", line)
        if m and kind != "styleable":
            entries.append((kind, m.group(1), int(m.group(2), 0)))
        elif m and kind == "styleable":
            base, _, attr = m.group(1).partition("_")
            index = int(m.group(2), 0)
            if base in styleables and not attr.startswith("android_") and index < len(styleables[base]):
                entries.append(("attr", attr, styleables[base][index]))
    return entries


def defined(res_dirs):
    found = {}
    for res in res_dirs:
        for sub in sorted(os.listdir(res)):
            folder = os.path.join(res, sub)
            if not os.path.isdir(folder):
                continue
            kind = sub.split("-")[0]
            for name in sorted(os.listdir(folder)):
                if kind != "values":
                    found.setdefault(kind, []).append(name.split(".")[0])
                    continue
                try:
                    root = ET.parse(os.path.join(folder, name)).getroot()
                except ET.ParseError:
                    continue
                for el in root.iter():
                    key = el.get("name")
                    if not key:
                        continue
                    if el.tag == "item" and el.get("type"):
                        found.setdefault(el.get("type"), []).append(key)
                    elif el.tag in VALUE_TAGS and not key.startswith("android:"):
                        found.setdefault(VALUE_TAGS[el.tag], []).append(key)
    return found


def main():
    r_java, out, res_dirs = sys.argv[1], sys.argv[2], sys.argv[3:]
    entries = read_r(r_java)
    found = defined(res_dirs)
    pins, seen = [], set()
    for kind, name, value in entries:
        names = {n.replace(".", "_"): n for n in found.get(kind, [])}
        if (kind, name) in seen or (kind != "id" and name not in names):
            continue
        seen.add((kind, name))
        pins.append((kind, names.get(name, name), value))
    # the app's own resources that R.java doesn't name go after R.java's ids of their type, so that
    # none takes the id of a name R.java holds
    app = defined(res_dirs[:1])
    for kind in sorted(app):
        ids = [value for k, _, value in entries if k == kind]
        if not ids or kind == "id":
            continue
        names = {name for k, name, _ in entries if k == kind}
        following = max(ids) + 1
        for name in sorted(set(app[kind])):
            if name.replace(".", "_") not in names:
                pins.append((kind, name, following))
                following += 1
    pinned_types = {kind for kind, _, _ in pins}
    type_ids = {kind: (value >> 16) & 0xFF for kind, _, value in entries}
    type_ids.update(LIBRARY_TYPE_IDS)
    for kind in sorted(found):
        if kind not in pinned_types and kind in type_ids and kind != "values":
            pins.append((kind, sorted(found[kind])[0], 0x7F000000 | type_ids[kind] << 16))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "public.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for kind, name, value in pins:
            f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, value))
        f.write("</resources>\n")
    with open(os.path.join(out, "ids.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for kind, name, _ in entries:
            if kind == "id":
                f.write('    <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")


if __name__ == "__main__":
    main()
