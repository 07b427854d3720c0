/*
 * Shared design constants for colors, minimum touch height and font sizes. They are read directly
 * by the theme and by screens such as the WhatsApp preparation card.
 */
package com.drasavo.gestao.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object VepcTokens {
    val AzulInstitucional = Color(0xFF0F2B48)
    val DouradoDestaque = Color(0xFFC29023)
    val FundoPadrao = Color(0xFFF8FAFC)
    val SuperficieCard = Color(0xFFFFFFFF)
    val TextoPrincipal = Color.Black
    val TextoSecundario = Color(0xFF42516A)
    val AlertaVermelho = Color(0xFFB91C1C)
    val AlturaMinimaToque = 60.dp
    val FonteTitulo = 22.sp
    val FonteSubtitulo = 18.sp
    val FonteCorpo = 16.sp
}
