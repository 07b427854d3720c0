/*
 * Click handler that looks up a trip by id in the loaded list and, when one is found, closes the
 * extra screen and settings section and shows that trip's details.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.ViagemEntity

internal class AbrirDetalhesViagem(
    private val registros: MutableState<List<ViagemEntity>>,
    private val telaMais: MutableState<Boolean>,
    private val secaoConfigInicial: MutableState<SecaoConfiguracao?>,
    private val detalhes: MutableState<ViagemEntity?>
) : (String) -> Unit {
    override fun invoke(vId: String) {
        // The first matching id wins; an unknown id leaves every state untouched.
        val viagem = registros.value.firstOrNull { it.id == vId }
        if (viagem != null) {
            telaMais.value = false
            secaoConfigInicial.value = null
            detalhes.value = viagem
        }
    }
}
