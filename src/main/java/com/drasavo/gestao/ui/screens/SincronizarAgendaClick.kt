/*
 * Click handler that starts an immediate server sync by passing all of its captured state to
 * sincronizarComServidorAgora. It holds no logic of its own. The context, account, scope, database
 * and the holders for error, progress, queue dialog, financial warning, identity, company data,
 * last batch, trips, summary and success message are handed over for that function to read and
 * update.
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

internal class SincronizarAgendaClick(private val ctx: Context, private val contaLocal: String, private val scope: CoroutineScope, private val erro: MutableState<String?>, private val sincronizandoServidor: MutableState<Boolean>, private val autorizarFilaDialog: MutableState<Boolean>, private val uid: String?, private val db: AppDatabase, private val emailAutenticado: String?, private val avisoFinanceiroSync: MutableState<String?>, private val identidadeOficial: MutableState<IdentidadeOficial?>, private val dadosEmpresa: MutableState<DadosEmpresaConfig?>, private val ultimoLote: MutableState<LoteImportacaoEntity?>, private val registros: MutableState<List<ViagemEntity>>, private val resumoSincronizacao: MutableState<String?>, private val mensagemSucesso: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // The final argument is fixed to false for this button.
        sincronizarComServidorAgora(ctx, contaLocal, scope, erro, sincronizandoServidor, autorizarFilaDialog, uid, db, emailAutenticado, avisoFinanceiroSync, identidadeOficial, dadosEmpresa, ultimoLote, registros, resumoSincronizacao, mensagemSucesso, false)
    }
}
