#!/usr/bin/env python3
"""Android build step that Maven runs in phase initialize (there is no Gradle or Android SDK here).

After maven-dependency-plugin has copied the AARs to target/aars/{main,test}, this script
  1. unpacks each AAR and puts its classes.jar and libs/*.jar into target/classes
     (test-only AARs into target/test-classes), so kotlinc, kapt, javac and surefire see them;
  2. fixes the libraries' res for Debian's aapt v1, then builds the resource table
     target/resources.ap_ and R.java for the app and for every library package;
  3. writes com/android/tools/test_config.properties, which tells Robolectric where the
     manifest and the resource table are.
"""
import glob
import os
import re
import shutil
import subprocess

BASE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(BASE, "target")
APP_PACKAGE = "lt.fenritro.quick"
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = "0x01010647"


def unpack(aar):
    dest = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(dest):
        os.makedirs(dest + ".tmp", exist_ok=True)
        subprocess.run(["unzip", "-qo", aar, "-d", dest + ".tmp"], check=True)
        os.rename(dest + ".tmp", dest)
    return dest


def extract_classes(lib, classes_dir):
    stamp = os.path.join(classes_dir, ".aars", os.path.basename(lib))
    if os.path.exists(stamp):
        return
    os.makedirs(classes_dir, exist_ok=True)
    for jar in [os.path.join(lib, "classes.jar")] + glob.glob(os.path.join(lib, "libs/*.jar")):
        if os.path.exists(jar):
            result = subprocess.run(["unzip", "-qo", jar, "-d", classes_dir, "-x", "module-info.class",
                                     "META-INF/versions/*"], capture_output=True, text=True)
            if result.returncode not in (0, 11):  # 11: nothing to exclude
                raise SystemExit(result.stderr)
    os.makedirs(os.path.dirname(stamp), exist_ok=True)
    open(stamp, "w").close()


def manifest_package(lib):
    text = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', text).group(1)


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def fix_res(libs):
    """Copies each library's res into target/res-fixed, rewritten into what aapt v1 accepts."""
    out_root = os.path.join(TARGET, "res-fixed")
    done = os.path.join(out_root, ".done")
    dirs = [os.path.join(out_root, os.path.basename(lib)) for lib in libs]
    if os.path.exists(done):
        return [d for d in dirs if os.path.isdir(d)]
    shutil.rmtree(out_root, ignore_errors=True)
    macros = {}
    for lib in libs:
        for f in glob.glob(os.path.join(lib, "res/values*/*.xml")):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',
                                          open(f, encoding="utf-8").read()):
                macros[name] = value.strip()
    for _ in range(5):  # macros may name other macros
        macros = {k: re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), v)
                  for k, v in macros.items()}
    for lib, out in zip(libs, dirs):
        res = os.path.join(lib, "res")
        for folder in sorted(os.listdir(res)) if os.path.isdir(res) else []:
            if api_level(folder) >= 30:
                continue
            for name in os.listdir(os.path.join(res, folder)):
                src = os.path.join(res, folder, name)
                dst = os.path.join(out, folder, name)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                if not name.endswith(".xml"):
                    shutil.copyfile(src, dst)
                    continue
                text = open(src, encoding="utf-8").read()
                text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
                text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
                text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
                if folder.startswith("values"):
                    text = re.sub(r"\s*<macro [^>]*>[^<]*</macro>", "", text)
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                    text = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", fix_styleable,
                                  text, flags=re.S)
                else:
                    text = text.replace('"@id/', '"@+id/')
                open(dst, "w", encoding="utf-8").write(text)
    os.makedirs(out_root, exist_ok=True)
    open(done, "w").close()
    return [d for d in dirs if os.path.isdir(d)]


def fix_styleable(match):
    seen = set()

    def attr(m):
        tag = m.group(0)
        name = re.search(r'name="([^"]+)"', tag).group(1)
        if name in seen or name == "android:lStar":
            return ""
        seen.add(name)
        if name.startswith("android:"):
            tag = re.sub(r'\s*format="[^"]*"', "", tag)
        return tag

    return re.sub(r"<attr [^>]*/>|<attr [^>]*>.*?</attr>", attr, match.group(0), flags=re.S)


def put_back_lstar(r_java):
    """aapt v1 (API 29) lacks android:lStar: restore it in ColorStateListItem, as core's code reads it."""
    m = re.search(r"(public static final int\[\] ColorStateListItem\s*=\s*\{)([^}]*)(\})", r_java)
    values = [v.strip() for v in m.group(2).split(",") if v.strip()]
    at = len([v for v in values if v.lower().startswith("0x0101")])
    values.insert(at, LSTAR)
    r_java = r_java[:m.start(2)] + " " + ", ".join(values) + " " + r_java[m.end(2):]

    def shift(fm):
        index = int(fm.group(2))
        return fm.group(1) + str(index + 1 if index >= at else index) + ";"

    r_java = re.sub(r"(public static (?:final )?int ColorStateListItem_\w+\s*=\s*)(\d+);", shift, r_java)
    return r_java.replace("public static final int ColorStateListItem_alpha",
                          "public static final int ColorStateListItem_android_lStar=%d;\n"
                          "        public static final int ColorStateListItem_alpha" % at, 1)


def write_if_changed(path, text):
    if os.path.exists(path) and open(path, encoding="utf-8").read() == text:
        return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write(text)


def main():
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars/main/*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(TARGET, "aars/test/*.aar")))
                 if os.path.basename(a) not in names]
    libs = [unpack(a) for a in main_aars]
    for lib in libs:
        extract_classes(lib, os.path.join(TARGET, "classes"))
    for aar in test_aars:
        extract_classes(unpack(aar), os.path.join(TARGET, "test-classes"))

    gen = os.path.join(TARGET, "aapt-r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK_RES, "-J", gen,
           "-F", os.path.join(TARGET, "resources.ap_"), "-S", os.path.join(BASE, "src/main/res")]
    for res in fix_res(libs):
        cmd += ["-S", res]
    result = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in (result.stdout + result.stderr).splitlines() if "Invalid ID 0x00000000" not in l]
    if result.returncode != 0:
        raise SystemExit("aapt failed:\n" + "\n".join(errors))

    app_r = open(os.path.join(gen, APP_PACKAGE.replace(".", "/"), "R.java"), encoding="utf-8").read()
    app_r = put_back_lstar(re.sub(r"/\*.*?\*/|//[^\n]*", "", app_r, flags=re.S))
    write_if_changed(os.path.join(TARGET, "generated-sources/r", APP_PACKAGE.replace(".", "/"), "R.java"), app_r)
    for lib in libs:
        r_txt = os.path.join(lib, "R.txt")
        if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        package = manifest_package(lib)
        write_if_changed(os.path.join(TARGET, "generated-sources/r-libs", package.replace(".", "/"), "R.java"),
                         app_r.replace("package %s;" % APP_PACKAGE, "package %s;" % package, 1))

    write_if_changed(os.path.join(TARGET, "test-classes/com/android/tools/test_config.properties"),
                     "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                     % (MANIFEST, os.path.join(TARGET, "resources.ap_"), APP_PACKAGE))


if __name__ == "__main__":
    main()
