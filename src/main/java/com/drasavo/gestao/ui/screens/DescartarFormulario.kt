/*
 * Discards the durable form saved for the account, then closes the form and its exit confirmation.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.local.FormularioDuravel

internal class DescartarFormulario(
    private val ctx: Context,
    private val contaLocal: String,
    private val confirmarSaidaFormulario: MutableState<Boolean>,
    private val formAberto: MutableState<Boolean>,
    private val erro: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        try {
            // This runs before the flags change, so if it throws, the form and its confirmation
            // stay open and erro explains why.
            FormularioDuravel.concluir(ctx, contaLocal)
            confirmarSaidaFormulario.value = false
            formAberto.value = false
        } catch (e: Exception) {
            erro.value = "Não foi possível descartar em disco; formulário preservado."
        }
    }
}
