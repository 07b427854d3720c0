/*
 * Registers one financial entry with its audit intent inside a Room transaction and clears pending
 * intents both before and after. An error before or during the transaction reaches the caller.
 * After the commit, a failed recovery only turns the result into false.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import androidx.room.withTransaction
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import java.util.concurrent.CancellationException

internal suspend fun registrarFinanceiroAuditavelProtegido(
    context: Context,
    conta: String,
    db: AppDatabase,
    viagemId: String,
    preparar: suspend (List<LancamentoFinanceiroEntity>) -> Pair<LancamentoFinanceiroEntity, String>,
    autorUid: String?
): Boolean {
    // Runs first because the transaction refuses to start while any intent for this account is
    // still pending.
    CadastroDuravel.recuperarProtegido(context, conta, db)
    require(conta.isNotBlank() && viagemId.isNotBlank())
    val dao = db.viagemDao()
    db.withTransaction {
        registrarFinanceiroAuditavelTransacao(
            dao = dao,
            conta = conta,
            preparar = preparar,
            viagemId = viagemId,
            autorUid = autorUid
        )
    }
    // Falha na recuperação posterior não desfaz o registro, apenas sinaliza false
    return try {
        CadastroDuravel.recuperarProtegido(context, conta, db)
        true
    } catch (cancelamento: CancellationException) {
        throw cancelamento
    } catch (erro: Exception) {
        false
    }
}
