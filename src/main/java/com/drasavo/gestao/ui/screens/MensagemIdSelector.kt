/*
 * Maps a conversation message to its id, returned as Any.
 */
package com.drasavo.gestao.ui.screens

internal object MensagemIdSelector : (MensagemConversa) -> Any {
    override fun invoke(mensagem: MensagemConversa): Any = mensagem.id
}
