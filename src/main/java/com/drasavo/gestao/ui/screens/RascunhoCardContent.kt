/*
 * Draws the body of one draft card inside a Column: a header with the route and a certainty badge,
 * detail lines, an optional warning, and a row with discard and confirm buttons. Each button click
 * builds a fresh action object from the current item, callbacks, backend functions, credentials
 * and shared mutable states, and invokes it at once. Both buttons read the same
 * operacaoEmAndamentoId state, so while it holds any id, neither button can be pressed on this
 * card. The emProcessamento flag only changes button labels; it does not affect whether a button
 * is enabled.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * This is declared on ColumnScope, so it can only be called from inside a Column's content. It
 * then nests its own padded Column.
 */
@Composable
internal fun ColumnScope.RascunhoCardContent(
    item: RascunhoWhatsAppUi,
    motivoIncompleto: String?,
    operacaoEmAndamentoId: MutableState<String?>,
    scope: CoroutineScope,
    descartarNoBackend: suspend (String) -> Result<Unit>,
    baseUrl: String,
    tokenBearer: String,
    erroOperacao: MutableState<String?>,
    onDescartarRascunho: (String) -> Unit,
    rascunhosPendentes: MutableState<List<RascunhoWhatsAppUi>>,
    emProcessamento: Boolean,
    confirmarNoBackend: suspend (String) -> Result<Unit>,
    onConfirmarRascunho: (String) -> Unit
) {
    Column(modifier = Modifier.Companion.padding(16.dp)) {
        Row(
            modifier = Modifier.Companion.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "${item.origem} → ${item.destino}", fontSize = 16.sp, fontWeight = FontWeight.Companion.Bold)
            // The first colour is used only when certeza is exactly "ALTA" and motivoIncompleto is
            // null. For example, "ALTA" with a non-null motivo, or any other certeza, gets the
            // second colour.
            Badge(
                containerColor = if (item.certeza == "ALTA" && motivoIncompleto == null) Color(0xFFC8E6C9) else Color(
                    0xFFFFECB3
                )
            ) { RascunhoBadgeContent(item, motivoIncompleto) }
        }
        Spacer(modifier = Modifier.Companion.height(6.dp))
        Text(text = "Cliente: ${item.clienteNome}", fontSize = 14.sp)
        // A null horaSaida is shown as "Não informada", while dataSaida is printed as it is.
        Text(
            text = "Data: ${item.dataSaida} • Saída: ${item.horaSaida ?: "Não informada"}",
            fontSize = 14.sp
        )
        Text(text = "Veículo sugerido: ${item.veiculo}", fontSize = 14.sp)
        (item.pendencia ?: motivoIncompleto)?.let { motivo ->
            Spacer(modifier = Modifier.Companion.height(4.dp))
            // This shows item.pendencia when it is non-null and otherwise motivoIncompleto. When
            // both are null, neither this text nor the spacer above it is emitted.
            Text(
                text = "Aviso: $motivo",
                color = Color(0xFFD32F2F),
                fontSize = 12.sp,
                fontWeight = FontWeight.Companion.Medium
            )
        }
        Spacer(modifier = Modifier.Companion.height(12.dp))
        Row(
            modifier = Modifier.Companion.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The action is rebuilt on every click, so it always captures the item and states from
            // the latest composition. The trailing () runs it immediately.
            TextButton(
                onClick = {
                    DescartarRascunhoAction(
                        scope = scope,
                        item = item,
                        descartarNoBackend = descartarNoBackend,
                        baseUrl = baseUrl,
                        tokenBearer = tokenBearer,
                        operacaoEmAndamentoId = operacaoEmAndamentoId,
                        erroOperacao = erroOperacao,
                        onDescartarRascunho = onDescartarRascunho,
                        rascunhosPendentes = rascunhosPendentes
                    )()
                },
                enabled = operacaoEmAndamentoId.value == null
            ) { TextoBotaoDescartar(emProcessamento)(this) }

            Spacer(modifier = Modifier.Companion.width(8.dp))
            // Unlike the discard action, the confirm action also receives motivoIncompleto. Its
            // enabled rule is the same, so a pending operation blocks both buttons.
            Button(
                onClick = {
                    ConfirmarRascunhoAction(
                        motivoIncompleto = motivoIncompleto,
                        scope = scope,
                        erroOperacao = erroOperacao,
                        item = item,
                        confirmarNoBackend = confirmarNoBackend,
                        baseUrl = baseUrl,
                        tokenBearer = tokenBearer,
                        operacaoEmAndamentoId = operacaoEmAndamentoId,
                        onConfirmarRascunho = onConfirmarRascunho,
                        rascunhosPendentes = rascunhosPendentes
                    )()
                },
                enabled = operacaoEmAndamentoId.value == null,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) { Text(if (emProcessamento) "Processando..." else "Confirmar Viagem") }
        }
    }
}

/** Selo do cartão com a certeza da extração; a cor do selo já indica quando faltam dados. */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun RascunhoBadgeContent(item: RascunhoWhatsAppUi, motivoIncompleto: String?) {
    // The certeza string is rendered exactly as received at 11sp. Any value, not only "ALTA",
    // appears as text, while the caller picks the badge colour.
    Text(text = item.certeza, fontSize = 11.sp)
}
