/*
 * Renders an error notice as a short summary line followed by a toggle that reveals the raw
 * message. The summary is chosen by matching text in the message. The expanded state lives in a
 * MutableState supplied by the caller, so it is held outside this content and shared with whoever
 * passed it in.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.ui.theme.VepcTokens

internal class MensagemErroContent(private val mensagemErro: String, private val detalhesAbertos: MutableState<Boolean>) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both the accented and unaccented spellings are matched, ignoring case, so "Permissão
            // negada" and "PERMISSAO" both get the authorization notice, while any other message
            // gets the generic warning.
            Text(
                text = if (mensagemErro.contains("permissão", ignoreCase = true) || mensagemErro.contains("permissao", ignoreCase = true)) {
                    "Sincronização não autorizada. Seus dados locais foram preservados."
                } else {
                    "Aviso: confira os detalhes antes de prosseguir."
                },
                color = VepcTokens.AlertaVermelho,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
            )
            // This flips the shared flag, and reading it below recomposes both the label and the
            // detail text.
            TextButton(onClick = { detalhesAbertos.value = !detalhesAbertos.value }) {
                Text(if (detalhesAbertos.value) "Ocultar detalhes" else "Ver detalhes do aviso")
            }
            if (detalhesAbertos.value) {
                Text(
                    text = mensagemErro,
                    color = VepcTokens.AlertaVermelho,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}
