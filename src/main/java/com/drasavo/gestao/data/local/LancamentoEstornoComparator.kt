/*
 * Orders entries so that those whose descricao ehEstorno marks as a reversal come last, since
 * false compares below true.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.domain.FinanceiroRegras

class LancamentoEstornoComparator : Comparator<LancamentoFinanceiroEntity> {
    override fun compare(a: LancamentoFinanceiroEntity, b: LancamentoFinanceiroEntity): Int =
        compareValues(FinanceiroRegras.ehEstorno(a.descricao), FinanceiroRegras.ehEstorno(b.descricao))
}
