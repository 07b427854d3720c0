/*
 * Provides the two click handlers of the revert confirmation, which share one Boolean state:
 * onSolicitarReversao opens the confirmation, and ConfirmarReversaoAction closes it and, when a
 * last import batch is known, passes the screen states and that batch to desfazerImportacao.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.PreviaImportacao
import kotlinx.coroutines.CoroutineScope

internal class ConfirmarReversaoAction(private val confirmarReversao: MutableState<Boolean>, private val ultimoLote: MutableState<LoteImportacaoEntity?>, private val scope: CoroutineScope, private val importandoLote: MutableState<Boolean>, private val erro: MutableState<String?>, private val db: AppDatabase, private val contaLocal: String, private val ctx: Context, private val registros: MutableState<List<ViagemEntity>>, private val resumoSincronizacao: MutableState<String?>, private val previaImportacao: MutableState<PreviaImportacao?>, private val csvImportadoTexto: MutableState<String?>, private val ultimaViagemNotificada: MutableState<ViagemEntity?>, private val mensagemSucesso: MutableState<String?>): () -> Unit {
    override operator fun invoke() {
        // The flag is cleared first, so the dialog closes even when ultimoLote is null and nothing
        // is undone.
        confirmarReversao.value = false
        ultimoLote.value?.let { lote ->
            desfazerImportacao(scope, importandoLote, erro, db, contaLocal, ctx, ultimoLote, registros, resumoSincronizacao, previaImportacao, csvImportadoTexto, ultimaViagemNotificada, mensagemSucesso, lote, )
        }
    }
}

/**
 * Returns a new lambda on each call; it only raises the flag, and the revert itself waits for
 * ConfirmarReversaoAction.
 */
internal fun onSolicitarReversao(confirmarReversao: MutableState<Boolean>): () -> Unit = { confirmarReversao.value = true }
