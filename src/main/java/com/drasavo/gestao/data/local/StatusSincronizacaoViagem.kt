/*
 * Lists a trip's synchronization states, each with a full label and a shorter rotuloCurto for
 * compact display.
 */
package com.drasavo.gestao.data.local

internal enum class StatusSincronizacaoViagem(
    val rotulo: String,
    val rotuloCurto: String,
) {
    FILA_INDISPONIVEL(
        rotulo = "Fila local inválida • Recuperação necessária",
        rotuloCurto = "Recuperação necessária",
    ),
    RASCUNHO_LOCAL(
        rotulo = "Rascunho local neste aparelho",
        rotuloCurto = "Rascunho local",
    ),
    /**
     * Like RASCUNHO_LOCAL this is still a local draft, but its label adds that the server has yet
     * to confirm it.
     */
    PENDENTE_CONFIRMACAO(
        rotulo = "Rascunho local • Pendente de confirmação no servidor",
        rotuloCurto = "Pendente confirmação",
    ),
    PENDENTE_SINCRONIZACAO(
        rotulo = "Salva no aparelho • Pendente de sincronização",
        rotuloCurto = "Pendente sinc.",
    ),
    SINCRONIZADA_SERVIDOR(
        rotulo = "Sincronizada com o servidor",
        rotuloCurto = "Sincronizada",
    ),
    /**
     * The short label leaves out the prompt to check the conflict.
     */
    CONFLITO_SINCRONIZACAO(
        rotulo = "Conflito de versão • Conferir",
        rotuloCurto = "Conflito",
    ),
}
