package com.drasavo.gestao.domain.whatsapp

/**
 * NegociacaoWhatsApp — representa a negociação extraída de uma conversa WhatsApp.
 */
data class NegociacaoWhatsApp(
    // Identificação
    val id: String,
    val clienteNome: String,
    val clienteTelefone: String?,

    // Dados do serviço
    val dataServico: String,
    val horaSaida: String?,
    val dataRetorno: String?,
    val horaRetorno: String?,
    val origem: String,
    val destino: String,
    val veiculo: String,
    val tipoOperacao: TipoOperacaoWhatsApp,
    val situacaoViagem: String,

    // Financeiro — itens individuais
    val itensFinanceiros: List<ItemFinanceiroWhatsApp>,

    // Totais
    val valorTotalContratoCentavos: Long?,
    val valorTotalRecebidoCentavos: Long,
    val saldoAReceberCentavos: Long?,

    // Despesas
    val despesasTotalCentavos: Long,

    // Pendências para conferência
    val pendenciasConferencia: List<String>,

    // Estado de registro
    val jaExisteNaBase: Boolean = false,
    val hashDeduplicacao: String
)
