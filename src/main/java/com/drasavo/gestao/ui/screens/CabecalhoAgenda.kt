/*
 * Composable header for the agenda screen. It picks the title from the history flag and wires the
 * system back press and the header's actions to shared state.
 */
package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CabecalhoAgenda(
    private val telaAgenda: androidx.compose.runtime.MutableState<Boolean>,
    private val secaoConfigInicial: androidx.compose.runtime.MutableState<SecaoConfiguracao?>,
    private val telaMais: androidx.compose.runtime.MutableState<Boolean>,
    private val historico: androidx.compose.runtime.MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        val titulo = if (historico.value) "Histórico de viagens" else "Agenda da empresa"
        // Remembered with the state as key, so the same lambda instance is reused across
        // recompositions; it serves both the system back press and the header's back action.
        val voltar = remember(telaAgenda) { { telaAgenda.value = false } }
        BackHandler(onBack = voltar)
        val abrirMais = remember(secaoConfigInicial, telaMais) {
            {
                secaoConfigInicial.value = null
                telaMais.value = true
            }
        }
        CabecalhoTela(
            titulo,
            voltar,
            abrirMais
        )
    }
}
