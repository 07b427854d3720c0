/*
 * Four constants naming how a session ended, with no fields or behaviour attached.
 */
package com.drasavo.gestao.data.local

enum class MotivoEncerramentoSessao {
    NENHUM,
    FECHAMENTO_SEM_LEMBRAR,
    LOGOUT_EXPLICITO,
    SESSAO_EXPIRADA
}
