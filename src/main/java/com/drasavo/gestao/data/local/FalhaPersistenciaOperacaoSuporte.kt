/*
 * Wraps a failure to confirm the support journal on disk; its message warns against creating
 * another ticket.
 */
package com.drasavo.gestao.data.local

class FalhaPersistenciaOperacaoSuporte(causa: Throwable) : IllegalStateException(
    "Não foi possível confirmar o diário de suporte em disco. " +
        "Operação preservada; não crie outro chamado.",
    causa,
)
