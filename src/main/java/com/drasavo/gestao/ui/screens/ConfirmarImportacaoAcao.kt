/*
 * Confirms an import preview through a zero-argument callback. The class only captures the
 * screen's state holders and passes them to confirmarImportacao. That function launches a
 * coroutine and keeps importandoLote true while it works. On success it clears the preview and the
 * stored CSV text and sets a success message. On failure it writes the error text and leaves the
 * preview in place.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.PreviaImportacao

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmarImportacaoAcao(
    private val previa: PreviaImportacao,
    private val scope: CoroutineScope,
    private val csvImportadoTexto: MutableState<String?>,
    private val importandoLote: MutableState<Boolean>,
    private val erro: MutableState<String?>,
    private val mensagemSucesso: MutableState<String?>,
    private val db: AppDatabase,
    private val contaLocal: String,
    private val ctx: Context,
    private val previaImportacao: MutableState<PreviaImportacao?>,
    private val ultimoLote: MutableState<LoteImportacaoEntity?>,
    private val registros: MutableState<List<ViagemEntity>>,
    private val resumoSincronizacao: MutableState<String?>,
    private val ultimaViagemNotificada: MutableState<ViagemEntity?>
) : () -> Unit {
    override fun invoke() {
        confirmarImportacao(
            scope = scope,
            csvImportadoTexto = csvImportadoTexto,
            importandoLote = importandoLote,
            erro = erro,
            mensagemSucesso = mensagemSucesso,
            db = db,
            contaLocal = contaLocal,
            ctx = ctx,
            previaImportacao = previaImportacao,
            ultimoLote = ultimoLote,
            registros = registros,
            resumoSincronizacao = resumoSincronizacao,
            ultimaViagemNotificada = ultimaViagemNotificada,
            previa = previa
        )
    }
}

/** Carrega as viagens novas da prévia como um lote e relê a agenda; a prévia se fecha ao carregar. */
internal fun confirmarImportacao(
    scope: CoroutineScope,
    csvImportadoTexto: MutableState<String?>,
    importandoLote: MutableState<Boolean>,
    erro: MutableState<String?>,
    mensagemSucesso: MutableState<String?>,
    db: AppDatabase,
    contaLocal: String,
    ctx: Context,
    previaImportacao: MutableState<PreviaImportacao?>,
    ultimoLote: MutableState<LoteImportacaoEntity?>,
    registros: MutableState<List<ViagemEntity>>,
    resumoSincronizacao: MutableState<String?>,
    ultimaViagemNotificada: MutableState<ViagemEntity?>,
    previa: PreviaImportacao
) {
    // With no CSV text stored there is nothing to import. The function returns before setting
    // importandoLote or launching anything.
    val texto = csvImportadoTexto.value ?: return
    importandoLote.value = true
    scope.launch {
        try {
            // carregadas is the count shown in the success message: with 3 the text reads "3
            // viagem(ns) carregada(s) na agenda."
            val carregadas = importarTotal(db, contaLocal, texto, previa)
            atualizar(ctx, contaLocal, db, ultimoLote, registros, resumoSincronizacao)
            // The preview, CSV text and error are cleared only after both calls return, so a
            // failure keeps them available for another attempt.
            previaImportacao.value = null
            csvImportadoTexto.value = null
            erro.value = null
            mensagemSucesso.value = "$carregadas viagem(ns) carregada(s) na agenda."
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope is not reported as an import error by the
            // generic handler below.
            throw e
        } catch (e: Exception) {
            erro.value = e.message ?: "Não foi possível carregar as viagens. Nada foi importado."
        } finally {
            // Runs on success, failure and cancellation, so the saving indicator is always turned
            // off.
            importandoLote.value = false
        }
    }
}
