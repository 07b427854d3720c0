/*
 * Adapts navegar into a (String) -> Unit callback. The permission flag and the screen state
 * holders are captured once at construction, and every call forwards them together with the given
 * route.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

internal class NavegacaoRascunhos(
    private val podeFinanceiroBeta: Boolean,
    private val formAberto: MutableState<Boolean>,
    private val confirmarSaidaFormulario: MutableState<Boolean>,
    private val erro: MutableState<String?>,
    private val telaMais: MutableState<Boolean>,
    private val secaoConfigInicial: MutableState<SecaoConfiguracao?>,
    private val telaAgenda: MutableState<Boolean>,
    private val telaCalendario: MutableState<Boolean>,
    private val telaFinanceiro: MutableState<Boolean>,
    private val telaAvisos: MutableState<Boolean>,
    private val telaServidor: MutableState<Boolean>,
    private val chatAberto: MutableState<Boolean>,
    private val detalhes: MutableState<ViagemEntity?>,
    private val historico: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * The same holder objects are passed on every call, so any value navegar writes into them is
     * seen by whatever reads those states. rotaHistorico is the only input that changes per call,
     * and it is passed last.
     */
    override fun invoke(rotaHistorico: String) {
        navegar(
            podeFinanceiroBeta, formAberto, confirmarSaidaFormulario, erro, telaMais,
            secaoConfigInicial, telaAgenda, telaCalendario, telaFinanceiro, telaAvisos,
            telaServidor, chatAberto, detalhes, historico, rotaHistorico
        )
    }
}
