#!/usr/bin/env python3
# Build step (generate-sources): takes the classes and resources out of the AARs that Maven copied
# into target/aars/{main,test}, links the resources with Debian's aapt (R classes of the libraries,
# the binary manifest and resources.ap_ that Robolectric loads) and writes Robolectric's test_config.
import glob, os, re, shutil, subprocess, sys, zipfile

ALVO = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACOTE = "com.drasavo.gestao"
DIR = os.path.join(ALVO, "android")
MANIFESTO = "src/main/AndroidManifest.xml"


def extrair_classes(aar, destino):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for nome in jars:
            tmp = os.path.join(DIR, "tmp.jar")
            with open(tmp, "wb") as f:
                f.write(z.read(nome))
            with zipfile.ZipFile(tmp) as j:
                for membro in j.namelist():
                    if not membro.endswith("/") and membro != "META-INF/MANIFEST.MF":
                        j.extract(membro, destino)


def extrair_recursos(aar, destino):
    with zipfile.ZipFile(aar) as z:
        for nome in z.namelist():
            if nome == "AndroidManifest.xml" or (nome.startswith("res/") and not nome.endswith("/")):
                z.extract(nome, destino)
    pacote = re.search(r'package="([^"]+)"', open(os.path.join(destino, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
    # aapt1 (Android 10) reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    for valores in glob.glob(os.path.join(destino, "res", "values*", "*.xml")):
        texto = open(valores, encoding="utf-8").read()
        novo = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', texto)
        novo = novo.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if novo != texto:
            open(valores, "w", encoding="utf-8").write(novo)
    return pacote


def atividades_de_teste(aars):
    atividades = []
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            texto = z.read("AndroidManifest.xml").decode("utf-8")
        for bloco in re.findall(r"<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>", texto, re.S):
            atividades.append(bloco.replace("${applicationId}", PACOTE))
    return atividades


def main():
    aars_main = sorted(glob.glob(os.path.join(ALVO, "aars", "main", "*.aar")))
    aars_teste = sorted(glob.glob(os.path.join(ALVO, "aars", "test", "*.aar")))
    entradas = aars_main + aars_teste + [MANIFESTO, __file__] + glob.glob("src/main/res/**/*", recursive=True) + glob.glob("src/main/assets/**/*", recursive=True)
    selo = os.path.join(DIR, "pronto")
    if os.path.exists(selo) and all(os.path.getmtime(e) <= os.path.getmtime(selo) for e in entradas):
        return
    shutil.rmtree(DIR, ignore_errors=True)
    os.makedirs(DIR)
    for aar in aars_main:
        extrair_classes(aar, os.path.join(ALVO, "classes"))
    for aar in aars_teste:
        extrair_classes(aar, os.path.join(ALVO, "test-classes"))

    pacotes, pastas_res = [], []
    for aar in aars_main + aars_teste:
        destino = os.path.join(DIR, "aar", os.path.basename(aar)[:-4])
        pacote = extrair_recursos(aar, destino)
        pacotes.append(pacote)
        if os.path.isdir(os.path.join(destino, "res")):
            pastas_res.append(os.path.join(destino, "res"))

    manifesto = open(MANIFESTO, encoding="utf-8").read()
    extras = "\n".join(atividades_de_teste(aars_teste))
    manifesto = manifesto.replace("</application>", extras + "\n    </application>")
    manifesto_unido = os.path.join(DIR, "AndroidManifest.xml")
    open(manifesto_unido, "w", encoding="utf-8").write(manifesto)

    gerado = os.path.join(DIR, "gen")
    os.makedirs(gerado)
    apk = os.path.join(DIR, "resources.ap_")
    comando = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifesto_unido, "-I", FRAMEWORK]
    if os.path.isdir("src/main/res"):
        comando += ["-S", "src/main/res"]
    for pasta in pastas_res:
        comando += ["-S", pasta]
    if os.path.isdir("src/main/assets"):
        comando += ["-A", "src/main/assets"]
    comando += ["--extra-packages", ":".join(sorted(set(pacotes) - {PACOTE})), "-J", gerado, "-F", apk]
    subprocess.run(comando, check=True)

    # The app's own R stays the committed one (its ids keep their values).
    os.remove(os.path.join(gerado, *PACOTE.split("."), "R.java"))
    fontes = glob.glob(os.path.join(gerado, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "--release", "17", "-d", os.path.join(ALVO, "classes")] + fontes, check=True)

    config = os.path.join(ALVO, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath(manifesto_unido)}\n")
        f.write(f"android_resource_apk={os.path.abspath(apk)}\n")
        f.write(f"android_custom_package={PACOTE}\n")
    open(selo, "w").close()


if __name__ == "__main__":
    sys.exit(main())
