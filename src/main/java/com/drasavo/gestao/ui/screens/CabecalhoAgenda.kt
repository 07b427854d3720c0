package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class CabecalhoAgenda(
    private val telaAgenda: androidx.compose.runtime.MutableState<Boolean>,
    private val secaoConfigInicial: androidx.compose.runtime.MutableState<SecaoConfiguracao?>,
    private val telaMais: androidx.compose.runtime.MutableState<Boolean>,
    private val historico: androidx.compose.runtime.MutableState<Boolean>
) : Function2<Composer, Int, Unit> {

    @Composable
    override fun invoke(
        composer: Composer,
        i: Int
    ) {
        // The header is skipped when the change flags report no new input and the composer allows
        // skipping.
        if ((i and 11 == 2) && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(369589378, i, -1, "com.drasavo.gestao.ui.screens.AgendaRascunhosScreen.<anonymous>.<anonymous> (AgendaRascunhosScreen.kt:1971)")
        }
        val titulo = if (historico.value) "Histórico de viagens" else "Agenda da empresa"
        // The lambdas are remembered per state object, so their identity holds across
        // recompositions and the header is not redrawn needlessly.
        val voltar = remember(telaAgenda) { { telaAgenda.value = false } }
        val abrirMais = remember(secaoConfigInicial, telaMais) {
            {
                // The section is cleared, so the "more" screen opens with no section preselected.
                secaoConfigInicial.value = null
                telaMais.value = true
            }
        }
        CabecalhoTela(
            titulo,
            voltar,
            abrirMais
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
