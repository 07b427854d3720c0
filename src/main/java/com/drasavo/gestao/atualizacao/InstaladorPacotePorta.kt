/*
 * Installation port: Play-origin and permission checks, a nullable content URI for an APK, and
 * opening the installer or settings.
 */
package com.drasavo.gestao.atualizacao

import java.io.File

interface InstaladorPacotePorta {
    fun instaladoPelaGooglePlay(): Boolean
    fun podeSolicitarInstalacaoPacotes(): Boolean
    fun gerarUriSeguraContent(arquivoApk: File): String?
    fun abrirInstaladorOficialAndroid(arquivoApk: File): ResultadoSolicitacaoInstalacao
    fun abrirConfiguracaoPermissaoFonte()
}
