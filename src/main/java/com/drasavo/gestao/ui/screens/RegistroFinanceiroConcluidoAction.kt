/*
 * Finishes registering a financial entry. It rejects it when the current list already holds one
 * with the same type, trimmed description, amount and date. Otherwise it returns the prebuilt
 * entry unchanged, with a summary message.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.util.CurrencyFormatter

internal class RegistroFinanceiroConcluidoAction(
    private val lancamento: LancamentoFinanceiroEntity,
    private val tipo: String,
    private val descricao: String,
    private val centavos: Long?,
    private val data: String,
) : suspend (List<LancamentoFinanceiroEntity>) -> Pair<LancamentoFinanceiroEntity, String> {
    override suspend operator fun invoke(
        lancamentosAtuais: List<LancamentoFinanceiroEntity>,
    ): Pair<LancamentoFinanceiroEntity, String> {
        // Only the new description is trimmed, so an existing entry stored with spaces does not
        // match. A null amount matches existing null amounts. Failure throws
        // IllegalStateException.
        check(
            lancamentosAtuais.none {
                it.tipo == tipo &&
                    it.descricao == descricao.trim() &&
                    it.valorCentavos == centavos &&
                    it.dataLancamento == data
            },
        ) { "Lançamento equivalente já registrado." }

        return lancamento to "Lançamento financeiro ($tipo): ${descricao.trim()} - ${CurrencyFormatter.formatarCentavos(centavos)}"
    }
}
