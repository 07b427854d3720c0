package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.remote.IdentidadeOficial

internal class AgendaRascunhosScreen28Lambda31(
    private val vinculoDialog: MutableState<IdentidadeOficial?>,
) : () -> Unit {
    override fun invoke() {
        // Closes the link dialog without calling VinculoAgendaLocal.associar.
        vinculoDialog.value = null
    }
}
