/*
 * Hooks for replaying a trip edit: target check, history write, enqueue, completion.
 */
package com.drasavo.gestao.data.local

internal interface ProjecaoEdicaoViagem {
    suspend fun validarAlvo(intencao: IntencaoCadastro)
    fun gravarHistorico()
    fun enfileirar()
    suspend fun concluir()
}
