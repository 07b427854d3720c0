/*
 * Validates the user-name form state, saves the connected user's name and profile into the company
 * config, then reloads it and reports a greeting. A blank name stops the action before saving. The
 * logo file passed in is forwarded as is rather than read again.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import java.io.File

internal class SalvarUsuarioAction(
    private val dadosEmpresa: com.drasavo.gestao.data.local.DadosEmpresaConfig,
    private val ctx: Context,
    private val contaLocal: String,
    private val onAtualizarDadosEmpresa: (DadosEmpresaConfig, File?) -> Unit,
    private val arquivoLogo: File?,
    private val nomeUsuState: MutableState<String>,
    private val onFeedback: (String) -> Unit,
    private val perfilUsuState: MutableState<String>,
) : () -> Unit {

    override fun invoke(): Unit {
        if (nomeUsuState.value.isBlank()) {
            onFeedback("Informe um nome v\u00e1lido para seu perfil.")
            return
        }
        // A blank profile falls back to "Gestor".
        val novo = dadosEmpresa.copy(
            nomeUsuarioConectado = nomeUsuState.value.trim(),
            perfilUsuarioConectado = perfilUsuState.value.trim().ifBlank { "Gestor" },
        )
        ConfiguracaoEmpresaRepository.salvarDadosEmpresa(ctx, contaLocal, novo)
        onAtualizarDadosEmpresa(
            ConfiguracaoEmpresaRepository.obterDadosEmpresa(ctx, contaLocal),
            arquivoLogo,
        )
        // The greeting uses the text before the first space, so "Ana Maria Silva" gives "Ana"; a
        // one-word name is used whole.
        val primeiroNome = nomeUsuState.value.trim().substringBefore(' ')
        onFeedback("Perfil atualizado! A tela inicial exibir\u00e1 'Ol\u00e1, $primeiroNome!'.")
    }
}
