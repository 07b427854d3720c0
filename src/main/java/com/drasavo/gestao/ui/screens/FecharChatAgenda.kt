/*
 * Suspending form of the chat reset: it passes false to setChatAberto, then an empty string to
 * setTextoParaChat.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun fecharChatAgenda(
    chatAberto: MutableState<Boolean>,
    textoParaChat: MutableState<String>
) {
    setChatAberto(chatAberto, false)
    setTextoParaChat(textoParaChat, "")
}
