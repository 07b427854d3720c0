/*
 * Applies the address fields edited in the school dialog to the selected school, or to a new
 * manual entry named after the client, and makes the result the selection. When the catalog
 * checkbox is on, it also saves the entry through EscolaRepository. If that save fails, it sets an
 * error message, copies it into the notice and leaves the dialog open. Otherwise it clears the
 * error and closes the dialog.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.EscolaItem
import com.drasavo.gestao.data.local.EscolaRepository

internal class SalvarEscolaPersonalizada(
    private val escolaSelecionada: MutableState<EscolaItem?>,
    private val cliente: MutableState<String>,
    private val editRua: MutableState<String>,
    private val editNumero: MutableState<String>,
    private val editBairro: MutableState<String>,
    private val editCidade: MutableState<String>,
    private val editTelefone: MutableState<String>,
    private val contatoCliente: MutableState<String>,
    private val salvarEscolaPersonalizadaCheck: MutableState<Boolean>,
    private val ctx: Context,
    private val contaLocal: String,
    private val erroSalvarLocalCatalogo: MutableState<String?>,
    private val aviso: MutableState<String?>,
    private val editandoEscolaDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // With no selection, an id taken from the current time in milliseconds keeps manual
        // entries apart.
        val novo = (escolaSelecionada.value ?: EscolaItem(id = "manual_${System.currentTimeMillis()}", nome = cliente.value))
            .copy(logradouro = editRua.value, numero = editNumero.value, bairro = editBairro.value, cidade = editCidade.value, telefone = editTelefone.value)
        escolaSelecionada.value = novo
        // The phone fills the client contact only while the contact is still blank.
        if (editTelefone.value.isNotBlank() && contatoCliente.value.isBlank()) contatoCliente.value = editTelefone.value
        if (salvarEscolaPersonalizadaCheck.value) {
            val saved = runCatching { EscolaRepository.salvarPersonalizada(ctx, contaLocal, novo) }
            if (saved.isFailure) {
                erroSalvarLocalCatalogo.value = "Não foi possível salvar no catálogo: os locais existentes foram preservados. Desmarque o salvamento no catálogo para continuar somente nesta viagem."
                aviso.value = erroSalvarLocalCatalogo.value
                // Returning here skips the closing steps, so the user can untick the catalog
                // option and try again.
                return
            }
        }
        erroSalvarLocalCatalogo.value = null
        editandoEscolaDialog.value = false
    }
}
