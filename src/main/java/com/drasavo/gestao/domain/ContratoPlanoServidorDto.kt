package com.drasavo.gestao.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Estado do contrato de plano de uma empresa, conforme informado pelo servidor.
 */
@Serializable
data class ContratoPlanoServidorDto(
    @SerialName("empresa_id") val empresaId: String = "",
    val plano: String = "BASICO",
    val adicional: String = "NENHUM",
    val ativo: Boolean = false,
    @SerialName("confirmado_pelo_servidor") val confirmadoPeloServidor: Boolean = false,
    @SerialName("status_mensalidade") val statusMensalidade: String = "EM_DIA",
    @SerialName("vencimento_iso") val vencimentoIso: String? = null,
    @SerialName("data_servidor_iso") val dataServidorIso: String? = null,
    /** Pagamento confirmado pelo servidor. */
    @SerialName("pagamento_confirmado_servidor") val pagamentoConfirmadoServidor: Boolean = false,
    @SerialName("id_confirmacao_pagamento") val idConfirmacaoPagamento: String? = null,
    /** Sinal declarado pelo cliente de que o pagamento foi feito. */
    @SerialName("cliente_informou_pagamento") val clienteInformouPagamento: Boolean = false,
    /** Valor mensal da assinatura, em centavos; null quando não informado. */
    @SerialName("valor_mensal_centavos") val valorMensalCentavos: Long? = null,
)
