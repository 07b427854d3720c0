/*
 * Text-change callback for the description field: it keeps only the first 4000 characters, so a
 * 4500-character paste stores 4000.
 */
package com.drasavo.gestao.ui.screens

internal class DescricaoAlteradaLambda(
    private val descricao: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) = setDescricao(descricao, it.take(4000))
}
