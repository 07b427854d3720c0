/*
 * Handler that runs a server sync now and then switches the UI to the current agenda. It holds
 * every state holder and dependency that the top-level sincronizarComServidorAgora call needs, and
 * passes them in the same order on each invoke. That call can then write progress, errors, results
 * and messages into the shared Compose state.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import kotlinx.coroutines.CoroutineScope

/**
 * The fields are stored only to be forwarded; apart from the call, only telaAgenda and historico
 * are written here.
 */
internal class SincronizarAgora(
    private val ctx: Context,
    private val contaLocal: String,
    private val scope: CoroutineScope,
    private val erro: androidx.compose.runtime.MutableState<String?>,
    private val sincronizandoServidor: androidx.compose.runtime.MutableState<Boolean>,
    private val autorizarFilaDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val uid: String?,
    private val db: AppDatabase,
    private val emailAutenticado: String?,
    private val avisoFinanceiroSync: androidx.compose.runtime.MutableState<String?>,
    private val identidadeOficial: androidx.compose.runtime.MutableState<IdentidadeOficial?>,
    private val dadosEmpresa: androidx.compose.runtime.MutableState<DadosEmpresaConfig?>,
    private val ultimoLote: androidx.compose.runtime.MutableState<LoteImportacaoEntity?>,
    private val registros: androidx.compose.runtime.MutableState<List<ViagemEntity>>,
    private val resumoSincronizacao: androidx.compose.runtime.MutableState<String?>,
    private val mensagemSucesso: androidx.compose.runtime.MutableState<String?>,
    private val telaAgenda: androidx.compose.runtime.MutableState<Boolean>,
    private val historico: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // The last optional flag keeps its default value.
        sincronizarComServidorAgora(
            ctx,
            contaLocal,
            scope,
            erro,
            sincronizandoServidor,
            autorizarFilaDialog,
            uid,
            db,
            emailAutenticado,
            avisoFinanceiroSync,
            identidadeOficial,
            dadosEmpresa,
            ultimoLote,
            registros,
            resumoSincronizacao,
            mensagemSucesso,
            false
        )
        // These flags are set as soon as the sync call returns, whatever happens to any work it
        // started in scope. The agenda therefore becomes visible right away, with history mode
        // off.
        telaAgenda.value = true
        historico.value = false
    }
}
