/*
 * Stores new company settings and a logo file into two shared states. The callable object writes
 * the settings first and the file second, through the two setters below, which assign the value
 * directly.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.local.DadosEmpresaConfig

import java.io.File

internal class AgendaRascunhosSalvarDadosEmpresa(
    private val dadosEmpresa: MutableState<DadosEmpresaConfig?>,
    private val arquivoLogoEmpresa: MutableState<File?>
) : (DadosEmpresaConfig, File?) -> Unit {
    override fun invoke(novosDados: DadosEmpresaConfig, arquivo: File?) {
        setDadosEmpresa(dadosEmpresa, novosDados); setArquivoLogoEmpresa(arquivoLogoEmpresa, arquivo)
    }
}

internal fun setDadosEmpresa(dadosEmpresa: MutableState<DadosEmpresaConfig?>, valor: DadosEmpresaConfig?) { dadosEmpresa.value = valor }
/**
 * A null file sets the logo state to null.
 */
internal fun setArquivoLogoEmpresa(arquivoLogoEmpresa: MutableState<File?>, valor: File?) { arquivoLogoEmpresa.value = valor }
