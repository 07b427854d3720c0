/*
 * Cleans up inline voice dictation when its Compose effect leaves the composition. dispose first
 * detaches the lifecycle observer, then calls cancelar with the same shared delivery, flags,
 * handler and recognizer holder.
 */
package com.drasavo.gestao.ui.screens

import android.os.Handler
import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Remove o observador de ciclo de vida e cancela a escuta ao sair da composição. */
class VozInlineLimpeza(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val entrega: EntregaDitadoInline,
    private val ativa: MutableState<Boolean>,
    private val enviando: MutableState<Boolean>,
    private val handler: Handler,
    private val recAtual: MutableState<SpeechRecognizer?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The observer is removed before cancelling, so lifecycle callbacks no longer reach it
        // while the recognizer state is torn down.
        cancelar(entrega, ativa, enviando, handler, recAtual)
    }
}
