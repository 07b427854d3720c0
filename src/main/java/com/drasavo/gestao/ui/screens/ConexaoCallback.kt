/*
 * Responds to a network becoming available by scheduling a silent server sync. The job holder in
 * retomada is shared with ConexaoDisposableResult, which cancels whatever job it holds when
 * disposed. Each onAvailable call replaces the stored job, so at most one scheduled sync from this
 * callback is pending at a time.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ConexaoCallback(
    private val retomada: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val contaLocal: String,
    private val erro: MutableState<String?>,
    private val sincronizandoServidor: MutableState<Boolean>,
    private val autorizarFilaDialog: MutableState<Boolean>,
    private val uid: String,
    private val db: AppDatabase,
    private val emailAutenticado: String,
    private val avisoFinanceiroSync: MutableState<String?>,
    private val identidadeOficial: MutableState<IdentidadeOficial?>,
    private val dadosEmpresa: MutableState<DadosEmpresaConfig?>,
    private val ultimoLote: MutableState<LoteImportacaoEntity?>,
    private val registros: MutableState<List<ViagemEntity>>,
    private val resumoSincronizacao: MutableState<String?>,
    private val mensagemSucesso: MutableState<String?>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Cancelling the previous job first collapses bursts. For example, if two networks arrive
        // 0.5 s apart, the first job is still inside its 1.5 s delay, so it is cancelled and only
        // the second job syncs.
        retomada.element?.cancel()
        retomada.element = scope.launch {
            // The job waits 1,500 ms on scope, so cancelling either the job or the scope during
            // this wait skips the sync entirely.
            delay(1_500)
            // Every state holder is forwarded unchanged. silencioso = true marks this as an
            // automatic sync rather than one the user asked for.
            sincronizarComServidorAgora(
                ctx, contaLocal, scope, erro, sincronizandoServidor,
                autorizarFilaDialog, uid, db, emailAutenticado, avisoFinanceiroSync,
                identidadeOficial, dadosEmpresa, ultimoLote, registros,
                resumoSincronizacao, mensagemSucesso, silencioso = true
            )
        }
    }
}
