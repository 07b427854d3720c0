/*
 * Shows the safe-exit confirmation of the More screen as an AlertDialog driven by one Boolean
 * state. Dismissing the dialog or tapping Cancelar clears the flag through
 * FecharConfirmacaoSaidaMais, while Sair goes through SairDaTela, which clears it and then calls
 * onSair.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class FecharConfirmacaoSaidaMais(private val confirmarSaidaMais: MutableState<Boolean>): () -> Unit {
    override operator fun invoke() { confirmarSaidaMais.value = false }
}

/** Confirmação de "Sair com segurança" em Mais: "Sair" fecha o diálogo e encerra a sessão. */
@Composable
internal fun ConfirmacaoSaidaMais(confirmarSaidaMais: MutableState<Boolean>, onSair: () -> Unit) {
    // While the flag is false nothing is emitted, so the dialog exists only after it has been
    // requested.
    if (!confirmarSaidaMais.value) return
    AlertDialog(
        onDismissRequest = FecharConfirmacaoSaidaMais(confirmarSaidaMais),
        confirmButton = { TextButton(onClick = SairDaTela(onSair, confirmarSaidaMais)) { Text("Sair") } },
        dismissButton = { TextButton(onClick = FecharConfirmacaoSaidaMais(confirmarSaidaMais)) { Text("Cancelar") } },
        title = { Text("Sair com segurança") },
        text = MensagemEncerramentoSessao.signOutMessage
    )
}
