/*
 * Applies the large-font accessibility toggle. It updates the in-memory flag and saves a copy of
 * the company settings with the new value. It then hands that copy and the current logo file back
 * to the caller and reports success.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import java.io.File

/** Trecho do conteúdo da tela de configurações. */
internal class AcessibilidadeToggleHandler(
    private val dadosEmpresa: DadosEmpresaConfig,
    private val ctx: Context,
    private val contaLocal: String,
    private val onAtualizarDadosEmpresa: (DadosEmpresaConfig, File?) -> Unit,
    private val arquivoLogo: File?,
    private val fonteAmpliada: MutableState<Boolean>,
    private val onFeedback: (String) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(ativo: Boolean) {
        definirFonteAmpliada(fonteAmpliada, ativo)
        // copy keeps every other company field as it was; only fonteAmpliadaIdosos changes.
        val atualizado = dadosEmpresa.copy(fonteAmpliadaIdosos = ativo)
        ConfiguracaoEmpresaRepository.salvarDadosEmpresa(ctx, contaLocal, atualizado)
        // Runs after saving, so the caller receives the same object that was just persisted;
        // arquivoLogo is passed through untouched.
        onAtualizarDadosEmpresa(atualizado, arquivoLogo)
        onFeedback("Preferência de acessibilidade salva.")
    }
}
