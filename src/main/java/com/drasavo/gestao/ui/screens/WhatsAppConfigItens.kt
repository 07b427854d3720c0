/*
 * Builds the lazy-list rows of the WhatsApp connection settings. These are a header with the
 * server-reported connection state, an optional error row and a titled count of pending drafts.
 * After them comes a spinner, an empty message or one card per draft. All state is MutableState
 * owned by the calling screen. whatsAppConfigItens is the only entry point, and the private
 * composables each render one row. Each draft card also receives the suspending backend actions
 * and the shared states it needs to discard or confirm a draft.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/**
 * Cabeçalho da Configuração de Conexão com o estado do WhatsApp informado pelo servidor.
 */
@Composable
private fun whatsAppConfigHeader(
    conexaoConfirmadaServidor: MutableState<Boolean>,
    modoCoexistenciaConfirmado: MutableState<Boolean>,
    modoCoexistenciaAtivo: MutableState<Boolean>,
    carregandoInicial: MutableState<Boolean>,
    erroCarregamento: MutableState<String?>,
    numeroCanalAtivo: MutableState<String?>,
    statusCanalServidor: MutableState<String?>
) {
    // Holds the status panel, the title row and a divider as one lazy item, so they always scroll
    // together.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp)) {
        // The panel is outlined in primary when the server confirmed the connection and in outline
        // otherwise. Its surface alpha differs only slightly between the two cases (0.7 against
        // 0.6).
        Surface(
            Modifier.padding(bottom = 8.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
            color = if (conexaoConfirmadaServidor.value)
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)
            else
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
            border = androidx.compose.foundation.BorderStroke(
                1.dp,
                if (conexaoConfirmadaServidor.value) MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
            )
        ) {
            Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The dot has three colors. One shows whenever the server has not confirmed the
                // connection. A second shows only when coexistence is both confirmed and active,
                // and a third covers every other connected case.
                Box(
                    Modifier
                        .size(12.dp)
                        .background(
                            color = if (conexaoConfirmadaServidor.value)
                                if (modoCoexistenciaConfirmado.value && modoCoexistenciaAtivo.value) Color(0xFFFFC107) else Color(0xFF4CAF50)
                            else Color(0xFFF44336),
                            shape = CircleShape
                        )
                )
                Spacer(Modifier.width(8.dp))
                // The when takes the first true branch, so loading hides any error and an error
                // hides the connection details. For example, with loading done, no error and a
                // confirmed connection in API mode, this shows "Estado WhatsApp: Conectado (modo
                // API) • " followed by the number.
                Text(
                    when {
                        carregandoInicial.value -> "Carregando..."
                        // The load error text is shown inline after the "Erro: " prefix,
                        // unchanged.
                        erroCarregamento.value != null -> "Erro: ${erroCarregamento.value}"
                        conexaoConfirmadaServidor.value -> buildString {
                            // The label checks only modoCoexistenciaConfirmado, not
                            // modoCoexistenciaAtivo. It can therefore say "modo coexistência"
                            // while the dot is green.
                            if (modoCoexistenciaConfirmado.value)
                                append("Estado WhatsApp: Conectado (modo coexistência) ")
                            else
                                append("Estado WhatsApp: Conectado (modo API) ")
                            append("• ")
                            // A missing channel number shows "—", so the separator never stands
                            // alone at the end.
                            append(numeroCanalAtivo.value ?: "—")
                            // The channel segment is added only when the server reported a status,
                            // giving for example "... • <número> • canal: <status>".
                            if (statusCanalServidor.value != null)
                                append(" • canal: ").append(statusCanalServidor.value)
                        }
                        else -> "Estado WhatsApp: Desconectado"
                    },
                    fontWeight = FontWeight.Medium
                )
            }
        }
        // The title sits on the left and a small label sits on the right, so this row needs the
        // weighted spacer below.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Configuração de Conexão",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            // The weighted spacer pushes the label to the far end of the row.
            Spacer(Modifier.weight(1f))
            Text(
                "hub_number cadastrado no banco",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Separates the header from the rows that follow in the list.
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    }
}

/**
 * Shows the last operation error in the error color. orEmpty renders an empty text if this is ever
 * called while the value is null.
 */
@Composable
private fun whatsAppConfigErro(erroOperacao: MutableState<String?>) {
    Text(
        erroOperacao.value.orEmpty(),
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

/**
 * Titles the drafts block with the current list size. For example, three drafts give "Rascunhos
 * Pendentes (3)". The count also shows during loading, when the list may still be empty.
 */
@Composable
private fun whatsAppConfigRascunhos(rascunhosPendentes: MutableState<List<RascunhoWhatsAppUi>>) {
    Text(
        "Rascunhos Pendentes (${rascunhosPendentes.value.size})",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)
    )
}

/**
 * Indicador de carregamento da lista de rascunhos.
 */
@Composable
private fun whatsAppConfigLoading() {
    // Centers a spinner in a full-width, padded box for the duration of the first load.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        androidx.compose.material3.CircularProgressIndicator()
    }
}

/**
 * Indicador de lista de rascunhos vazia.
 */
