/*
 * Draws a month calendar of trips: a header with previous and next month buttons around the month
 * title, a row with today and date-picker buttons, weekday labels, then one row per week of round
 * day cells. Day cells come from CalendarioLocalLogica.diasDoMes(mes) split into weeks of seven.
 * Each cell's border colour comes from the viagens leaving that day, and its accessibility
 * description from the count in datas. The selected day is held in the shared dia state, and every
 * button and cell gets a handler built from dia and onSelecionarData, so each change of selection
 * goes out through that callback.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.CalendarioLocalLogica
import com.drasavo.gestao.ui.theme.VepcTokens
import java.time.LocalDate
import java.time.YearMonth

/**
 * The ColumnScope receiver makes the inner Column a child of the caller's column. mes picks which
 * month the grid shows, while dia only marks the selected cell.
 */
@Composable
internal fun ColumnScope.CalendarioViagensColumnContent(
    mes: YearMonth,
    dia: MutableState<LocalDate>,
    onSelecionarData: (String) -> Unit,
    cabecalhoMes: String,
    contexto: Context,
    viagens: List<ViagemEntity>,
    datas: Map<LocalDate, Int>,
) {
    Column(
        Modifier.padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The minimum size keeps the arrow button a usable touch target. The semantics
            // properties give it a spoken description without merging its child content.
            OutlinedButton(
                onClick = CalendarioMesAnterior(dia, onSelecionarData),
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 52.dp)
                    .semantics(mergeDescendants = false, properties = DescricaoMesAnterior),
                content = calendarioConteudoMesAnterior,
            )
            // weight(1f) gives the title all the width left between the two fixed buttons, so
            // centred text sits midway between them.
            Text(
                cabecalhoMes,
                Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            OutlinedButton(
                onClick = CalendarioProximoMes(dia, onSelecionarData),
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 52.dp)
                    .semantics(mergeDescendants = false, properties = DescricaoProximoMes),
                content = calendarioConteudoProximoMes,
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons in this row use weight(1f), so they split the width evenly whatever
            // their label lengths.
            OutlinedButton(
                onClick = CalendarioHoje(onSelecionarData, dia),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp),
                content = calendarioConteudoHoje,
            )
            OutlinedButton(
                onClick = CalendarioAbrirSeletorData(contexto, onSelecionarData, dia),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp),
                content = calendarioConteudoEscolherData,
            )
        }

        // The labels start on Monday, so the cells below line up with them only if diasDoMes lays
        // the month out in that same order.
        val dias = listOf("Seg", "Ter", "Qua", "Qui", "Sex", "Sáb", "Dom")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            dias.forEach {
                Text(
                    it,
                    modifier = Modifier.weight(1f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                )
            }
        }

        // chunked(7) turns the flat list into week rows. For example, 31 entries give four full
        // rows and a last row of 3, which is then padded.
        val semanas = CalendarioLocalLogica.diasDoMes(mes).chunked(7)
        semanas.forEach { semana ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // completa a semana com células vazias até 7 dias
                val completa = semana + List(7 - semana.size) { null }
                // Null entries, whether from diasDoMes or from the padding, become blank slots.
                completa.forEach { d ->
                    if (d == null) {
                        // The spacer uses the same weight and minimum height as a day cell, so
                        // blank slots keep the seven columns aligned.
                        Spacer(
                            Modifier
                                .weight(1f)
                                .heightIn(min = 54.dp),
                        )
                    } else {
                        // dataSaida is compared as text with LocalDate.toString(), which is ISO
                        // yyyy-MM-dd. A trip matches only when its date is stored in that same
                        // form.
                        val itens = viagens.filter { it.dataSaida == d.toString() }
                        // azul: só viagens de van; dourado: há outro veículo
                        val cor = when {
                            // The isNotEmpty check is needed because all() is true on an empty
                            // list. Without it, a day with no trips would turn blue.
                            itens.isNotEmpty() && itens.all { it.veiculo == "van" } -> VepcTokens.AzulInstitucional
                            itens.isNotEmpty() -> VepcTokens.DouradoDestaque
                            else -> MaterialTheme.colorScheme.outline
                        }
                        // Days missing from datas count as zero trips in the description.
                        val qtdDia = datas[d] ?: 0
                        val selecionado = d == dia.value
                        // A selected cell gets a light fill and a 2 dp AzulAcao border, which
                        // replaces the vehicle colour. For example, a selected day with mixed
                        // vehicles shows no gold.
                        Surface(
                            onClick = CalendarioSelecionarDia(d, onSelecionarData, dia),
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 54.dp)
                                .semantics(mergeDescendants = false, properties = DescricaoDia(d, cabecalhoMes, qtdDia, dia)),
                            shape = CircleShape,
                            color = if (selecionado) Color(0xFFDDEBFF) else VepcTokens.SuperficieCard,
                            border = if (selecionado) BorderStroke(2.dp, AzulAcao) else BorderStroke(1.dp, cor),
                        ) {
                            // CalendarioCelulaDia returns composable content that is invoked at
                            // once inside the Surface.
                            CalendarioCelulaDia(d, datas, dia)()
                        }
                    }
                }
            }
        }
    }
}
