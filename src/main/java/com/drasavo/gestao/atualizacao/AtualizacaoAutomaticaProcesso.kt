/*
 * Holds one process-wide ControleAtualizacaoAutomatica instance shared by all callers.
 */
package com.drasavo.gestao.atualizacao

object AtualizacaoAutomaticaProcesso {
    val controle = ControleAtualizacaoAutomatica()
}
