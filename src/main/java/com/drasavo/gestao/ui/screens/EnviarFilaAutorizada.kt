/*
 * Acts as the accept action of the queue-authorization dialog, packaged as a no-argument callback.
 * It hides the dialog and then starts a server sync with the captured state holders.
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

/**
 * All state holders are captured as references. The sync therefore updates the same values the
 * screen observes, such as erro, registros and resumoSincronizacao.
 */
internal class EnviarFilaAutorizada(private val autorizarFilaDialog: MutableState<Boolean>, private val ctx: Context, private val contaLocal: String, private val scope: CoroutineScope, private val erro: MutableState<String?>, private val sincronizandoServidor: MutableState<Boolean>, private val uid: String, private val db: AppDatabase, private val emailAutenticado: String, private val avisoFinanceiroSync: MutableState<String?>, private val identidadeOficial: MutableState<IdentidadeOficial?>, private val dadosEmpresa: MutableState<DadosEmpresaConfig?>, private val ultimoLote: MutableState<LoteImportacaoEntity?>, private val registros: MutableState<List<ViagemEntity>>, private val resumoSincronizacao: MutableState<String?>, private val mensagemSucesso: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // The dialog flag is cleared before the sync is started. Any code in the sync that reads
        // autorizarFilaDialog sees it as already closed.
        autorizarFilaDialog.value = false
        // usuarioConfirmou is always true on this path. The flag marks that the user accepted the
        // dialog before the sync began.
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
            usuarioConfirmou = true,
        )
    }
}
