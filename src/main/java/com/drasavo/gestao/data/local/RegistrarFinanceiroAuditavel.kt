package com.drasavo.gestao.data.local

import android.content.Context
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Registra um lançamento financeiro auditável de uma viagem, com o trabalho despachado para
 * [Dispatchers.IO]. [preparar] recebe uma lista de lançamentos e devolve o lançamento a gravar
 * junto de um texto associado; [autorUid] identifica quem fez o registro.
 */
suspend fun registrarFinanceiroAuditavel(
    context: Context,
    empresaId: String,
    db: AppDatabase,
    viagemId: String,
    preparar: suspend (List<LancamentoFinanceiroEntity>) -> Pair<LancamentoFinanceiroEntity, String>,
    autorUid: String
): Boolean = withContext(Dispatchers.IO) {

    // All work in the block runs on Dispatchers.IO, so callers may invoke this from the main
    // thread. Its Boolean result is returned as is.
    registrarFinanceiroAuditavelProtegido(
        context = context,
        conta = empresaId,
        db = db,
        viagemId = viagemId,
        preparar = preparar,
        autorUid = autorUid
    )
}
