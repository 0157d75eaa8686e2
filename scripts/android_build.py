#!/usr/bin/env python3
"""Prepares the Android parts that Maven cannot: run by pom.xml in generate-sources.

Unpacks each AAR's classes (main ones into target/classes, test-only ones into
target/test-classes), compiles src/main/res with the libraries' res through Debian's aapt into
target/resources.ap_, writes one R class per library from its own R.txt with the ids that aapt
gave, and points Robolectric at the compiled resources.
Usage: android_build.py TARGET_DIR
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar, classes_dir):
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(archive.open(name)) as jar:
                    for entry in jar.namelist():
                        if not entry.startswith("META-INF/") or entry.endswith(".kotlin_module"):
                            jar.extract(entry, classes_dir)


def filter_res_text(text, macros):
    """Rewrites what aapt1 rejects in the libraries' res."""
    text = re.sub(r"<id name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', text)
    text = re.sub(r"<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
    text = re.sub(r"@macro/(\w+)", lambda match: macros[match.group(1)], text)
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:\w+\")", r"<attr \1", text)
    text = re.sub(r"(<attr name=\"android:\w+\") format=\"[^\"]*\"", r"\1", text)
    text = re.sub(r"<dimen name=(\"[^\"]*\")>([^<]*%)</dimen>", r'<item type="dimen" name=\1>\2</item>',
                  text)
    text = re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", text)
    text = re.sub(r"\s*android:lStar=\"[^\"]*\"", "", text)
    return text


def extract_res(aar, res_dir, macros):
    with zipfile.ZipFile(aar) as archive:
        names = [name for name in archive.namelist() if name.startswith("res/") and not name.endswith("/")]
        for name in names:
            target = os.path.join(res_dir, name[len("res/"):])
            os.makedirs(os.path.dirname(target), exist_ok=True)
            data = archive.read(name)
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                if "/layout" in name:
                    text = re.sub(r"\"@id/", "\"@+id/", text)
                data = filter_res_text(text, macros).encode("utf-8")
            with open(target, "wb") as out:
                out.write(data)
        return bool(names)


def read_symbols(path):
    """Reads an R.txt into {(type, name): value} and each styleable's (attribute, id) pairs in order."""
    values, styleables, current = {}, {}, None
    with open(path) as symbols:
        for line in symbols:
            parts = line.split(None, 3)
            if len(parts) < 4:
                continue
            kind, res_type, name, value = parts
            if kind == "int[]":
                ids = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", value)]
                styleables[name], current = [], (name, ids)
            elif res_type == "styleable":
                attr = name[len(current[0]) + 1:]
                styleables[current[0]].append((attr, current[1][int(value.strip())]))
            else:
                values[(res_type, name)] = int(value.strip(), 16)
    return values, styleables


def write_library_r(package, library_symbols, app_values, source_dir):
    own_values, own_styleables = read_symbols(library_symbols)
    types = {}
    for (res_type, name) in own_values:
        if (res_type, name) in app_values:
            types.setdefault(res_type, []).append(
                "public static final int %s = 0x%08x;" % (name, app_values[(res_type, name)]))
    for styleable, attrs in own_styleables.items():
        resolved = []
        for attr, library_id in attrs:
            # Framework attributes keep the library's fixed id, so android:lStar (API 31), which
            # the API 29 framework lacks and the res filter drops, is back in its styleable.
            if attr.startswith("android_"):
                resolved.append((library_id, attr))
            elif ("attr", attr) in app_values:
                resolved.append((app_values[("attr", attr)], attr))
        resolved.sort()
        fields = types.setdefault("styleable", [])
        fields.append("public static final int[] %s = { %s };"
                      % (styleable, ", ".join("0x%08x" % attr_id for attr_id, _ in resolved)))
        for index, (_, attr) in enumerate(resolved):
            fields.append("public static final int %s_%s = %d;" % (styleable, attr, index))
    lines = ["package %s;" % package, "", "public final class R {"]
    for res_type, fields in sorted(types.items()):
        lines.append("    public static final class %s {" % res_type)
        lines.extend("        " + field for field in fields)
        lines.append("    }")
    lines.append("}")
    package_dir = os.path.join(source_dir, *package.split("."))
    os.makedirs(package_dir, exist_ok=True)
    with open(os.path.join(package_dir, "R.java"), "w") as out:
        out.write("\n".join(lines) + "\n")


def main(target):
    project = os.path.dirname(os.path.abspath(target))
    manifest_path = os.path.join(project, "src", "main", "AndroidManifest.xml")
    work = os.path.join(target, "android")
    source_dir = os.path.join(target, "generated-sources", "r")
    for path in (work, source_dir):
        shutil.rmtree(path, ignore_errors=True)
        os.makedirs(path)

    main_aars = sorted(os.listdir(os.path.join(target, "aar", "main")))
    for aar in sorted(os.listdir(os.path.join(target, "aar", "test"))):
        if aar not in main_aars:
            unpack_classes(os.path.join(target, "aar", "test", aar), os.path.join(target, "test-classes"))

    macros = {}
    for aar in main_aars:
        with zipfile.ZipFile(os.path.join(target, "aar", "main", aar)) as archive:
            for name in archive.namelist():
                if name.startswith("res/values") and name.endswith(".xml"):
                    text = archive.read(name).decode("utf-8")
                    macros.update(re.findall(r"<macro name=\"([^\"]*)\">([^<]*)</macro>", text))

    libraries, res_args = [], ["-S", os.path.join(project, "src", "main", "res")]
    for aar in main_aars:
        path = os.path.join(target, "aar", "main", aar)
        unpack_classes(path, os.path.join(target, "classes"))
        library_dir = os.path.join(work, aar[:-len(".aar")])
        if extract_res(path, os.path.join(library_dir, "res"), macros):
            res_args += ["-S", os.path.join(library_dir, "res")]
        with zipfile.ZipFile(path) as archive:
            manifest = archive.read("AndroidManifest.xml").decode("utf-8")
            if "R.txt" in archive.namelist():
                archive.extract("R.txt", library_dir)
                package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
                libraries.append((package, os.path.join(library_dir, "R.txt")))

    subprocess.run(["aapt", "package", "-f", "--auto-add-overlay", "--max-res-version", "29",
                    "-M", manifest_path,
                    "-I", FRAMEWORK_RES, "-F", os.path.join(target, "resources.ap_"),
                    "-J", work, "--output-text-symbols", work] + res_args, check=True)

    app_values, _ = read_symbols(os.path.join(work, "R.txt"))
    for package, symbols in libraries:
        write_library_r(package, symbols, app_values, source_dir)

    config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as config:
        config.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        config.write("android_merged_manifest=%s\n" % manifest_path)


if __name__ == "__main__":
    main(os.path.abspath(sys.argv[1]))
