/*
 * Suspending contract that fetches manifest JSON text from a URL, given the allowed hosts.
 */
package com.drasavo.gestao.atualizacao

interface ProvedorTransporteManifesto {
    suspend fun buscarJsonHttps(url: String, hostsAutorizados: Set<String>): String
}
