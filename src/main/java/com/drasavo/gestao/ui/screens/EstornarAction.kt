/*
 * Runs an owner-only accounting reversal of a financial entry using the screen's shared Compose
 * state. EstornarAction captures the target entry and the screen state, so a UI can call estornar
 * with no arguments. estornar checks permission, the busy flag and the reason right away. It then
 * confirms the owner with ServidorMelTur in a coroutine, records through CadastroDuravel, reloads
 * via atualizar and clears the selection. The trabalhando flag blocks a second run until that
 * coroutine ends.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import android.content.Context
import android.content.SharedPreferences
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.CadastroDuravel
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.ServidorMelTur
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EstornarAction(
    private val alvoEstorno: com.drasavo.gestao.data.model.LancamentoFinanceiroEntity,
    private val motivoEstorno: MutableState<String>,
    private val podeEstornarFinanceiro: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val trabalhando: MutableState<Boolean>,
    private val erro: MutableState<String?>,
    private val uidAutenticado: String?,
    private val empresaServidorEsperada: String,
    private val ctx: android.content.Context,
    private val empresaId: String,
    private val db: com.drasavo.gestao.data.local.AppDatabase,
    private val viagem: MutableState<com.drasavo.gestao.data.model.ViagemEntity>,
    private val prefsObs: android.content.SharedPreferences,
    private val ida: MutableState<List<com.drasavo.gestao.data.model.PontoItinerarioEntity>>,
    private val retorno: MutableState<List<com.drasavo.gestao.data.model.PontoItinerarioEntity>>,
    private val lancamentos: MutableState<List<com.drasavo.gestao.data.model.LancamentoFinanceiroEntity>>,
    private val observacoes: MutableState<List<ItemObservacaoInteligente>>,
    private val lancamentoParaEstorno: MutableState<com.drasavo.gestao.data.model.LancamentoFinanceiroEntity?>
) : (() -> Unit) {
    /**
     * Reads motivoEstorno.value at click time, so the reason typed so far is used; the holder is
     * also passed so it can be emptied on success.
     */
    override fun invoke() = estornar(podeEstornarFinanceiro, scope, trabalhando, erro, uidAutenticado, empresaServidorEsperada, ctx, empresaId, db, viagem, prefsObs, ida, retorno, lancamentos, observacoes, lancamentoParaEstorno, motivoEstorno, alvoEstorno, motivoEstorno.value)
}

/**
 * Registra o estorno contábil de [alvo]: a sessão do proprietário é conferida no servidor e o
 * estorno é gravado pela via auditável, como um novo lançamento que não apaga o original.
 */
internal fun estornar(
    podeEstornarFinanceiro: Boolean,
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    erro: MutableState<String?>,
    uidAutenticado: String?,
    empresaServidorEsperada: String,
    ctx: Context,
    empresaId: String,
    db: AppDatabase,
    viagem: MutableState<ViagemEntity>,
    prefsObs: SharedPreferences,
    ida: MutableState<List<PontoItinerarioEntity>>,
    retorno: MutableState<List<PontoItinerarioEntity>>,
    lancamentos: MutableState<List<LancamentoFinanceiroEntity>>,
    observacoes: MutableState<List<ItemObservacaoInteligente>>,
    lancamentoParaEstorno: MutableState<LancamentoFinanceiroEntity?>,
    motivoEstorno: MutableState<String>,
    alvo: LancamentoFinanceiroEntity,
    motivo: String
) {
    // Fails before any coroutine starts: without permission, or while trabalhando is already true,
    // this same message is shown.
    if (!podeEstornarFinanceiro || lerTrabalhando(trabalhando)) {
        definirErro(erro, "O estorno exige acesso autorizado do proprietário e conexão para validar a sessão.")
        return
    }
    // Only the trimmed reason is checked and recorded, so a reason of only spaces is refused.
    val motivoLimpo = motivo.trim()
    if (motivoLimpo.isBlank()) {
        definirErro(erro, "Informe o motivo do estorno para auditoria contábil.")
        return
    }
    // Busy is set before launching, so a second tap is rejected by the check above.
    definirTrabalhando(trabalhando, true)
    definirErro(erro, null)
    scope.launch {
        // Once the financial entry is stored, later failures must not report the reversal as lost.
        var financeiroRegistrado = false
        try {
            // A null uid is sent as an empty string; a non-cancellation exception here is caught
            // below while financeiroRegistrado is still false.
            val oficial = ServidorMelTur.identidade(uidAutenticado.orEmpty())
            // require throws IllegalArgumentException with this text, which the catch shows as-is
            // because nothing is recorded yet.
            require(oficial.usuario.perfil == "proprietario" && oficial.empresa.id == empresaServidorEsperada) {
                "O servidor não autorizou o estorno nesta empresa."
            }
            // Passes the server-confirmed user id, not the local uid; a false result is handled
            // below as a stored entry with pending history.
            val concluido = CadastroDuravel.registrarFinanceiroAuditavel(
                ctx, empresaId, db, viagemAtual(viagem).id, oficial.usuario.id,
                EstornoConcluidoAction(alvo, empresaId, motivoLimpo, viagem, oficial)
            )
            financeiroRegistrado = true
            // If atualizar throws, the catch reports the reversal as registered rather than
            // failed.
            atualizar(db, prefsObs, empresaId, viagem, ida, retorno, lancamentos, observacoes)
            if (!concluido) definirErro(erro, "Estorno registrado no financeiro; histórico pendente para recuperação.")
            // Target and reason are cleared only on success; after a failure they stay set, so the
            // user can retry with the same text.
            definirLancamentoEstorno(lancamentoParaEstorno, null)
            definirMotivoEstorno(motivoEstorno, "")
        } catch (excecao: CancellationException) {
            throw excecao
        } catch (excecao: Exception) {
            definirErro(
                erro,
                if (financeiroRegistrado) "Estorno registrado no financeiro; confira a lista e o histórico."
                else excecao.message ?: "Falha ao registrar estorno contábil."
            )
        } finally {
            // Runs on success, failure and cancellation, so trabalhando is reset on every outcome.
            definirTrabalhando(trabalhando, false)
        }
    }
}

/**
 * Null means no entry is selected for reversal.
 */
internal fun definirLancamentoEstorno(lancamentoParaEstorno: MutableState<LancamentoFinanceiroEntity?>, valor: LancamentoFinanceiroEntity?) { lancamentoParaEstorno.value = valor }

internal fun definirMotivoEstorno(motivoEstorno: MutableState<String>, valor: String) { motivoEstorno.value = valor }
