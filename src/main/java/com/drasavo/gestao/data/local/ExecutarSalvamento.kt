/*
 * Saves an edited trip together with its supplementary sheet, its outbound stops and new
 * observations. The inputs and the stored sheet and observation history are checked first, then
 * persistirViagem writes everything inside one Room transaction.
 * CadastroDuravel.recuperarProtegido is called before any reads and again after the transaction,
 * and the function returns the Int from that second call.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import androidx.room.withTransaction
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ConfirmacaoObservacoesRegras
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import java.util.UUID
import kotlin.Pair
import kotlinx.serialization.decodeFromString

internal suspend fun executarSalvamento(
    context: Context,
    empresaId: String,
    db: AppDatabase,
    viagem: ViagemEntity,
    ficha: FichaComplementarViagem,
    paradasNormalizadas: List<PontoItinerarioEntity>,
    observacoesNovas: List<Pair<String, String>>,
    viagemAtual: ViagemEntity?
): Int {
    CadastroDuravel.recuperarProtegido(context, empresaId, db)
    // Each require throws IllegalArgumentException before anything is written: for a trip from
    // another company, a sheet for another trip, or any stop that is not an "ida" stop of this
    // trip. An empty stop list passes.
    require(viagem.empresaId == empresaId && ficha.viagemId == viagem.id)
    require(paradasNormalizadas.all { it.viagemId == viagem.id && it.sentido == "ida" })

    SincronizacaoAgendaManager.validarArmazenamentoFilas(context, empresaId)

    val prefs = context.getSharedPreferences("vepc_cfg_empresa_$empresaId", Context.MODE_PRIVATE)
    val preferencesObs = ConfirmacaoObservacoesRegras.obterPreferencesObservacoes(context, empresaId)

    // The raw stored JSON is kept as the "before" snapshot. It is decoded only to confirm the trip
    // id, so a malformed or mismatched entry aborts the save, and a missing key leaves null.
    val fichaJsonAtual = prefs.getString("ficha_viagem_${viagem.id}", null)?.also {
        val fichaAtual = CadastroDuravel.json.decodeFromString<FichaComplementarViagem>(it)
        require(fichaAtual.viagemId == viagem.id)
    }

    val preferencesJsonAtual = preferencesObs.getString("obs_hist_${empresaId}_${viagem.id}", null)
    // A missing history key gives an empty list.
    val mapaPreferencesSalvo = preferencesJsonAtual
        ?.let { CadastroDuravel.json.decodeFromString<List<ItemObservacaoInteligente>>(it) }
        ?: emptyList()

    require(mapaPreferencesSalvo.all { it.empresaId == empresaId && it.viagemId == viagem.id })

    // paxId is not used here. Each text may yield zero or more items, and every item gets a fresh
    // UUID, so the same text saved twice produces distinct items.
    val novasObservacoesInteligentes = observacoesNovas.flatMap { (paxId, textoObs) ->
        ConfirmacaoObservacoesRegras.extrairObservacoesInteligentes(viagem.id, empresaId, textoObs)
    }.map { it.copy(id = UUID.randomUUID().toString()) }

    db.withTransaction {
        persistirViagem(
            db = db, empresaId = empresaId, viagemAtual = viagemAtual, viagem = viagem,
            paradasNormalizadas = paradasNormalizadas, fichaJsonAtual = fichaJsonAtual, ficha = ficha,
            preferencesJsonAtual = preferencesJsonAtual, mapaPreferencesSalvo = mapaPreferencesSalvo,
            novasObservacoesInteligentes = novasObservacoesInteligentes
        )
    }

    return CadastroDuravel.recuperarProtegido(context, empresaId, db)
}
