package com.drasavo.gestao.ui.screens

/** Recebe o texto ditado e o envia ao chat verificado como pergunta. */
internal class EntradaVozResultado(private val viewModel: AssistenteChatIaViewModel) : (String) -> Unit {
    override fun invoke(texto: String) = viewModel.enviarPergunta(texto)
}
