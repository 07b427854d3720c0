/*
 * Handler that forwards a question to the chat only when the plan allows it. In that case the text
 * is stored, the chat is opened and the error is cleared; otherwise only the error is set.
 */
package com.drasavo.gestao.ui.screens

internal class EnviarPerguntaChat(
    private val podeChatBeta: Boolean,
    private val textoParaChat: androidx.compose.runtime.MutableState<String>,
    private val chatAberto: androidx.compose.runtime.MutableState<Boolean>,
    private val erro: androidx.compose.runtime.MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(t: String) {
        if (podeChatBeta) {
            textoParaChat.value = t
            chatAberto.value = true
            erro.value = null
        } else {
            erro.value = "Chat não incluído no plano desta empresa."
        }
    }
}
