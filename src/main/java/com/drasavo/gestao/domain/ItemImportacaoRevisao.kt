/*
 * Immutable record of one imported trip held for review, with its dedup fingerprint and duplicate
 * flag, the parsed trip fields, a list of fields still pending, and a review status that starts as
 * pending human review.
 */
package com.drasavo.gestao.domain

import java.time.LocalDate

/**
 * Most trip fields are nullable, so an import missing data can still be stored, while
 * veiculoClasse, embarques and paradas stay non-null.
 */
data class ItemImportacaoRevisao(
    val id: String,
    val empresaId: String,
    val origemImportacao: OrigemImportacaoViagem,
    val fingerprintDedup: String,
    val duplicidadeDetectada: Boolean,
    val viagemDuplicadaId: String?,
    val ehHistorico: Boolean,
    val clienteNome: String?,
    val clienteTelefone: String?,
    val passageiros: Int?,
    val veiculoClasse: String,
    val dataSaida: LocalDate?,
    val horaSaida: String?,
    val dataRetorno: LocalDate?,
    val horaRetorno: String?,
    val origem: String?,
    val embarques: List<String>,
    val paradas: List<String>,
    val destino: String?,
    val valorCentavos: Long?,
    val camposPendentes: List<String>,
    val observacoes: String?,
    val fotoHashSha256: String? = null,
    val statusRevisao: StatusRevisaoImportacao = StatusRevisaoImportacao.PENDENTE_REVISAO_HUMANA
)
