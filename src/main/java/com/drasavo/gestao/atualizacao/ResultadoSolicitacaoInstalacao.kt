/*
 * Sealed outcome of asking to install an APK: the installer opened (a field-less object), or one
 * of three refusals, each carrying a message for the user.
 */
package com.drasavo.gestao.atualizacao

sealed interface ResultadoSolicitacaoInstalacao {
    data object InstaladorAberto : ResultadoSolicitacaoInstalacao

    data class RequerPermissaoFonteDesconhecida(
        val mensagem: String,
    ) : ResultadoSolicitacaoInstalacao

    data class BloqueadoGooglePlay(
        val mensagem: String,
    ) : ResultadoSolicitacaoInstalacao

    data class FalhaAbrirInstalador(
        val mensagem: String,
    ) : ResultadoSolicitacaoInstalacao
}
