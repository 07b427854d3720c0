package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drasavo.gestao.ui.theme.VepcTokens

/**
 * Cartão do bloco de preparação do WhatsApp.
 *
 * Os parâmetros ainda não são usados pelo conteúdo do cartão.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun WhatsAppPreparacaoConteudo(contaLocal: String, uid: String) {
    // The shape and border are set here, not taken from the theme. 14 dp matches none of the
    // theme's shape sizes, so editing the theme's shapes leaves this card unchanged.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFD6E0F0)),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The size comes straight from VepcTokens, so the theme's typography does not apply to
            // this title.
            Text(
                "Preparação do WhatsApp",
                color = VepcTokens.AzulInstitucional,
                fontSize = VepcTokens.FonteSubtitulo,
            )
        }
    }
}
