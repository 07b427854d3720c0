/*
 * Lets a DisposableEffect undo a lifecycle registration: on dispose, the given observer is removed
 * from the owner's lifecycle.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CicloDisposableResult(
    private val cicloAtualizacao: LifecycleOwner,
    private val observador: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        cicloAtualizacao.lifecycle.removeObserver(observador)
    }
}
