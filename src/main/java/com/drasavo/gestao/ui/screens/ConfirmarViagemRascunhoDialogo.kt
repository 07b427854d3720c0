/*
 * Wraps the confirmation of one draft trip as a no-argument callback, so dialog code can receive a
 * ready action instead of a long argument list. The object captures the target trip and all shared
 * state holders when it is built. Each call forwards them to confirmarViagemRascunhoAgora.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import kotlinx.coroutines.CoroutineScope

/**
 * The trip to confirm is fixed at construction. It does not follow later changes to
 * rascunhoParaConfirmar. The other parameters are MutableState references, so the called function
 * reads and writes their current values at call time.
 */
internal class ConfirmarViagemRascunhoDialogo(private val alvoConfirmacaoDialog: ViagemEntity, private val scope: CoroutineScope, private val gravando: MutableState<Boolean>, private val confirmandoViagem: MutableState<Boolean>, private val importandoLote: MutableState<Boolean>, private val erro: MutableState<String?>, private val mensagemSucesso: MutableState<String?>, private val ctx: Context, private val uid: String, private val contaLocal: String, private val perfilUsuarioAtivo: String, private val db: AppDatabase, private val ultimoLote: MutableState<LoteImportacaoEntity?>, private val registros: MutableState<List<ViagemEntity>>, private val resumoSincronizacao: MutableState<String?>, private val detalhes: MutableState<ViagemEntity?>, private val ultimaViagemNotificada: MutableState<ViagemEntity?>, private val rascunhoParaConfirmar: MutableState<ViagemEntity?>) : () -> Unit {
    override fun invoke() {
        // The target is passed as viagem. rascunhoParaConfirmar is forwarded separately, which
        // lets the callee update the pending-draft holder independently of the trip being
        // confirmed.
        confirmarViagemRascunhoAgora(
            scope = scope,
            gravando = gravando,
            confirmandoViagem = confirmandoViagem,
            importandoLote = importandoLote,
            erro = erro,
            mensagemSucesso = mensagemSucesso,
            ctx = ctx,
            uid = uid,
            contaLocal = contaLocal,
            perfilUsuarioAtivo = perfilUsuarioAtivo,
            db = db,
            ultimoLote = ultimoLote,
            registros = registros,
            resumoSincronizacao = resumoSincronizacao,
            detalhes = detalhes,
            ultimaViagemNotificada = ultimaViagemNotificada,
            rascunhoParaConfirmar = rascunhoParaConfirmar,
            viagem = alvoConfirmacaoDialog,
        )
    }
}
