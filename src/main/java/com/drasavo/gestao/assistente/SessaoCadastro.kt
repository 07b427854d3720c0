/*
 * Pairs a required Etapa with a RascunhoConversa that defaults to one built by its no-argument
 * constructor.
 */
package com.drasavo.gestao.assistente

data class SessaoCadastro(
    val etapa: Etapa,
    val rascunho: RascunhoConversa = RascunhoConversa()
)
