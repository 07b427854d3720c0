/*
 * Launches the system file picker for an import. It accepts plain text, CSV, Excel and generic
 * binary types, and the chosen Uri, or null on cancel, goes to the launcher's own result callback.
 */
package com.drasavo.gestao.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class AbrirSeletorCsv(
    private val seletorCsv: ManagedActivityResultLauncher<Array<String>, Uri?>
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
