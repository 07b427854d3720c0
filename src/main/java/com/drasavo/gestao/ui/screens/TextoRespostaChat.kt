/*
 * Renders a chat reply by splitting it into paragraphs with `ApresentacaoRespostaChat.paragrafos`
 * and stacking them 12dp apart. Paragraphs starting with "Sincronização:" are shown as one 16sp
 * block in a lightly tinted rounded box. Other paragraphs are split into 18sp lines, and the first
 * line is bolded when it opens with a trip heading.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drasavo.gestao.assistente.ApresentacaoRespostaChat

@Composable
fun TextoRespostaChat(
    texto: String,
    cor: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        ApresentacaoRespostaChat.paragrafos(texto).forEach { paragrafo ->
            if (paragrafo.startsWith("Sincronização:")) {
                // The tint is the caller's text color at 6% alpha, so the box follows whatever
                // color is passed in.
                Surface(shape = RoundedCornerShape(8.dp), color = cor.copy(alpha = 0.06f)) {
                    Text(
                        paragrafo,
                        modifier = Modifier.padding(10.dp),
                        color = cor,
                        fontSize = 16.sp,
                        lineHeight = 23.sp
                    )
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // A blank line between two newlines still becomes an empty Text row, spaced
                    // 4dp from its neighbours.
                    paragrafo.split("\n").forEachIndexed { indice, linha ->
                        Text(
                            linha,
                            color = cor,
                            fontSize = 18.sp,
                            fontWeight = if (indice == 0 && (linha.startsWith("Viagem ") || linha.startsWith("Viagens "))) {
                                FontWeight.SemiBold
                            } else {
                                FontWeight.Normal
                            },
                            lineHeight = 27.sp
                        )
                    }
                }
            }
        }
    }
}
