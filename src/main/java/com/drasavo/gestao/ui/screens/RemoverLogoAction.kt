/*
 * Removes the logo stored for the given local account, then rereads the company data from the
 * repository and passes it to the update callback with a null file. Finally it sends a
 * confirmation message through the feedback callback.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import java.io.File

class RemoverLogoAction(private val ctx: Context, private val contaLocal: String, private val onAtualizarDadosEmpresa: (DadosEmpresaConfig, File?) -> Unit, private val onFeedback: (String) -> Unit) : Function0<Unit> {
    override fun invoke() {
        ConfiguracaoEmpresaRepository.removerLogo(ctx, contaLocal)
        // The data is read after the removal, so the callback gets values that reflect it.
        val dadosAtualizados = ConfiguracaoEmpresaRepository.obterDadosEmpresa(ctx, contaLocal)
        onAtualizarDadosEmpresa(dadosAtualizados, null)
        onFeedback("Foto removida. Avatar neutro padrão restaurado.")
    }
}
