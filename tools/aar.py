#!/usr/bin/env python3
"""Build step (Maven's generate-sources): unpacks the AARs that Maven copied to target/aar, links the
app's resources with Debian's aapt against them into target/resources.ap_, and compiles each
library's R class with the ids aapt gave. The app's own R stays src/main/java/.../R.java, whose ids
res/values/public.xml pins."""
import glob, os, re, shutil, subprocess, zipfile

T = "target"
FW = "/usr/share/android-framework-res/framework-res.apk"
X = os.path.join(T, "aar-x")


def unpack(aar, out):
    d = os.path.join(X, os.path.basename(aar)[:-4])
    if not os.path.isdir(d):
        zipfile.ZipFile(aar).extractall(d)
    for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(out, [n for n in z.namelist() if not n.startswith("META-INF/")])
    return d


def patch(res):
    """aapt 1 predates some resource syntax the AARs use."""
    for sub in os.listdir(res):
        m = re.search(r"-v(\d+)$", sub)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, sub))
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        s = open(f, encoding="utf-8").read()
        t = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r"\1", t)
        t = re.sub(r'<attr format="[^"]*" (name="android:[^"]*")', r"<attr \1", t)
        t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        t = t.replace('android:lStar=', 'app:lStar=').replace('"android:lStar"', '"lStar"')
        if "app:lStar=" in t and "xmlns:app=" not in t:
            t = t.replace("xmlns:android=", 'xmlns:app="http://schemas.android.com/apk/res-auto" xmlns:android=', 1)
        t = re.sub(r"<dimen([^>]*)>(-?[\d.]+%)</dimen>", r'<item type="dimen" format="fraction"\1>\2</item>', t)
        if "/layout" in f:
            t = t.replace('"@id/', '"@+id/')
        if t != s:
            open(f, "w", encoding="utf-8").write(t)


def main():
    os.makedirs(X, exist_ok=True)
    libs = [unpack(a, os.path.join(T, "classes")) for a in sorted(glob.glob(os.path.join(T, "aar/main/*.aar")))]
    main_names = set(map(os.path.basename, glob.glob(os.path.join(T, "aar/main/*.aar"))))
    for a in sorted(glob.glob(os.path.join(T, "aar/test/*.aar"))):
        if os.path.basename(a) not in main_names:
            unpack(a, os.path.join(T, "test-classes"))
    gen = os.path.join(T, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for d in libs:
        res = os.path.join(d, "res")
        if os.path.isdir(res) and os.listdir(res):
            patch(res)
            cmd += ["-S", res]
    cmd += ["-I", FW, "-J", gen, "--output-text-symbols", gen, "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)

    ids = {}
    for line in open(os.path.join(gen, "R.txt")):
        typ, kind, name, val = line.rstrip("\n").split(" ", 3)
        ids[(kind, name)] = (typ, val)
    srcs = []
    for d in libs:
        rtxt = os.path.join(d, "R.txt")
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml")).read()).group(1)
        classes = {}
        for line in open(rtxt):
            typ, kind, name, _ = line.rstrip("\n").split(" ", 3)
            if (kind, name) in ids:
                typ, val = ids[(kind, name)]
                classes.setdefault(kind, []).append(f"    public static {typ} {name} = {val};")
        body = "".join(f"  public static final class {k} {{\n" + "\n".join(v) + "\n  }\n" for k, v in classes.items())
        path = os.path.join(gen, "lib", pkg.replace(".", "/"), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, "w").write(f"package {pkg};\npublic final class R {{\n{body}}}\n")
        srcs.append(path)
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(T, "classes")] + srcs, check=True)


main()
