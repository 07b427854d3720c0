/*
 * Lists the financial categories an item taken from a WhatsApp conversation can fall into, each
 * with a Portuguese display label.
 */
package com.drasavo.gestao.domain.whatsapp

enum class CategoriaFinanceiraWhatsApp(val rotuloAmigavel: String) {
    RECEITA_CONFIRMADA("Receita confirmada"),
    PAGAMENTO_RECEBIDO("Pagamento recebido"),
    SINAL_RECEBIDO("Sinal recebido"),
    VALOR_A_RECEBER("Valor a receber"),
    DESPESA_IDENTIFICADA("Despesa identificada"),
    VIAGEM_CANCELADA("Viagem cancelada"),
    INFORMACAO_PENDENTE_CONFERENCIA("Informação pendente de conferência")
}
