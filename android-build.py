#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources after the AARs are copied to target/aars.

- unpacks each AAR's classes.jar and libs/*.jar into target/classes, for kotlinc and surefire alike;
- moves ratingdialog's support-library class names to their androidx names, as Jetifier does;
- compiles src/main/res with every AAR's res through Debian's aapt into R.java files
  (target/generated-sources/r) and a resource apk (target/resources.apk), after the rewrites aapt v1 needs;
- writes the test_config.properties through which Robolectric finds the manifest and the resources.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(BASE, "target")
CLASSES = os.path.join(TARGET, "classes")
AAR_RES = os.path.join(TARGET, "aar-res")
GEN = os.path.join(TARGET, "generated-sources", "r")
APK = os.path.join(TARGET, "resources.apk")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.lantano.vpnappandroid"

JETIFIED = {
    b"android/support/v7/app/AppCompatDialog": b"androidx/appcompat/app/AppCompatDialog",
    b"android/support/v4/content/ContextCompat": b"androidx/core/content/ContextCompat",
    b"android/support/v4/graphics/drawable/DrawableCompat": b"androidx/core/graphics/drawable/DrawableCompat",
}
# Sizes of the constant-pool entries other than Utf8, by tag.
CONSTANT_SIZES = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5,
                  19: 3, 20: 3}


def jetify(data):
    """Rewrites the support class names in a class file's Utf8 constants, each with its new length."""
    out = bytearray(data[:10])
    count = int.from_bytes(data[8:10], "big")
    i, n = 10, 1
    while n < count:
        tag = data[i]
        if tag == 1:
            length = int.from_bytes(data[i + 1:i + 3], "big")
            text = data[i + 3:i + 3 + length]
            for old, new in JETIFIED.items():
                text = text.replace(old, new)
            out += b"\x01" + len(text).to_bytes(2, "big") + text
            i += 3 + length
        else:
            out += data[i:i + CONSTANT_SIZES[tag]]
            i += CONSTANT_SIZES[tag]
            if tag in (5, 6):
                n += 1
        n += 1
    return bytes(out + data[i:])


def unpack_jar(data, rewrite):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            # Kotlin finds top-level functions of the ktx libraries through their .kotlin_module files.
            if entry.is_dir() or (entry.filename.startswith("META-INF/")
                                  and not entry.filename.endswith(".kotlin_module")):
                continue
            path = os.path.join(CLASSES, entry.filename)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            content = jar.read(entry)
            if rewrite and entry.filename.endswith(".class"):
                content = jetify(content)
            with open(path, "wb") as f:
                f.write(content)


def rewrite_res(folder, name, text):
    """The rewrites that aapt v1 needs in the libraries' resources."""
    if folder.startswith("values"):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr ([^>]*)>', lambda m: "<attr " + (re.sub(r'\s*format="[^"]*"', "", m.group(1))
                      if 'name="android:' in m.group(1) else m.group(1)) + ">", text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    else:
        text = text.replace('"@id/', '"@+id/')
    if "-v3" in folder:
        text = re.sub(r"@android:color/system_\w+", "#FF808080", text)
    return text


def main():
    os.makedirs(CLASSES, exist_ok=True)
    for folder in (AAR_RES, GEN):
        shutil.rmtree(folder, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unpack_jar(z.read(entry), name.startswith("ratingdialog"))
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
            if not res:
                continue
            root = os.path.join(AAR_RES, name)
            for entry in res:
                path = os.path.join(root, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                content = z.read(entry)
                if entry.endswith(".xml"):
                    folder = entry.split("/")[1]
                    content = rewrite_res(folder, entry, content.decode("utf-8")).encode("utf-8")
                with open(path, "wb") as f:
                    f.write(content)
            res_dirs.append(os.path.join(root, "res"))
            if package != PACKAGE and package not in packages:
                packages.append(package)
    os.makedirs(GEN, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
               "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["--extra-packages", ":".join(packages), "-J", GEN, "-F", APK]
    subprocess.run(command, check=True)
    # Comments are half of each R.java; javac is twice as fast without them.
    for r_java in glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True):
        with open(r_java, encoding="utf-8") as f:
            text = f.read()
        text = re.sub(r"/\*.*?\*/", "", text, flags=re.S)
        text = re.sub(r"\n\s*\n", "\n", text)
        with open(r_java, "w", encoding="utf-8") as f:
            f.write(text)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\n"
                f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main()
