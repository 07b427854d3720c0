/*
 * Wraps one trocarOrdem call as a no-argument callback for a single itinerary point, passing false
 * as the final argument. All other state is forwarded as given.
 */
package com.drasavo.gestao.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import kotlinx.coroutines.CoroutineScope

/**
 * Each property is only held so it can be forwarded. None is read or changed inside this class.
 */
internal class DetalhesRascunhoTrocarOrdemFalse(
    private val ponto: PontoItinerarioEntity,
    private val scope: CoroutineScope,
    private val trabalhando: MutableState<Boolean>,
    private val ida: MutableState<List<PontoItinerarioEntity>>,
    private val retorno: MutableState<List<PontoItinerarioEntity>>,
    private val erro: MutableState<String?>,
    private val db: AppDatabase,
    private val empresaId: String,
    private val viagem: MutableState<ViagemEntity>,
    private val prefsObs: SharedPreferences,
    private val lancamentos: MutableState<List<LancamentoFinanceiroEntity>>,
    private val observacoes: MutableState<List<ItemObservacaoInteligente>>
) : () -> Unit {
    override fun invoke() {
        // The arguments keep constructor order, except ponto, which moves from first to
        // second-to-last. The literal false is the only difference from the True variant, so keep
        // both calls aligned if trocarOrdem's signature changes.
        trocarOrdem(scope, trabalhando, ida, retorno, erro, db, empresaId, viagem, prefsObs, lancamentos, observacoes, ponto, false)
    }
}
