/*
 * Deletes one itinerary point of the current trip. invoke ignores taps while busy and clears the
 * pending point. It then deletes on the IO dispatcher, logs the removal in the observation history
 * and reloads through atualizar. Any exception becomes one generic error message.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.domain.ItemObservacaoInteligente

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ExcluirPontoAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val trabalhando: MutableState<Boolean>,
    private val excluirPonto: MutableState<com.drasavo.gestao.data.model.PontoItinerarioEntity?>,
    private val selecionado: com.drasavo.gestao.data.model.PontoItinerarioEntity,
    private val db: com.drasavo.gestao.data.local.AppDatabase,
    private val empresaId: String,
    private val viagem: MutableState<com.drasavo.gestao.data.model.ViagemEntity>,
    private val prefsObs: android.content.SharedPreferences,
    private val observacoes: MutableState<List<ItemObservacaoInteligente>>,
    private val ida: MutableState<List<com.drasavo.gestao.data.model.PontoItinerarioEntity>>,
    private val retorno: MutableState<List<com.drasavo.gestao.data.model.PontoItinerarioEntity>>,
    private val lancamentos: MutableState<List<com.drasavo.gestao.data.model.LancamentoFinanceiroEntity>>,
    private val erro: MutableState<String?>
) : (() -> Unit) {
    override fun invoke() {
        if (lerTrabalhando(trabalhando)) return
        // Cleared before the work starts, so the selection is gone even if the deletion fails.
        definirPontoExcluir(excluirPonto, null)
        definirTrabalhando(trabalhando, true)
        scope.launch {
            try {
                val afetados = withContext(Dispatchers.IO) {
                    // Scoped by company, trip and point id; a null trip makes !! throw, which ends
                    // in the catch.
                    db.viagemDao().excluirPonto(empresaId = empresaId, viagemId = lerViagem(viagem)!!.id, pontoId = selecionado.id)
                }
                // Exactly one deleted row is required; 0 means nothing matched the scope, and the
                // generic error is shown.
                check(afetados == 1) { "Ponto não encontrado no escopo" }
                registrarAlteracaoNoHistorico(prefsObs, empresaId, viagem, observacoes, "Ponto excluído (${selecionado.sentido.uppercase()}): ${selecionado.nomeLocal ?: selecionado.endereco}")
                atualizar(db, prefsObs, empresaId, viagem, ida, retorno, lancamentos, observacoes)
            } catch (_: Exception) {
                definirErro(erro, "Não foi possível excluir o ponto.")
            } finally {
                // Resets the busy flag whatever the outcome.
                definirTrabalhando(trabalhando, false)
            }
        }
    }
}
