/*
 * Adapts the guardarPonto routine to a four-string callback. Each call forwards the held Compose
 * states, database, company id and preferences along with the direction, type, name and address it
 * receives. Because the edited point is read from editarPonto at call time, the callback always
 * sees the current selection rather than the one present when it was built.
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

internal class GuardarPontoLambda(
    private val editarPonto: MutableState<PontoItinerarioEntity?>,
    private val scope: CoroutineScope,
    private val trabalhando: MutableState<Boolean>,
    private val erro: MutableState<String?>,
    private val ida: MutableState<List<PontoItinerarioEntity>>,
    private val retorno: MutableState<List<PontoItinerarioEntity>>,
    private val viagem: MutableState<ViagemEntity>,
    private val db: AppDatabase,
    private val empresaId: String,
    private val prefsObs: SharedPreferences,
    private val observacoes: MutableState<List<ItemObservacaoInteligente>>,
    private val lancamentos: MutableState<List<LancamentoFinanceiroEntity>>,
    private val novoPonto: MutableState<Boolean>
) : Function4<String, String, String, String, Unit> {

    /**
     * The four arguments are all plain strings, so callers must keep the order sentido, tipo,
     * nome, endereco or values land in the wrong fields.
     */
    override fun invoke(sentido: String, tipo: String, nome: String, endereco: String) {
        // editarPonto goes in both as the state holder and as its current value, so guardarPonto
        // gets the selected point and can also change the state.
        guardarPonto(scope,
                trabalhando,
                erro,
                ida,
                retorno,
                viagem,
                db,
                empresaId,
                prefsObs,
                observacoes,
                lancamentos,
                editarPonto,
                novoPonto, sentido, tipo, nome, endereco, editarPonto.value)
    }
}
