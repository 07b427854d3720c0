/*
 * Click handler that closes the details view and clears any pending reversal selection, then runs
 * atualizar in the background with the context, account, database and state holders it was given.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SincronizarAction(private val scope: CoroutineScope, private val detalhes: MutableState<ViagemEntity?>, private val estornoInicialId: MutableState<String?>, private val ctx: Context, private val contaLocal: String, private val db: AppDatabase, private val ultimoLote: MutableState<LoteImportacaoEntity?>, private val registros: MutableState<List<ViagemEntity>>, private val resumoSincronizacao: MutableState<String?>) : () -> Unit {
    // Falhas da atualização são descartadas pelo runCatching.
    override fun invoke() { detalhes.value = null; estornoInicialId.value = null; scope.launch { runCatching { atualizar(ctx, contaLocal, db, ultimoLote, registros, resumoSincronizacao) } } }
}
