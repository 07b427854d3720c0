package com.drasavo.gestao.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Opens the content picker filtered to image MIME types. The returned Uri is null when the user
 * cancels.
 */
class AbrirSeletorLogo(private val seletorLogo: ManagedActivityResultLauncher<String, Uri?>) : Function0<Unit> {
    override fun invoke() {
        seletorLogo.launch("image/*")
    }
}
