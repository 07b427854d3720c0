/*
 * Reads metadata from an APK file; the result may be null, and NoSuchAlgorithmException may be
 * thrown.
 */
package com.drasavo.gestao.atualizacao

import java.io.File
import java.security.NoSuchAlgorithmException

interface InspetorPacoteApk {
    @Throws(NoSuchAlgorithmException::class)
    fun inspecionarArquivoApk(arquivoApk: File): MetadadosApkArquivo?
}
