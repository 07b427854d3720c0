package com.drasavo.gestao.data.dto

import kotlinx.serialization.Serializable

/**
 * Resposta estruturada das RPCs de create/update. Os cenários
 * "não publicado", "protegido" ou "conflito de versão" retornam
 * sucesso=false com flag específica.
 */
@Serializable
data class RespostaMutacaoViagemDto(
    val sucesso: Boolean = false,
    /** UUID no create OK; null no update OK */
    val id: String? = null,
    /** Versão após create (=1); null no update (use novaVersao) */
    val versao: Int? = null,
    /** Versão após update; null no create */
    val novaVersao: Int? = null,
    /** true quando o create foi idempotente (chave já existia) */
    val idempotente: Boolean = false,
    /** Mensagem amigável em falha */
    val erro: String? = null,
    /** Versão atual no conflito optimistic lock */
    val versaoAtual: Int? = null,
    /** UUID da viagem com a mesma chave (apenas create idempotente) */
    val viagemExistenteId: String? = null
)
