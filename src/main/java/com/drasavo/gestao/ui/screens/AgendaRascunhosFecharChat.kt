/*
 * A no-argument callback over two shared MutableState holders that passes false to setChatAberto,
 * then an empty string to setTextoParaChat.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AgendaRascunhosFecharChat(
    private val chatAberto: MutableState<Boolean>,
    private val textoParaChat: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        setChatAberto(chatAberto, false)
        setTextoParaChat(textoParaChat, "")
    }
}
