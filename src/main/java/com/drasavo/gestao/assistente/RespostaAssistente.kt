/*
 * Holds a reply's text, with session, new draft and updated context each defaulting to null.
 */
package com.drasavo.gestao.assistente

data class RespostaAssistente(
    val texto: String,
    val sessao: SessaoCadastro? = null,
    val novoRascunho: RascunhoConversa? = null,
    val contextoAtualizado: ContextoConversaAssistente? = null
)
