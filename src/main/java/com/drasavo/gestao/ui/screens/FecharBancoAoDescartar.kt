/*
 * Closes the given database when the Compose effect that returned this result is disposed.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.drasavo.gestao.data.local.AppDatabase

private class FecharBancoAoDescartar(private val db: AppDatabase): DisposableEffectResult {
    override fun dispose() = db.close()
}
