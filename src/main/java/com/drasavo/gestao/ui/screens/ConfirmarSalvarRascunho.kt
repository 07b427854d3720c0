/*
 * Callback run when the user confirms saving a trip draft from the critical-confirmation prompt.
 * It first clears the pending prompt. It then passes to aoSalvar the pending trip and its extra
 * form, a note built from the boarding address and initial remark, the current stops and the flag
 * for confirming after save.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.model.ViagemEntity

internal class ConfirmarSalvarRascunho(
    private val aoSalvar: (ViagemEntity, FichaComplementarViagem, String?, List<ParadaForm>, Boolean) -> Unit,
    private val viagemPendente: ViagemEntity,
    private val fichaPendente: FichaComplementarViagem,
    private val pendenteConfirmacaoCritica: MutableState<Triple<ViagemEntity, FichaComplementarViagem, List<String>>?>,
    private val enderecoEmbarque: MutableState<String>,
    private val observacaoInicial: MutableState<String>,
    private val paradas: MutableState<List<ParadaForm>>,
    private val pendenteConfirmarAposSalvar: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pendenteConfirmacaoCritica.value = null
        // The note is null when both fields are blank. For example, an address of " Rua A " with a
        // remark of "x" gives "Embarque: Rua A • x". A remark on its own is passed untrimmed.
        aoSalvar(viagemPendente, fichaPendente, buildString { if (enderecoEmbarque.value.isNotBlank()) { append("Embarque: ${enderecoEmbarque.value.trim()}"); if (observacaoInicial.value.isNotBlank()) append(" • ${observacaoInicial.value.trim()}") } else if (observacaoInicial.value.isNotBlank()) append(observacaoInicial.value) }.takeIf { it.isNotBlank() }, paradas.value, pendenteConfirmarAposSalvar.value)
    }
}
