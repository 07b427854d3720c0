/*
 * Models the five outcomes of an update check as a sealed hierarchy, letting a when over a result
 * be exhaustive.
 */
package com.drasavo.gestao.security

sealed class ResultadoVerificacaoAtualizacao {
    /**
     * The confirmation flag defaults to true unless a caller passes false explicitly.
     */
    data class NovaVersaoElegivel(
        val manifesto: ManifestoAtualizacaoComercial,
        val requerConfirmacaoInstalacaoAndroid: Boolean = true
    ) : ResultadoVerificacaoAtualizacao()

    data class AppAtualizado(val versaoInstaladaCodigo: Int, val versaoServidorCodigo: Int) : ResultadoVerificacaoAtualizacao()

    data class InelegivelOuBloqueado(val motivo: String, val codigo: String) : ResultadoVerificacaoAtualizacao()

    data class ErroVerificacaoManual(val mensagemUsuario: String, val detalheTecnico: String) : ResultadoVerificacaoAtualizacao()

    data class FalhaSilenciosaAoAbrir(val logDiagnostico: String) : ResultadoVerificacaoAtualizacao()
}
