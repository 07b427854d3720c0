/*
 * Click handler that opens the chat only when the company's plan allows it, and otherwise
 * publishes an error message.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AbrirChatBeta(
    private val podeChatBeta: Boolean,
    private val telaMais: MutableState<Boolean>,
    private val secaoConfigInicial: MutableState<SecaoConfiguracao?>,
    private val chatAberto: MutableState<Boolean>,
    private val erro: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Both resets run before the plan check, so the extra screen and settings section close
        // even when the chat is refused.
        telaMais.value = false
        secaoConfigInicial.value = null

        if (podeChatBeta) {
            chatAberto.value = true
        } else {
            erro.value = "Chat não incluído no plano desta empresa."
        }
    }
}
