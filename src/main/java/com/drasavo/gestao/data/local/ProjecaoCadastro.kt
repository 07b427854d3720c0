/*
 * Storage hooks for replaying a record edit: target check, current-field reads, field writes,
 * enqueue, then completion.
 */
package com.drasavo.gestao.data.local

internal interface ProjecaoCadastro {
    suspend fun validarAlvo(intencao: IntencaoCadastro)
    fun fichaAtual(): String?
    fun observacoesAtuais(): String?
    fun gravarFicha(valor: String)
    fun gravarObservacoes(valor: String)
    fun enfileirar()
    suspend fun concluir()
}
