/*
 * Enumerates kinds of update failure, from network and manifest problems through download, hash,
 * package and signature checks to installation.
 */
package com.drasavo.gestao.atualizacao

enum class TipoErroAtualizacao {
    SEM_INTERNET,
    SERVIDOR_INDISPONIVEL,
    MANIFESTO_INVALIDO,
    DOWNLOAD_INTERROMPIDO,
    SHA256_DIVERGENTE,
    PACOTE_INCOMPATIVEL,
    DOWNGRADE_BLOQUEADO,
    ASSINATURA_INCOMPATIVEL,
    PERMISSAO_FONTE_NEGADA,
    INSTALACAO_FALHOU,
}
