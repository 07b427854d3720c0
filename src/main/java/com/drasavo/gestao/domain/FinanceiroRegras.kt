/*
 * Holds the money rules for entries, all in cents: checking a new entry's fields, working out the
 * minimum deposit as a percentage of the contracted amount, and adding movements into a summary.
 * Reversals are marked by a text prefix in the description, followed by "#" and the id of the
 * entry they cancel. The reversal checks search all entries for that marker, and
 * gerarLancamentoEstorno builds the counter-entry with the opposite type and the same amount. Sums
 * and products use exact arithmetic, so an overflow throws ArithmeticException instead of
 * wrapping.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import java.time.LocalDate

object FinanceiroRegras {
    const val PERCENTUAL_SINAL_PADRAO = 20L
    const val PREFIXO_ESTORNO = "[ESTORNO]"

    fun validar(tipo: String, descricao: String, valorCentavos: Long, dataLancamento: String): String? {
        if (tipo !in setOf("recebimento", "despesa")) return "Escolha recebimento ou despesa."
        if (descricao.trim().isBlank()) return "Informe uma descrição."
        if (valorCentavos <= 0) return "O valor precisa ser maior que zero."
        val parsed = runCatching { LocalDate.parse(dataLancamento) }.getOrNull()
        // The parsed date must print back exactly as typed, so only the strict AAAA-MM-DD form
        // that toString produces passes.
        return if (parsed == null || parsed.toString() != dataLancamento) "Data inválida (AAAA-MM-DD)." else null
    }

    /**
     * Returns null for a missing or non-positive contract. Example: 1 234 cents at 20% gives 24
     * 680, plus 50 is 24 730, and dividing by 100 gives 247 cents.
     */
    fun calcularSinal(contratadoCentavos: Long?, percentual: Long = PERCENTUAL_SINAL_PADRAO): Long? {
        if (contratadoCentavos == null || contratadoCentavos <= 0) return null
        // This check runs only after the null return, so a bad percentage with no contract still
        // yields null.
        require(percentual in 1..100) { "Percentual de sinal deve estar entre 1% e 100%." }
        // Arredonda para o centavo mais próximo (meio para cima).
        return Math.addExact(Math.multiplyExact(contratadoCentavos, percentual), 50) / 100
    }

    fun calcularSinal20PorCento(contratadoCentavos: Long?): Long? =
        calcularSinal(contratadoCentavos, PERCENTUAL_SINAL_PADRAO)

    fun faltaParaSinal(contratadoCentavos: Long?, recebidoCentavos: Long, percentual: Long = PERCENTUAL_SINAL_PADRAO): Long? {
        val sinal = calcularSinal(contratadoCentavos, percentual) ?: return null
        // A negative amount received counts as zero, and overpaying gives 0, never a negative
        // shortfall.
        val recebido = recebidoCentavos.coerceAtLeast(0)
        return if (recebido >= sinal) 0L else Math.subtractExact(sinal, recebido)
    }

    fun faltaParaSinal20PorCento(contratadoCentavos: Long?, recebidoCentavos: Long): Long? =
        faltaParaSinal(contratadoCentavos, recebidoCentavos, PERCENTUAL_SINAL_PADRAO)

    /**
     * The contracted amount may be null (no contract) but not negative. The deposit fields always
     * use the default 20%.
     */
    fun calcular(contratadoCentavos: Long?, movimentos: List<MovimentoFinanceiro>): ResumoFinanceiro {
        require(contratadoCentavos == null || contratadoCentavos >= 0)
        var recebido = 0L
        var despesa = 0L
        movimentos.forEach {
            require(it.centavos > 0) { "Movimento precisa ser positivo." }
            // Um estorno abate do total oposto ao seu tipo.
            when (it.tipo) {
                "recebimento" -> if (it.ehEstorno) {
                    // gerarLancamentoEstorno gives the counter-entry of a despesa the type
                    // recebimento, so it reduces the expense total.
                    despesa = Math.subtractExact(despesa, it.centavos)
                } else {
                    recebido = Math.addExact(recebido, it.centavos)
                }
                "despesa" -> if (it.ehEstorno) {
                    recebido = Math.subtractExact(recebido, it.centavos)
                } else {
                    despesa = Math.addExact(despesa, it.centavos)
                }
                else -> require(false) { "Tipo financeiro inválido." }
            }
        }

        // Reversals can push a total below zero, so it is clamped first. Example: a despesa
        // reversal of 500 with no receipts gives -500, shown as 0.
        val recebidoPositivo = recebido.coerceAtLeast(0)
        val despesaPositiva = despesa.coerceAtLeast(0)
        val sinal = calcularSinal20PorCento(contratadoCentavos)
        val faltaParaSinal = faltaParaSinal20PorCento(contratadoCentavos, recebidoPositivo)

        // The balance to receive is null without a contract and goes negative when more is
        // received than contracted.
        return ResumoFinanceiro(
            contratadoCentavos = contratadoCentavos,
            recebidoCentavos = recebidoPositivo,
            despesaCentavos = despesaPositiva,
            saldoAReceberCentavos = contratadoCentavos?.let { Math.subtractExact(it, recebidoPositivo) },
            resultadoCaixaCentavos = Math.subtractExact(recebidoPositivo, despesaPositiva),
            sinalMinimo20PorCentoCentavos = sinal,
            faltaParaSinalCentavos = faltaParaSinal,
            sinalQuitado = sinal != null && recebidoPositivo >= sinal,
        )
    }

    /**
     * The marker counts anywhere in the description, case-insensitively.
     */
    fun ehEstorno(descricao: String): Boolean {
        return descricao.trim().startsWith(PREFIXO_ESTORNO, ignoreCase = true) ||
            descricao.contains(PREFIXO_ESTORNO, ignoreCase = true)
    }

    fun extrairIdOrigemEstorno(descricao: String): String? {
        // The captured id may contain a colon, so the ": " separator written by
        // gerarLancamentoEstorno gets captured. Example: "[ESTORNO] #abc: motivo" captures "abc:",
        // which becomes "abc".
        val regex = Regex("""\[ESTORNO\]\s*#([a-zA-Z0-9._:-]+)""", RegexOption.IGNORE_CASE)
        return regex.find(descricao)?.groupValues?.getOrNull(1)?.removeSuffix(":")
    }

    fun jaEstornado(lancamentoId: String, todosLancamentos: List<LancamentoFinanceiroEntity>): Boolean {
        // A reversal that names only the first 8 characters of the id also counts.
        val curto = lancamentoId.take(8)
        return todosLancamentos.any { e ->
            ehEstorno(e.descricao) &&
                (extrairIdOrigemEstorno(e.descricao) == lancamentoId || extrairIdOrigemEstorno(e.descricao) == curto)
        }
    }

    fun podeEstornar(lancamento: LancamentoFinanceiroEntity, todosLancamentos: List<LancamentoFinanceiroEntity>): Boolean {
        // A reversal entry is never reversed itself.
        if (ehEstorno(lancamento.descricao)) return false
        return !jaEstornado(lancamento.id, todosLancamentos)
    }

    fun gerarLancamentoEstorno(
        original: LancamentoFinanceiroEntity,
        motivo: String,
        dataEstorno: String = LocalDate.now().toString(),
    ): LancamentoFinanceiroEntity {
        require(!ehEstorno(original.descricao)) { "Não é permitido estornar um lançamento que já é uma contrapartida de estorno." }
        val motivoLimpo = motivo.trim()
        require(motivoLimpo.isNotEmpty()) { "Informe o motivo do estorno para auditoria contábil." }

        // The counter-entry takes the opposite type so that it cancels the original in calcular.
        val tipoEstorno = when (original.tipo) {
            "recebimento" -> "despesa"
            "despesa" -> "recebimento"
            else -> throw IllegalArgumentException("Tipo original inválido: ${original.tipo}")
        }
        val descricaoEstorno = "$PREFIXO_ESTORNO #${original.id}: $motivoLimpo"
        // Checked again so that dataEstorno must be a strict ISO date and the copied amount must
        // be positive.
        val erro = validar(
            tipo = tipoEstorno,
            descricao = descricaoEstorno,
            valorCentavos = original.valorCentavos,
            dataLancamento = dataEstorno,
        )
        require(erro == null) { erro ?: "Dados inválidos para estorno." }

        // The id comes from the original's id, so two reversals of the same entry get the same id.
        return LancamentoFinanceiroEntity(
            id = "estorno-${original.id}",
            viagemId = original.viagemId,
            empresaId = original.empresaId,
            tipo = tipoEstorno,
            descricao = descricaoEstorno,
            valorCentavos = original.valorCentavos,
            dataLancamento = dataEstorno,
            criadoEm = System.currentTimeMillis(),
        )
    }
}
