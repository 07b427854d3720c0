/*
 * Commits the pending observation text. It appends the text to the trip's audited history,
 * extracts structured fields from it, and merges them into the complementary record, saving that
 * record only when the merge changed it. Afterwards the text box is cleared and a notice reports
 * which of the two outcomes happened.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ConfirmacaoObservacoesRegras
import com.drasavo.gestao.domain.ItemObservacaoInteligente

internal class SalvarObservacaoLambda(
    private val prefsObs: SharedPreferences,
    private val empresaId: String,
    private val ctx: Context,
    private val novaObservacaoTexto: MutableState<String>,
    private val viagem: MutableState<ViagemEntity>,
    private val origemUltimaEntradaObs: MutableState<String>,
    private val observacoes: MutableState<List<ItemObservacaoInteligente>>,
    private val ficha: MutableState<FichaComplementarViagem>,
    private val avisoVozObs: MutableState<String?>
) : Function0<Unit> {

    override fun invoke() {
        val t = novaObservacaoTexto.value.trim()
        // Whitespace-only input leaves the history, record, text box and notice untouched.
        if (t.isNotEmpty()) {
            // The history list is replaced by whatever adicionarObservacaoAuditavel returns,
            // tagged with the last input origin that the typing or voice callbacks set.
            observacoes.value =
                    ConfirmacaoObservacoesRegras.adicionarObservacaoAuditavel(
                            prefsObs,
                            empresaId,
                            viagem.value.id,
                            t,
                            origemUltimaEntradaObs.value
                    )
            val ext = ConfirmacaoObservacoesRegras.extrairCamposEstruturadosDeObservacao(t)
            val merged = ConfirmacaoObservacoesRegras.aplicarExtracaoSemSobrescrever(ficha.value, ext)
            // A change is detected by equality with the current record, so persisting is skipped
            // when extraction adds nothing.
            val alterou = merged != ficha.value
            if (alterou) {
                ficha.value = merged
                // State is updated first, and the same merged object is then handed to the
                // repository.
                ConfiguracaoEmpresaRepository.salvarFichaComplementar(ctx, empresaId, merged)
            }
            // The origin state is not reset here and keeps its last value until the next input.
            novaObservacaoTexto.value = ""
            avisoVozObs.value =
                    if (alterou) {
                        "Observação registrada e campos estruturados vazios preenchidos automaticamente."
                    } else {
                        "Observação registrada no histórico da viagem."
                    }
        }
    }
}
