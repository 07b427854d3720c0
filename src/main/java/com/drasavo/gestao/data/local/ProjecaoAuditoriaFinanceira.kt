/*
 * Hooks run in order by the financial audit replay: validate entry, write history, conclude.
 */
package com.drasavo.gestao.data.local

internal interface ProjecaoAuditoriaFinanceira {
    suspend fun validarLancamento(intencao: IntencaoCadastro)
    fun gravarHistorico()
    suspend fun concluir()
}
