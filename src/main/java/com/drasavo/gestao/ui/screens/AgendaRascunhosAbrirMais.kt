/*
 * Callable object that first hands PERFIL_EMPRESA_VEICULOS to setSecaoConfigInicial and only then
 * passes true for telaMais, so the section is written before the flag.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AgendaRascunhosAbrirMais(
    private val secaoConfigInicial: MutableState<SecaoConfiguracao?>,
    private val telaMais: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setSecaoConfigInicial(
            secaoConfigInicial,
            SecaoConfiguracao.PERFIL_EMPRESA_VEICULOS
        )
        setTelaMais(telaMais, true)
    }
}
