/*
 * Builds the home screen: a top bar with the company name over a scrolling lazy list of the next
 * trip, its route points and three action buttons. HomeScreen provides the scaffold and list
 * container and hands the list contents to HomeScreenItems, which emits them as items in a fixed
 * order. ItemPontoLinha draws each route point as a card. The screen holds no state; data arrives
 * as parameters and user actions go back through the callbacks.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.ui.theme.VepcTokens

/**
 * HomeScreen – Tela inicial do app VEPC.
 *
 * @param nomeEmpresa Nome da empresa exibido no topo
 * @param proximaViagem Dados da próxima viagem, se houver
 * @param pontosIda Lista de pontos do itinerário de ida
 * @param pontosRetorno Lista de pontos do itinerário de retorno
 * @param valorTotalCentavos Valor total da viagem em centavos
 * @param onConsultarAssistente Ação de consultar o assistente
 * @param onAbrirAgenda Ação de abrir a agenda
 * @param onAbrirFinanceiro Ação de abrir o financeiro
 */
@Composable
fun HomeScreen(
    nomeEmpresa: String,
    proximaViagem: ViagemEntity?,
    pontosIda: List<PontoItinerarioEntity>,
    pontosRetorno: List<PontoItinerarioEntity>,
    valorTotalCentavos: Long?,
    onConsultarAssistente: () -> Unit,
    onAbrirAgenda: () -> Unit,
    onAbrirFinanceiro: () -> Unit
) {
    // The scaffold's inner padding is applied to the list so that its first item is not hidden
    // under the top bar.
    Scaffold(
        topBar = {
            Surface(
                color = VepcTokens.AzulInstitucional,
                shadowElevation = 4.dp
            ) {
                CabecalhoTela(nomeEmpresa)
            }
        },
        containerColor = VepcTokens.FundoPadrao
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The column's 16 dp spacedBy arrangement spaces these items, so HomeScreenItems adds
            // no spacers of its own.
            HomeScreenItems(proximaViagem, pontosIda, pontosRetorno, onConsultarAssistente, onAbrirAgenda, onAbrirFinanceiro)
        }
    }
}

/**
 * Itens da lista da HomeScreen: a próxima viagem (ou o aviso de que não há), os pontos de ida e de
 * retorno e as três ações.
 */
fun LazyListScope.HomeScreenItems(
    proximaViagem: ViagemEntity?,
    pontosIda: List<PontoItinerarioEntity>,
    pontosRetorno: List<PontoItinerarioEntity>,
    onConsultarAssistente: () -> Unit,
    onAbrirAgenda: () -> Unit,
    onAbrirFinanceiro: () -> Unit
) {
    // This first item is always emitted, as either the placeholder text or the trip card. Tapping
    // the card opens the agenda, the same as the agenda button below.
    item {
        if (proximaViagem == null) Text("Nenhuma viagem futura no momento.", color = VepcTokens.TextoSecundario)
        else CartaoViagemPadronizado(v = proximaViagem, aoAbrir = onAbrirAgenda)
    }
    // Outbound points come before return points in one flat list. If both lists are empty, no
    // point items are emitted and the buttons follow the trip item directly. Items have no keys,
    // so they are tracked by position.
    items(pontosIda + pontosRetorno) { ponto -> ItemPontoLinha(ponto) }
    item { Button(onClick = onConsultarAssistente, modifier = Modifier.fillMaxWidth()) { Text("Consultar assistente") } }
    item { Button(onClick = onAbrirAgenda, modifier = Modifier.fillMaxWidth()) { Text("Abrir agenda") } }
    item { Button(onClick = onAbrirFinanceiro, modifier = Modifier.fillMaxWidth()) { Text("Abrir financeiro") } }
}

/**
 * Draws one route point as a full-width card: a tinted 36 dp square holding the point's badge,
 * then a bold title with the address beneath it when needed.
 */
@androidx.compose.runtime.Composable
fun ItemPontoLinha(ponto: PontoItinerarioEntity) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = VepcTokens.SuperficieCard),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(36.dp),
                shape = RoundedCornerShape(6.dp),
                color = VepcTokens.AzulInstitucional.copy(alpha = 0.12f)
            ) {
                com.drasavo.gestao.ui.components.PontoBadge(ponto)
            }
            Spacer(modifier = Modifier.width(12.dp))
            androidx.compose.foundation.layout.Column(horizontalAlignment = androidx.compose.ui.Alignment.Start) {
                // The title is the upper-cased type followed by the place name. It falls back to
                // the address when the name is null or blank, and to an empty string when both are
                // missing. For example, tipo "embarque" with a blank name and address "Avenida
                // Central" gives "EMBARQUE: Avenida Central".
                Text(
                    text = "${ponto.tipo.uppercase()}: ${ponto.nomeLocal?.takeIf { it.isNotBlank() } ?: ponto.endereco ?: ""}",
                    color = VepcTokens.TextoPrincipal,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                // The address gets its own line only when a non-blank name filled the title, so it
                // never repeats an address already shown there.
                if (!ponto.endereco.isNullOrBlank() && !ponto.nomeLocal.isNullOrBlank()) {
                    Text(
                        text = ponto.endereco,
                        color = VepcTokens.TextoSecundario,
                        fontSize = 15.sp
                    )
                }
            }
        }
    }
}
