package com.drasavo.gestao.domain

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class FinanceiroRegrasTest {
    @Test
    fun estornoDoRecebimentoAbateDoRecebidoENaoPodeSerRepetido() {
        val recebimento = LancamentoFinanceiroEntity("L1", "V1", "emp-1", "recebimento", "Sinal", 150000, "2026-12-15")
        val despesa = LancamentoFinanceiroEntity("L2", "V1", "emp-1", "despesa", "Pedágio", 20000, "2026-12-15")
        val estorno = FinanceiroRegras.gerarLancamentoEstorno(recebimento, "lançado em dobro", "2026-12-15")
        val todos = listOf(recebimento, despesa, estorno)

        assertFalse(FinanceiroRegras.podeEstornar(recebimento, todos))
        assertFalse(FinanceiroRegras.podeEstornar(estorno, todos))
        val resumo = FinanceiroRegras.calcular(null, todos.map { MovimentoFinanceiro(it.tipo, it.valorCentavos, FinanceiroRegras.ehEstorno(it.descricao)) })
        assertEquals(0L, resumo.recebidoCentavos)
        assertEquals(-20000L, resumo.resultadoCaixaCentavos)
    }

    @Test
    fun historicoDeValorNegativoAbaixoDeUmRealGuardaOSinal() {
        val original = ViagemEntity("V1", "emp-1", "Cliente", "A", "B", "2026-12-15", null, null, null, "van", "propria", 100, "confirmada")
        val alteracoes = EdicaoLocalSegura.identificarAlteracoesCriticas(original, original.copy(valorCentavos = -50))
        assertEquals(listOf("Valor combinado: R$ 1,00 → R$ -0,50"), alteracoes)
    }
}
