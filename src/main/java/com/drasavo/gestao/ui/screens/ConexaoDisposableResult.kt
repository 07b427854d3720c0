/*
 * Tears down what ConexaoCallback relies on: disposing first cancels any pending delayed sync,
 * then unregisters the callback from ConnectivityManager.
 */
package com.drasavo.gestao.ui.screens

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

internal class ConexaoDisposableResult(
    private val retomada: Ref.ObjectRef<Job?>,
    private val scope: DisposableEffectScope,
    private val connectivity: ConnectivityManager,
    private val callback: ConexaoCallback
) : DisposableEffectResult {
    override fun dispose() {
        retomada.element?.cancel()
        // runCatching ignores exceptions from unregistering, such as those for a callback that is
        // not currently registered.
        runCatching { connectivity.unregisterNetworkCallback(callback) }
    }
}
