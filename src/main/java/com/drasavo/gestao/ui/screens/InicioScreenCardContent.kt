/*
 * Builds the home card's content: a bold heading, a message field fed from the caller-owned text
 * state, and a hint line, spaced 10 dp apart inside 16 dp padding. Edits from the field go back
 * into that state through InicioScreenMensagemChanged. Sending passes the field's string to the
 * caller's chat callback through InicioScreenOpenChat.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a ColumnScope extension it can only be called inside a Column, and it nests its own Column
 * there.
 */
@Composable
internal fun ColumnScope.InicioScreenCardContent(
    mensagem: MutableState<String>,
    onAbrirChat: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "Assistente de voz e agenda",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp
        )
        // Reading mensagem.value here means every write made by the change handler recomposes the
        // field with the new text.
        CampoMensagemVoz(
            texto = mensagem.value,
            onTexto = InicioScreenMensagemChanged(mensagem),
            onEnviar = InicioScreenOpenChat(onAbrirChat)
        )
        Text(
            text = "Pergunte sobre viagens, veículos ocupados, pendências ou valores da empresa.",
            color = Color(0xFF42516A),
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
    }
}
