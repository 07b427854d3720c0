/*
 * Function object that hands each string it receives, unchanged, to the wrapped chat-opening
 * callback.
 */
package com.drasavo.gestao.ui.screens

internal class InicioScreenOpenChat(
    private val onAbrirChat: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(it: String) {
        onAbrirChat(
            it
        )
    }
}
