/*
 * Runs the suspending atualizar refresh with the given context, account, database and state
 * holders, so callers can await it without any thrown exception reaching them.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity

private suspend fun atualizarRascunhosSuspenso(
    ctx: Context,
    contaLocal: String,
    db: AppDatabase,
    ultimoLote: MutableState<LoteImportacaoEntity?>,
    registros: MutableState<List<ViagemEntity>>,
    resumoSincronizacao: MutableState<String?>
) {
    // The Result is discarded, so a failure is dropped silently.
    runCatching {
        atualizar(ctx, contaLocal, db, ultimoLote, registros, resumoSincronizacao)
    }
}
