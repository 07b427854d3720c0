/*
 * Renders a conversation message's text through TextoRespostaChat with 14dp padding, in white when
 * the message came from the user and in the theme's main text colour otherwise.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.drasavo.gestao.ui.theme.VepcTokens

internal class MensagemTextoContent(
    private val mensagem: MensagemConversa,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextoRespostaChat(
            mensagem.texto,
            if (mensagem.usuario) Color.White else VepcTokens.TextoPrincipal,
            Modifier.padding(14.dp),
        )
    }
}
