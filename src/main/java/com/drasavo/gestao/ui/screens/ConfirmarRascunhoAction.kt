/*
 * Confirms one item when invoked as a no-argument function. It stops early if an incompleteness
 * reason is present. Otherwise it launches a coroutine that marks the item as in progress and gets
 * a Result from the injected callback or the backend client, then clears the marker. Success
 * removes the item from the shared pending list and passes its id to onConfirmarRascunho, while
 * failure writes a message into the shared error state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmarRascunhoAction(
    private val motivoIncompleto: String?,
    private val scope: CoroutineScope,
    private val item: RascunhoWhatsAppUi,
    private val confirmarNoBackend: (suspend (String) -> Result<Unit>)?,
    private val baseUrl: String,
    private val tokenBearer: String,
    private val operacaoEmAndamentoId: MutableState<String?>,
    private val erroOperacao: MutableState<String?>,
    private val onConfirmarRascunho: (String) -> Unit,
    private val rascunhosPendentes: MutableState<List<RascunhoWhatsAppUi>>
) : () -> Unit {
    override fun invoke() {
        // A non-null reason stops the action before any coroutine starts, so the in-progress
        // marker is never set.
        if (motivoIncompleto != null) {
            erroOperacao.value = "Dados operacionais insuficientes: $motivoIncompleto"
            return
        }
        scope.launch {
            operacaoEmAndamentoId.value = item.id
            erroOperacao.value = null
            // The injected callback wins, and the backend client runs only when both baseUrl and
            // tokenBearer are non-blank; otherwise the result is a failure without any call.
            val resultado = if (confirmarNoBackend != null) {
                // Exceptions thrown by the callback become a failed result
                runCatching { confirmarNoBackend(item.id) }.getOrElse { Result.failure(it) }
            } else if (baseUrl.isNotBlank() && tokenBearer.isNotBlank()) {
                WhatsAppBackendClient.executarAcaoRascunho(
                    baseUrl = baseUrl,
                    tokenBearer = tokenBearer,
                    rascunhoId = item.id,
                    acao = "confirmar"
                )
            } else {
                Result.failure(Exception("Backend não conectado para confirmar viagem"))
            }
            // This is reset before the result is inspected, so the marker clears on both success
            // and failure.
            operacaoEmAndamentoId.value = null
            resultado
                .onSuccess {
                    // This drops every entry with this id, and leaves the list unchanged if the
                    // item is already gone.
                    rascunhosPendentes.value = rascunhosPendentes.value.filterNot { it.id == item.id }
                    onConfirmarRascunho(item.id)
                }
                .onFailure { ex ->
                    erroOperacao.value = ex.message ?: "Falha ao confirmar viagem"
                }
        }
    }
}
