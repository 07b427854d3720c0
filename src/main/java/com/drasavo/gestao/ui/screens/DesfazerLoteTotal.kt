/*
 * Undoes one import batch. desfazerLoteTotal asks the trip DAO to remove the batch for the local
 * account. desfazerImportacao runs that call in a coroutine, reloads the agenda through atualizar,
 * and reports the outcome through the error and success states while the busy flag is set.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.PreviaImportacao
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns whatever the DAO reports; desfazerImportacao shows it as the count of removed trips.
 */
suspend fun desfazerLoteTotal(
    db: AppDatabase,
    contaLocal: String,
    lote: LoteImportacaoEntity
) = db
    .viagemDao()
    .desfazerLoteSeguro(
        contaLocal,
        lote.id
    )

/** Desfaz o lote inteiro e relê a agenda; um bloqueio do DAO chega como erro e nada é apagado. */
internal fun desfazerImportacao(
    scope: CoroutineScope,
    importandoLote: MutableState<Boolean>,
    erro: MutableState<String?>,
    db: AppDatabase,
    contaLocal: String,
    ctx: Context,
    ultimoLote: MutableState<LoteImportacaoEntity?>,
    registros: MutableState<List<ViagemEntity>>,
    resumoSincronizacao: MutableState<String?>,
    previaImportacao: MutableState<PreviaImportacao?>,
    csvImportadoTexto: MutableState<String?>,
    ultimaViagemNotificada: MutableState<ViagemEntity?>,
    mensagemSucesso: MutableState<String?>,
    lote: LoteImportacaoEntity
) {
    // Set before the launch, so the busy state shows before the coroutine starts.
    importandoLote.value = true
    scope.launch {
        try {
            val removidas = desfazerLoteTotal(db, contaLocal, lote)
            // Runs only after the delete returns without throwing, so a failed undo keeps the list
            // as it was.
            atualizar(ctx, contaLocal, db, ultimoLote, registros, resumoSincronizacao)
            erro.value = null
            mensagemSucesso.value = "Importação desfeita: $removidas viagem(ns) removida(s)."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A fixed message is used when the exception has none; mensagemSucesso is left as it
            // was.
            erro.value = e.message ?: "Não foi possível desfazer a importação."
        } finally {
            // The busy flag is cleared after success, failure and cancellation alike.
            importandoLote.value = false
        }
    }
}
