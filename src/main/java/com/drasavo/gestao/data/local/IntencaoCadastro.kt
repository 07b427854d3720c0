package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import kotlinx.serialization.Serializable

/**
 * Intencao de cadastro serializavel: a viagem, seus pontos e as fichas/observacoes antes e depois,
 * com dados opcionais de historico, lancamento financeiro e exclusao.
 */
@Serializable
data class IntencaoCadastro(
    val id: String,
    val viagem: ViagemEntity,
    val pontos: List<PontoItinerarioEntity>,
    val fichaAntes: String?,
    val fichaDepois: String,
    val observacoesAntes: String?,
    val observacoesDepois: String,
    val somenteViagem: Boolean = false,
    val historicoVoz: ItemObservacaoInteligente? = null,
    val somenteFinanceiro: Boolean = false,
    val lancamentoFinanceiro: LancamentoFinanceiroEntity? = null,
    val historicoFinanceiro: ItemObservacaoInteligente? = null,
    val acaoExclusao: String? = null,
    val uidExclusao: String? = null,
    val emExclusao: Long? = null
)
