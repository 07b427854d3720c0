/*
 * Closed set of manifest fetch outcomes: a parsed manifest, a network error message, or an
 * invalid-manifest reason.
 */
package com.drasavo.gestao.atualizacao

sealed interface ResultadoBuscaManifesto {
    data class Sucesso(val manifesto: ManifestoAtualizacaoDto) : ResultadoBuscaManifesto
    data class ErroRede(val mensagem: String) : ResultadoBuscaManifesto
    data class ManifestoInvalido(val motivo: String) : ResultadoBuscaManifesto
}
