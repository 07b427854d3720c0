/*
 * Both helpers ask for a trip to be deleted by placing it in excluirLocal, and whoever observes
 * that state does the removal; the class form also closes the card menu first.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

internal fun onExcluir(viagemDetalhes: ViagemEntity, excluirLocal: MutableState<ViagemEntity?>): () -> Unit =
    { excluirLocal.value = viagemDetalhes }

internal class ExcluirViagemLocal(
    private val v: ViagemEntity,
    private val menuAbertoCard: MutableState<Boolean>,
    private val excluirLocal: MutableState<ViagemEntity?>,
) : () -> Unit {
    override fun invoke() {
        menuAbertoCard.value = false
        excluirLocal.value = v
    }
}
