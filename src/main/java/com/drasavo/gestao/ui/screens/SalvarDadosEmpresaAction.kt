/*
 * Validates the company form state, builds an updated company config from it, saves it for the
 * local account and then reads it back. A blank company name stops the action with a message
 * before anything is saved. The reloaded config and logo file go to the caller's update callback,
 * followed by a success message.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import java.io.File

internal class SalvarDadosEmpresaAction(
    private val dadosEmpresa: com.drasavo.gestao.data.local.DadosEmpresaConfig,
    private val ehMelTur: Boolean,
    private val ctx: Context,
    private val contaLocal: String,
    private val onAtualizarDadosEmpresa: (DadosEmpresaConfig, File?) -> Unit,
    private val nomeEmpState: MutableState<String>,
    private val onFeedback: (String) -> Unit,
    private val nomePropState: MutableState<String>,
    private val telContatoState: MutableState<String>,
    private val cidUfState: MutableState<String>,
    private val ctrlDispState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke(): Unit {
        // Only the company name is required; blank phone and city values are saved as empty
        // strings.
        if (nomeEmpState.value.isBlank()) {
            onFeedback("Informe o nome da empresa.")
            return
        }
        // A blank owner name keeps the stored owner instead of clearing it, so "  " leaves the old
        // name in place.
        val novo = dadosEmpresa.copy(
            nomeEmpresa = nomeEmpState.value.trim(),
            nomeProprietario = nomePropState.value.trim().ifBlank { dadosEmpresa.nomeProprietario },
            telefoneContato = telContatoState.value.trim(),
            cidadeUf = cidUfState.value.trim(),
            // Always disabled for MelTur accounts
            controlarDisponibilidadeVeiculo = if (ehMelTur) false else ctrlDispState.value,
        )
        ConfiguracaoEmpresaRepository.salvarDadosEmpresa(ctx, contaLocal, novo)
        // The config is read back from the repository rather than passing novo, so the caller
        // receives what was stored.
        onAtualizarDadosEmpresa(
            ConfiguracaoEmpresaRepository.obterDadosEmpresa(ctx, contaLocal),
            ConfiguracaoEmpresaRepository.obterArquivoLogo(ctx, contaLocal),
        )
        onFeedback("Dados de Minha Empresa salvos com sucesso.")
    }
}
