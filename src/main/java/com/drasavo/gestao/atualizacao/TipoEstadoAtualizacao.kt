/*
 * Enumerates update states, listed from no update through download, integrity check and install
 * request, then two error states.
 */
package com.drasavo.gestao.atualizacao

enum class TipoEstadoAtualizacao {
    SEM_ATUALIZACAO,
    ATUALIZACAO_DISPONIVEL,
    BAIXANDO,
    DOWNLOAD_CONCLUIDO,
    VERIFICANDO_INTEGRIDADE,
    PRONTO_PARA_INSTALAR,
    INSTALACAO_SOLICITADA,
    ERRO_RECUPERAVEL,
    ATUALIZACAO_INCOMPATIVEL,
}
