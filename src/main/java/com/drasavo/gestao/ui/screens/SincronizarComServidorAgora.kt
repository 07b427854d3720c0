package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.data.local.FinanceiroSincronizacao
import com.drasavo.gestao.data.local.SincronizacaoAgendaManager
import com.drasavo.gestao.data.local.sincronizarComServidor
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sincronização manual (botão da agenda, "Mais" → Sincronizar), autorizada no diálogo da fila
 * (usuarioConfirmou) ou ao voltar a rede (silencioso: sem mensagem de erro). Com operações na fila
 * e sem autorização do usuário, só abre o diálogo de autorização. Roda em [scope] e volta logo.
 */
internal fun sincronizarComServidorAgora(
    ctx: Context,
    contaLocal: String,
    scope: CoroutineScope,
    erro: MutableState<String?>,
    sincronizandoServidor: MutableState<Boolean>,
    autorizarFilaDialog: MutableState<Boolean>,
    uid: String?,
    db: AppDatabase,
    emailAutenticado: String?,
    avisoFinanceiroSync: MutableState<String?>,
    identidadeOficial: MutableState<IdentidadeOficial?>,
    dadosEmpresa: MutableState<DadosEmpresaConfig?>,
    ultimoLote: MutableState<LoteImportacaoEntity?>,
    registros: MutableState<List<ViagemEntity>>,
    resumoSincronizacao: MutableState<String?>,
    mensagemSucesso: MutableState<String?>,
    usuarioConfirmou: Boolean = false,
    silencioso: Boolean = false,
) {
    if (sincronizandoServidor.value) return
    if (uid.isNullOrBlank()) {
        if (!silencioso) erro.value = "Entre na sua conta para sincronizar com o servidor."
        return
    }
    val filaPendente = runCatching {
        SincronizacaoAgendaManager.obterFilaOffline(ctx, contaLocal).isNotEmpty() ||
            SincronizacaoAgendaManager.obterFilaConfirmacaoPersistente(ctx, contaLocal).isNotEmpty()
    }.getOrDefault(false)
    if (filaPendente && !usuarioConfirmou) {
        autorizarFilaDialog.value = true
        return
    }
    sincronizandoServidor.value = true
    erro.value = null
    scope.launch {
        try {
            val resultado = SincronizacaoAgendaManager.sincronizarComServidor(ctx, uid, contaLocal, db)
            resultado.identidade?.let { identidadeOficial.value = it }
            resumoSincronizacao.value = resultado.mensagem
            if (resultado.sucesso) mensagemSucesso.value = resultado.mensagem else erro.value = resultado.mensagem
            avisoFinanceiroSync.value = runCatching { FinanceiroSincronizacao.sincronizar(ctx, uid, contaLocal, db).mensagem }
                .getOrElse { it.message }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            if (!silencioso) erro.value = e.message ?: "Não foi possível sincronizar agora. Os dados locais foram preservados."
        } finally {
            registros.value = db.viagemDao().listarViagensPorEmpresa(contaLocal)
            ultimoLote.value = db.viagemDao().ultimoLote(contaLocal)
            sincronizandoServidor.value = false
        }
    }
}
