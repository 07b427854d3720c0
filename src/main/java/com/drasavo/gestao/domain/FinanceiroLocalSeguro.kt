package com.drasavo.gestao.domain

/**
 * Resumo financeiro local.
 *
 * Regras:
 * - considera apenas viagens com situação confirmada;
 * - ignora viagens com tipo de operação "repassada_parceiro";
 * - se houver qualquer valor ausente ou negativo em viagem confirmada, não calcula o total;
 * - valores são em centavos.
 */
object FinanceiroLocalSeguro {
    private val confirmadas = setOf("agendada", "confirmada", "realizada", "concluida", "finalizada")

    fun contratado(viagens: List<ContratoLocalParaResumo>): Long? {
        val selecionadas = viagens.filter { it.situacao in confirmadas && it.tipoOperacao != "repassada_parceiro" }
        if (selecionadas.isEmpty()) return null
        // A single missing or negative value voids the total. Example: values 1000 and null return
        // null, not 1000.
        if (selecionadas.any { it.valorCentavos == null || it.valorCentavos < 0L }) return null
        // addExact throws ArithmeticException instead of wrapping on Long overflow.
        return selecionadas.fold(0L) { acc, item -> Math.addExact(acc, item.valorCentavos!!) }
    }

    /**
     * Negative values are not counted here.
     */
    fun semValor(viagens: List<ContratoLocalParaResumo>): Int =
        viagens.count { it.situacao in confirmadas && it.tipoOperacao != "repassada_parceiro" && it.valorCentavos == null }
}
