/*
 * Suspending contract to download an APK URL into a given partial file, given allowed hosts; may
 * throw IOException.
 */
package com.drasavo.gestao.atualizacao

import java.io.File
import java.io.IOException

interface ExecutorFluxoDownload {
    @Throws(IOException::class)
    suspend fun baixarParaArquivo(
        urlApk: String,
        hostsAutorizados: Set<String>,
        destinoParcial: File,
        aoProgresso: (Long, Long?) -> Unit
    ): Long
}
