/*
 * Saves a voice-proposed trip edit while trabalhando is set to true. Inside runCatching it saves
 * through CadastroDuravel, replaces viagem with novaViagem, reloads observacoes for the trip and
 * sets a notice naming the edited field and its new value. On any failure it checks on the IO
 * dispatcher whether novaViagem was stored anyway. That check picks between a pending-sync message
 * and a plain error. Both paths reset trabalhando and clear the pending proposal.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.CadastroDuravel
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ConfirmacaoObservacoesRegras
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import com.drasavo.gestao.domain.PropostaEdicaoVoz
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun salvarEdicaoVozRascunho(
    trabalhando: MutableState<Boolean>,
    ctx: Context,
    empresaId: String,
    db: AppDatabase,
    novaViagem: ViagemEntity,
    eventoAuditoria: ItemObservacaoInteligente,
    prefsObs: SharedPreferences,
    proposta: PropostaEdicaoVoz,
    viagem: MutableState<ViagemEntity>,
    observacoes: MutableState<List<ItemObservacaoInteligente>>,
    avisoVozObs: MutableState<String?>,
    erro: MutableState<String?>,
    propostaEdicaoVozPendente: MutableState<PropostaEdicaoVoz?>
) {
    definirTrabalhando(trabalhando, true)
    // A throw from the save or from any of the following state updates lands in onFailure, so a
    // failure after the save still triggers the stored check.
    val resultado = runCatching {
        CadastroDuravel.salvarEdicaoViagem(ctx, empresaId, db, viagemDoEstado(viagem), novaViagem, eventoAuditoria)
        definirViagem(viagem, novaViagem)
        definirObservacoes(observacoes, ConfirmacaoObservacoesRegras.listarObservacoes(prefsObs, empresaId, viagemDoEstado(viagem).id))
        definirAvisoVozObs(avisoVozObs, "Campo ${proposta.campo.rotuloAmigavel} atualizado para ${proposta.novoValorFormatado} com sucesso.")
    }
    resultado.fold(
        onSuccess = {
            definirTrabalhando(trabalhando, false)
            definirPropostaEdicaoVozPendente(propostaEdicaoVozPendente, null)
        },
        onFailure = { erroSalvar ->
            val gravada = runCatching { withContext(Dispatchers.IO) { verificarViagemGravada(db, empresaId, novaViagem) } }.getOrDefault(false)
            if (gravada) {
                // This branch is reached only when the row with novaViagem's id equals novaViagem
                // exactly. A throw inside the check falls back to false and takes the else branch.
                definirViagem(viagem, novaViagem)
                definirErro(erro, "Alteração gravada localmente; sincronização pendente. Reabra a Agenda para tentar recuperar antes de nova edição.")
            } else {
                definirErro(erro, "Não foi possível salvar alteração na viagem: ${erroSalvar.message}")
            }
            definirTrabalhando(trabalhando, false)
            definirPropostaEdicaoVozPendente(propostaEdicaoVozPendente, null)
        }
    )
}
