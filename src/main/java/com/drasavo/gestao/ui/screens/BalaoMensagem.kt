package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drasavo.gestao.ui.theme.VepcTokens

/** Balão de uma mensagem da conversa: as do usuário à direita, na cor institucional. */
@Composable
internal fun BalaoMensagem(mensagem: MensagemConversa) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (mensagem.usuario) Arrangement.End else Arrangement.Start
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 560.dp),
            shape = RoundedCornerShape(16.dp),
            color = if (mensagem.usuario) VepcTokens.AzulInstitucional else VepcTokens.SuperficieCard,
            content = { MensagemTextoContent(mensagem)() }
        )
    }
}
