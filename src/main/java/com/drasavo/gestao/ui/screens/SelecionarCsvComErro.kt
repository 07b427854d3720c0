/*
 * Launches the system file picker with the same MIME types as AbrirSeletorCsv; the chosen Uri goes
 * to the launcher's own result callback.
 */
package com.drasavo.gestao.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class SelecionarCsvComErro(
    private val seletorCsv: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val erro: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        seletorCsv.launch(
            arrayOf(
                "text/*",
                "application/csv",
                "application/vnd.ms-excel",
                "application/octet-stream"
            )
        )
    }
}
