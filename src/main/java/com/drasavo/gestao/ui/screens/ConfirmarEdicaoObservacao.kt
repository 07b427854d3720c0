/*
 * A no-argument callback that commits the edited text of one observation, itemAlvo. It trims what
 * textoEdicaoObs holds. When text remains, it passes the result of
 * editarObservacaoPreservandoHistorico, keyed by the current trip id and itemAlvo.id, to
 * definirObservacoes. It then extracts structured fields from the same text and merges them into
 * ficha through aplicarExtracaoSemSobrescrever. Whatever the text, obsEmEdicao receives null at
 * the end.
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

internal class ConfirmarEdicaoObservacao(
    private val prefsObs: SharedPreferences,
    private val empresaId: String,
    private val itemAlvo: ItemObservacaoInteligente,
    private val ctx: Context,
    private val textoEdicaoObs: MutableState<String>,
    private val viagem: MutableState<ViagemEntity>,
    private val observacoes: MutableState<List<ItemObservacaoInteligente>>,
    private val ficha: MutableState<FichaComplementarViagem>,
    private val obsEmEdicao: MutableState<ItemObservacaoInteligente?>
) : () -> Unit {
    override fun invoke() {
        val texto = lerTextoEdicaoObs(textoEdicaoObs).trim()
        // Whitespace-only input such as "   " trims to empty, so it skips both the observation
        // edit and the ficha merge.
        if (texto.isNotBlank()) {
            definirObservacoes(
                observacoes,
                ConfirmacaoObservacoesRegras.editarObservacaoPreservandoHistorico(
                    prefs = prefsObs,
                    empresaId = empresaId,
                    viagemId = viagemDoEstado(viagem).id,
                    observacaoId = itemAlvo.id,
                    novoTexto = texto
                )
            )
            val extraidos = ConfirmacaoObservacoesRegras.extrairCamposEstruturadosDeObservacao(texto)
            val fichaAtualizada = ConfirmacaoObservacoesRegras.aplicarExtracaoSemSobrescrever(
                fichaAtual = fichaDoEstado(ficha),
                extracao = extraidos
            )
            // The merged ficha is compared to the current one by equality, so an extraction that
            // adds nothing skips both the state update and the repository write.
            if (fichaAtualizada != fichaDoEstado(ficha)) {
                definirFicha(ficha, fichaAtualizada)
                ConfiguracaoEmpresaRepository.salvarFichaComplementar(ctx, empresaId, fichaAtualizada)
            }
        }
        // This runs for blank and non-blank text alike, so cancelling by submitting empty text
        // also ends the edit.
        definirObsEmEdicao(obsEmEdicao, null)
    }
}
