/*
 * Builds fixed sample trips and money entries for one company. The trips are dated relative to a
 * given day, and each entry is tied to a trip and dated on that trip's departure date.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity
import java.time.LocalDate
import java.time.ZoneId

object DadosDemonstracao {
    /**
     * By default, hoje is today's date in the São Paulo zone. LocalDate.toString gives ISO-8601
     * text, and the three trips fall on hoje, two days later and two days earlier.
     */
    fun viagens(empresaId: String, hoje: LocalDate = LocalDate.now(ZoneId.of("America/Sao_Paulo"))): List<ViagemEntity> = listOf(
        ViagemEntity("demo-001", empresaId, "Cliente Exemplo A", "Cidade Exemplo", "Parque Exemplo", hoje.toString(), "08:00", hoje.toString(), "18:00", "van", "propria", 150000, "confirmada"),
        ViagemEntity("demo-002", empresaId, "Cliente Exemplo B", "Cidade Exemplo", "Praia Exemplo", hoje.plusDays(2).toString(), "07:00", hoje.plusDays(2).toString(), "20:00", "onibus", "propria", 240000, "rascunho"),
        ViagemEntity("demo-003", empresaId, "Cliente Exemplo C", "Cidade Exemplo", "Museu Exemplo", hoje.minusDays(2).toString(), "09:00", hoje.minusDays(2).toString(), "17:00", "van", "propria", 100000, "realizada")
    )

    /**
     * The entry IDs are constants, so entries built for two different trips share the same IDs.
     */
    fun lancamentos(empresaId: String, viagem: ViagemEntity): List<LancamentoFinanceiroEntity> = listOf(
        LancamentoFinanceiroEntity("demo-receita-001", viagem.id, empresaId, "recebimento", "Sinal fictício", 30000, viagem.dataSaida),
        LancamentoFinanceiroEntity("demo-despesa-001", viagem.id, empresaId, "despesa", "Combustível fictício", 12000, viagem.dataSaida)
    )
}
