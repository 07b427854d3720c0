/*
 * Handler that inverts the shared mostrarPendencias flag on each call.
 */
package com.drasavo.gestao.ui.screens

internal class AlternarPendencias(
    private val mostrarPendencias: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        mostrarPendencias.value = !mostrarPendencias.value
    }
}
