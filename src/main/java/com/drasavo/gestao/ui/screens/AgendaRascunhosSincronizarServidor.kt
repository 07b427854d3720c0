/*
 * Bundles everything a server sync needs so a screen can trigger it with a call that takes no
 * arguments. The callable object captures the context, local account, coroutine scope, database
 * and user identifiers. It also captures the shared states for error, progress, the
 * queue-authorization dialog, the financial warning, identity, company data, last import batch,
 * records, summary and success message. On each invocation it hands them all to
 * sincronizarComServidorAgora. The states are the same objects the caller holds, so any value that
 * function writes into them is visible to the caller.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial

import kotlinx.coroutines.CoroutineScope

internal class AgendaRascunhosSincronizarServidor(
    private val ctx: Context,
    private val contaLocal: String,
    private val scope: CoroutineScope,
    private val erro: MutableState<String?>,
    private val sincronizandoServidor: MutableState<Boolean>,
    private val autorizarFilaDialog: MutableState<Boolean>,
    private val uid: String?,
    private val db: AppDatabase,
    private val emailAutenticado: String,
    private val avisoFinanceiroSync: MutableState<String?>,
    private val identidadeOficial: MutableState<IdentidadeOficial?>,
    private val dadosEmpresa: MutableState<DadosEmpresaConfig?>,
    private val ultimoLote: MutableState<LoteImportacaoEntity?>,
    private val registros: MutableState<List<ViagemEntity>>,
    private val resumoSincronizacao: MutableState<String?>,
    private val mensagemSucesso: MutableState<String?>
) : () -> Unit {
    /**
     * The positional false after the named arguments compiles because each named argument sits in
     * its own position, so false binds to the parameter that follows mensagemSucesso.
     */
    override fun invoke() {
        // The last parameter keeps its default value
        sincronizarComServidorAgora(
            ctx = ctx,
            contaLocal = contaLocal,
            scope = scope,
            erro = erro,
            sincronizandoServidor = sincronizandoServidor,
            autorizarFilaDialog = autorizarFilaDialog,
            uid = uid,
            db = db,
            emailAutenticado = emailAutenticado,
            avisoFinanceiroSync = avisoFinanceiroSync,
            identidadeOficial = identidadeOficial,
            dadosEmpresa = dadosEmpresa,
            ultimoLote = ultimoLote,
            registros = registros,
            resumoSincronizacao = resumoSincronizacao,
            mensagemSucesso = mensagemSucesso,
            false
        )
    }
}
