/*
 * Discards the current import preview when invoked. It is a zero-argument callback that writes
 * null into the preview state through setPreviaImportacao.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.domain.PreviaImportacao

internal class LimparPreviaAcao(
    private val previaImportacao: MutableState<PreviaImportacao?>
) : () -> Unit {
    override fun invoke() {
        setPreviaImportacao(previaImportacao, null)
    }
}

internal fun setPreviaImportacao(previaImportacao: MutableState<PreviaImportacao?>, valor: PreviaImportacao?) { previaImportacao.value = valor }
