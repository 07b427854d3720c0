/*
 * Discards one item when invoked as a no-argument function, in a coroutine that sets the shared
 * in-progress id and clears any earlier error. It gets a Result from the injected callback or,
 * failing that, the backend client, then resets the in-progress id. On success the item leaves the
 * pending list and its id goes to onDescartarRascunho, while on failure the exception message
 * becomes the error text.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DescartarRascunhoAction(
    private val scope: CoroutineScope,
    private val item: RascunhoWhatsAppUi,
    private val descartarNoBackend: (suspend (String) -> Result<Unit>)?,
    private val baseUrl: String,
    private val tokenBearer: String,
    private val operacaoEmAndamentoId: MutableState<String?>,
    private val erroOperacao: MutableState<String?>,
    private val onDescartarRascunho: (String) -> Unit,
    private val rascunhosPendentes: MutableState<List<RascunhoWhatsAppUi>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            operacaoEmAndamentoId.value = item.id
            erroOperacao.value = null
            // The callback takes priority, and the backend is used only when both baseUrl and
            // tokenBearer are non-blank; otherwise the result fails at once.
            val resultado = if (descartarNoBackend != null) {
                // Exceptions thrown by the callback become a failed result
                runCatching { descartarNoBackend(item.id) }.getOrElse { Result.failure(it) }
            } else if (baseUrl.isNotBlank() && tokenBearer.isNotBlank()) {
                WhatsAppBackendClient.executarAcaoRascunho(
                    baseUrl = baseUrl,
                    tokenBearer = tokenBearer,
                    rascunhoId = item.id,
                    acao = "descartar"
                )
            } else {
                Result.failure(Exception("Backend não conectado para confirmar descarte"))
            }
            operacaoEmAndamentoId.value = null
            resultado
                .onSuccess {
                    // This filters by id, so every entry with this id is removed.
                    rascunhosPendentes.value = rascunhosPendentes.value.filterNot { it.id == item.id }
                    onDescartarRascunho(item.id)
                }
                .onFailure { ex ->
                    erroOperacao.value = ex.message ?: "Falha ao descartar rascunho"
                }
        }
    }
}
