/*
 * Returns a callback that recovers protected records on the given scope and then refreshes the
 * agenda data. gravando is set to true synchronously, before launch, and cleared in the outer
 * finally block, so it drops on success, failure or cancellation. When recuperarProtegido returns
 * a positive number, the form is closed, the selection is cleared and the filters are reset before
 * atualizar runs. On success, recovery is marked as checked and any failure message is cleared. An
 * ordinary exception instead stores the blocking message and leaves recuperacaoVerificada
 * untouched.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.CadastroDuravel
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun onGravar(
    scope: CoroutineScope,
    gravando: MutableState<Boolean>,
    ctx: Context,
    contaLocal: String,
    db: AppDatabase,
    formAberto: MutableState<Boolean>,
    selecionado: MutableState<ViagemEntity?>,
    telaAgenda: MutableState<Boolean>,
    busca: MutableState<String>,
    periodo: MutableState<String>,
    dataFiltro: MutableState<String?>,
    ultimoLote: MutableState<LoteImportacaoEntity?>,
    registros: MutableState<List<ViagemEntity>>,
    resumoSincronizacao: MutableState<String?>,
    recuperacaoVerificada: MutableState<Boolean>,
    falhaRecuperacao: MutableState<String?>
): () -> Unit = {
    gravando.value = true
    scope.launch {
        try {
            try {
                // Se algo foi recuperado, volta para a agenda sem filtros
                if (CadastroDuravel.recuperarProtegido(ctx, contaLocal, db) > 0) {
                    formAberto.value = false
                    selecionado.value = null
                    telaAgenda.value = true
                    busca.value = ""
                    periodo.value = "Todas"
                    dataFiltro.value = null
                }
                atualizar(ctx, contaLocal, db, ultimoLote, registros, resumoSincronizacao)
                recuperacaoVerificada.value = true
                falhaRecuperacao.value = null
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that it ends the coroutine instead of being caught
                // below as a recovery failure.
                throw exception
            } catch (exception: Exception) {
                falhaRecuperacao.value = "Recuperação bloqueada. Dados e intenção preservados; é necessária revisão antes de continuar."
            }
        } finally {
            gravando.value = false
        }
    }
}
