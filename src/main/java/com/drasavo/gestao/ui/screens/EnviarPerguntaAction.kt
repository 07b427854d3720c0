/*
 * Function object that sends the typed question to the view model and clears the input field.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

class EnviarPerguntaAction(
    private val viewModel: AssistenteChatIaViewModel,
    private val textoPerguntaState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val pergunta = textoPerguntaState.value
        // The text is captured first, so clearing the field does not change what gets sent; an
        // empty field is forwarded unchecked.
        textoPerguntaState.value = ""
        viewModel.enviarPergunta(pergunta)
    }
}
