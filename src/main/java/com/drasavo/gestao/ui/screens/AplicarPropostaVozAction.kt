/*
 * Applies a pending voice edit to the current trip and records it as a change-history note. It
 * builds both objects first, then saves them in one Room transaction inside a coroutine. After the
 * save it reads a preference flag and, on the main thread, updates the trip state, the notes list
 * and the voice notice. The working flag is raised for the save and lowered in finally, whether
 * the save succeeds or fails. The pending proposal is cleared in the same finally.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.room.withTransaction
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.CadastroDuravel
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import com.drasavo.gestao.domain.PropostaEdicaoVoz
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class AplicarPropostaVozAction(
    private val proposta: PropostaEdicaoVoz,
    private val empresaId: String,
    private val uidAutenticado: String,
    private val scope: CoroutineScope,
    private val viagem: MutableState<ViagemEntity>,
    private val trabalhando: MutableState<Boolean>,
    private val ctx: Context,
    private val db: AppDatabase,
    private val prefsObs: SharedPreferences,
    private val observacoes: MutableState<List<ItemObservacaoInteligente>>,
    private val avisoVozObs: MutableState<String?>,
    private val erro: MutableState<String?>,
    private val propostaEdicaoVozPendente: MutableState<PropostaEdicaoVoz?>,
) : () -> Unit {
    override fun invoke() {
        // The company id is set after the proposal is applied, so the saved trip carries the id
        // passed in, whatever the proposal produced.
        val viagemAtualizada = proposta.aplicarNaViagem(viagemAtual(viagem))
            .copy(empresaId = empresaId)
        // The note is built before launch, so its id and timestamp are fixed when the action runs.
        // The same object is saved and inserted into the on-screen list. A blank or whitespace uid
        // becomes a null author.
        val historico = ItemObservacaoInteligente(
            id = UUID.randomUUID().toString(),
            viagemId = viagemAtualizada.id,
            empresaId = empresaId,
            categoria = "Histórico de alteração",
            texto = "Alteração por voz (${proposta.campo.rotuloAmigavel}): ${proposta.valorAtualFormatado} ➔ ${proposta.novoValorFormatado}",
            origemRegistro = "HISTORICO_ALTERACAO",
            criadoEmIso = Instant.now().toString(),
            autorUid = uidAutenticado.trim().ifBlank { null },
        )
        scope.launch {
            trabalhando.value = true
            try {
                // If either write throws, Room rolls back the whole transaction. The trip and its
                // history event are then not saved separately.
                db.withTransaction {
                    db.viagemDao().salvarViagensNoEscopo(empresaId, listOf(viagemAtualizada))
                    CadastroDuravel.projetarEvento(ctx, empresaId, viagemAtualizada.id, historico)
                }
                // The flag is read only after the commit. A missing key counts as false, which
                // selects the plain success message.
                val dadosOficiaisAtualizados = prefsObs.getBoolean(
                    RegistroNovaViagemScreenTodosPrincipal.CHAVE_DADOS_OFICIAIS_ATUALIZADOS_MANUALMENTE,
                    false,
                )
                withContext(Dispatchers.Main) {
                    viagem.value = viagemAtualizada
                    // The new entry goes first, so distinctBy keeps it over any entry with the
                    // same id. The list is then ordered newest first by the criadoEmIso string.
                    observacoes.value = (listOf(historico) + observacoes.value)
                        .distinctBy { it.id }
                        .sortedByDescending { it.criadoEmIso }
                    // For example, a stored flag of true shows the pending-review notice instead
                    // of the plain confirmation.
                    avisoVozObs.value = if (dadosOficiaisAtualizados) {
                        AVISO_PENDENCIA_DADOS_OFICIAIS_APOS_ALTERACAO
                    } else {
                        "Alteração aplicada e histórico registrado."
                    }
                    erro.value = null
                    ctx.toast("Alteração aplicada com sucesso.")
                }
            } catch (e: Exception) {
                Log.e("VEPC_ViagemDetalhe", "Erro ao aplicar proposta de voz: ${e.message}", e)
                erro.value = "Erro ao aplicar alteração: ${e.message}"
                ctx.toast(erro.value ?: "Erro ao aplicar alteração")
            } finally {
                trabalhando.value = false
                // The proposal is cleared on failure too, so a failed edit is dismissed rather
                // than left pending.
                propostaEdicaoVozPendente.value = null
            }
        }
    }
}

/**
 * Holds the preference key read after each voice edit.
 */
private object RegistroNovaViagemScreenTodosPrincipal {
    const val CHAVE_DADOS_OFICIAIS_ATUALIZADOS_MANUALMENTE = "dados_oficiais_atualizados_manualmente"
}

private const val AVISO_PENDENCIA_DADOS_OFICIAIS_APOS_ALTERACAO = "Alteração aplicada; dados oficiais pendentes de conferência após a alteração."

/**
 * Shows a short toast with the given message.
 */
private fun Context.toast(mensagem: String) = Toast.makeText(this, mensagem, Toast.LENGTH_SHORT).show()
