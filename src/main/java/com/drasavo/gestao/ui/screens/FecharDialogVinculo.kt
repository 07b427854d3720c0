/*
 * Closes the link dialog by clearing the identity it shows. A null value means no dialog is
 * pending.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.remote.IdentidadeOficial

internal class FecharDialogVinculo(
    private val vinculoDialog: MutableState<IdentidadeOficial?>,
) : () -> Unit {
    override fun invoke() {
        vinculoDialog.value = null
    }
}
