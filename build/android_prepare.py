#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
copied to target/aars, puts their classes on the compile and test class paths, then links
src/main/res with the AARs' resources through Debian's aapt, which writes R for the app and for
every library package. Usage: android_prepare.py PROJECT_DIR"""
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def extract_classes(jar_data, dest):
    """Copies the class files of a jar (given as an open zip) into dest."""
    for name in jar_data.namelist():
        if name.endswith(".class") and not name.startswith("META-INF/"):
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(jar_data.read(name))


def unpack(aar, folder, classes_dir):
    """Unpacks one AAR into folder and its classes into classes_dir."""
    with zipfile.ZipFile(aar) as archive:
        archive.extractall(folder)
    for root, _, files in os.walk(folder):
        for name in files:
            if name.endswith(".jar"):
                with zipfile.ZipFile(os.path.join(root, name)) as jar:
                    extract_classes(jar, classes_dir)


def main():
    base = sys.argv[1]
    target = os.path.join(base, "target")
    main_dir = os.path.join(target, "aars", "main")
    all_dir = os.path.join(target, "aars", "all")
    main_aars = sorted(os.listdir(main_dir)) if os.path.isdir(main_dir) else []
    res_dirs, packages = [], []
    for name in main_aars:
        folder = os.path.join(target, "aars", "unpacked", name[:-4])
        unpack(os.path.join(main_dir, name), folder, os.path.join(target, "classes"))
        r_txt = os.path.join(folder, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(folder, "AndroidManifest.xml")) as manifest:
                packages.append(re.search(r'package="([^"]+)"', manifest.read()).group(1))
            if os.path.isdir(os.path.join(folder, "res")):
                res_dirs.append(os.path.join(folder, "res"))
    # AARs that only the tests use (Robolectric's androidx.test ones) go to the test class path.
    for name in sorted(os.listdir(all_dir)) if os.path.isdir(all_dir) else []:
        if name not in main_aars:
            folder = os.path.join(target, "aars", "unpacked", name[:-4])
            unpack(os.path.join(all_dir, name), folder, os.path.join(target, "test-classes"))

    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
               "-I", FRAMEWORK, "-J", r_dir, "-F", os.path.join(target, "resources.ap_"),
               "-S", os.path.join(base, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-A", os.path.join(base, "src", "main", "assets")]
    if packages:
        command += ["--extra-packages", ":".join(packages)]
    subprocess.run(command, check=True)


if __name__ == "__main__":
    main()
