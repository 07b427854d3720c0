/*
 * Routes recognized speech either to a pending edit proposal or to the observation text.
 * InterpretadorEdicaoVozViagem judges the speech against the current trip. A non-null proposal is
 * stored and the text is left untouched; otherwise the speech is appended and the origin is marked
 * as voice.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.InterpretadorEdicaoVozViagem
import com.drasavo.gestao.domain.PropostaEdicaoVoz

internal class VozObservacaoLambda(
    private val viagem: MutableState<ViagemEntity>,
    private val propostaEdicaoVozPendente: MutableState<PropostaEdicaoVoz?>,
    private val novaObservacaoTexto: MutableState<String>,
    private val origemUltimaEntradaObs: MutableState<String>
) : Function1<String, Unit> {

    override fun invoke(falado: String) {
        // Falas reconhecidas como edição viram proposta; o resto é anexado à observação
        val p = InterpretadorEdicaoVozViagem.interpretar(falado, viagem.value)

        if (p != null) {
            propostaEdicaoVozPendente.value = p
        } else {
            // The speech is joined with "; " unless the box is blank, so "pneu" followed by
            // "freio" gives "pneu; freio". No 600-character limit applies here, unlike typed
            // input.
            novaObservacaoTexto.value =
                    if (novaObservacaoTexto.value.isBlank()) falado
                    else novaObservacaoTexto.value + "; " + falado

            origemUltimaEntradaObs.value = "VOZ"
        }
    }
}
