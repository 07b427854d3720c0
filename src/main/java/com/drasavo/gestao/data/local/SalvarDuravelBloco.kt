package com.drasavo.gestao.data.local

import android.content.Context
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves the durable save off the caller's thread onto Dispatchers.IO and passes every argument
 * unchanged to executarSalvamento.
 */
internal suspend fun salvarDuravelBloco(
    context: Context,
    conta: String,
    db: AppDatabase,
    viagem: ViagemEntity,
    ficha: FichaComplementarViagem,
    paradas: List<PontoItinerarioEntity>,
    observacoes: List<Pair<String, String>>,
    original: ViagemEntity?
) = withContext(Dispatchers.IO) {
    executarSalvamento(context, conta, db, viagem, ficha, paradas, observacoes, original)
}
