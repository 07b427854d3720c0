/*
 * Function object that calls the supplied voice-input starter, giving it an EntradaVozResultado
 * built on the view model as its String callback.
 */
package com.drasavo.gestao.ui.screens

class IniciarEntradaVozAction(
    private val onIniciarEntradaVoz: ((String) -> Unit) -> Unit,
    private val viewModel: AssistenteChatIaViewModel
) : () -> Unit {
    override fun invoke() {
        onIniciarEntradaVoz(EntradaVozResultado(viewModel))
    }
}