@Composable
private fun whatsAppConfigEmpty(erroCarregamento: MutableState<String?>) {
    // Chooses between two texts only. Any non-null erroCarregamento gives the failure text,
    // whatever its content.
    Text(
        if (erroCarregamento.value != null) "Não foi possível carregar os rascunhos." else "Nenhum rascunho pendente.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)
    )
}

/**
 * Conteúdo do cartão de um rascunho pendente.
 */
@Composable
private fun ColumnScope.whatsAppRascunhoConteudo(
    ui: RascunhoWhatsAppUi,
    motivoDadosInsuficientes: String?,
    operacaoEmAndamentoId: MutableState<String?>,
    scope: CoroutineScope,
    descartarNoBackend: suspend (String) -> Result<Unit>,
    baseUrl: String,
    tokenBearer: String,
    erroOperacao: MutableState<String?>,
    onDescartarRascunho: (String) -> Unit,
    rascunhosPendentes: MutableState<List<RascunhoWhatsAppUi>>,
    emAndamento: Boolean,
    confirmarNoBackend: suspend (String) -> Result<Unit>,
    onConfirmarRascunho: (String) -> Unit
) {
    // Passes every argument straight to RascunhoCardContent in the same order. Several arguments
    // share a type (String, MutableState, suspend lambdas), so a swapped pair would still compile.
    // Keep both parameter lists aligned when changing either one.
    RascunhoCardContent(
        ui, motivoDadosInsuficientes, operacaoEmAndamentoId, scope, descartarNoBackend, baseUrl, tokenBearer,
        erroOperacao, onDescartarRascunho, rascunhosPendentes, emAndamento, confirmarNoBackend, onConfirmarRascunho
    )
}

/**
 * Itens lazy da Configuração de Conexão: cabeçalho com o estado do WhatsApp,
 * erro da última operação, bloco "Rascunhos Pendentes" e a lista de rascunhos.
 */
internal fun LazyListScope.whatsAppConfigItens(
    conexaoConfirmadaServidor: MutableState<Boolean>,
    modoCoexistenciaConfirmado: MutableState<Boolean>,
    modoCoexistenciaAtivo: MutableState<Boolean>,
    carregandoInicial: MutableState<Boolean>,
    erroCarregamento: MutableState<String?>,
    numeroCanalAtivo: MutableState<String?>,
    statusCanalServidor: MutableState<String?>,
    erroOperacao: MutableState<String?>,
    rascunhosPendentes: MutableState<List<RascunhoWhatsAppUi>>,
    operacaoEmAndamentoId: MutableState<String?>,
    scope: CoroutineScope,
    descartarNoBackend: suspend (String) -> Result<Unit>,
    baseUrl: String,
    tokenBearer: String,
    onDescartarRascunho: (String) -> Unit,
    confirmarNoBackend: suspend (String) -> Result<Unit>,
    onConfirmarRascunho: (String) -> Unit
) {
    // The header is always the first item, whatever the loading or error state.
    item {
        whatsAppConfigHeader(
            conexaoConfirmadaServidor,
            modoCoexistenciaConfirmado,
            modoCoexistenciaAtivo,
            carregandoInicial,
            erroCarregamento,
            numeroCanalAtivo,
            statusCanalServidor
        )
    }
    // The error row exists only while erroOperacao is non-null. The item count changes when it
    // appears or clears, because the value is read while the list is built.
    if (erroOperacao.value != null) {
        // This row reads erroOperacao again when it composes, so it shows the latest message
        // without the list being rebuilt.
        item { whatsAppConfigErro(erroOperacao) }
    }
    // The drafts title is always present, even while loading or when empty.
    item { whatsAppConfigRascunhos(rascunhosPendentes) }
    // Loading takes precedence, so drafts already in rascunhosPendentes are not listed until
    // carregandoInicial turns false.
    if (carregandoInicial.value) {
        // Shows only the spinner during loading. No card is built, so no validation runs.
        item { whatsAppConfigLoading() }
    } else if (rascunhosPendentes.value.isEmpty()) {
        // The empty row receives erroCarregamento, so it can tell a failed load from an empty
        // result.
        item { whatsAppConfigEmpty(erroCarregamento) }
    } else {
        // Keys are draft ids, which keeps each card's state with its draft when others are
        // removed. Ids must be unique in the list, or Compose rejects the duplicate key.
        items(rascunhosPendentes.value, key = { it.id }) { ui ->
            val emAndamento = operacaoEmAndamentoId.value == ui.id
            // This validation runs again for each card every time the item recomposes.
            val motivoDadosInsuficientes = WhatsAppBackendClient.validarDadosOperacionaisSuficientes(ui)
            // Only the card whose id equals operacaoEmAndamentoId is marked in progress. Because
            // that state holds a single id, at most one card shows an operation running.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                // The card gets the shared states as well as the draft. It can then record errors,
                // mark its operation in progress and edit rascunhosPendentes itself.
                whatsAppRascunhoConteudo(
                    ui,
                    motivoDadosInsuficientes,
                    operacaoEmAndamentoId,
                    scope,
                    descartarNoBackend,
                    baseUrl,
                    tokenBearer,
                    erroOperacao,
                    onDescartarRascunho,
                    rascunhosPendentes,
                    emAndamento,
                    confirmarNoBackend,
                    onConfirmarRascunho
                )
            }
        }
    }
}
