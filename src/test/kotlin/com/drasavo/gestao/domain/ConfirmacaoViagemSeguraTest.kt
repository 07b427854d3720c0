/*
 * Tests the domain rules for confirming a draft trip: the idempotency key built from company, id
 * and version, and the retry queue used when the remote confirmation fails. It also covers the
 * owner's check against a vehicle already busy at overlapping hours, and reading origin and
 * destination from free text. Each test calls SinalizacaoAgendaFrota or
 * ConfirmacaoObservacoesRegras directly, and the draft fixture is the only shared value.
 */
package com.drasavo.gestao.domain

import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfirmacaoViagemSeguraTest {
    /**
     * Draft fixture at version 12 in situação "rascunho"; the version is part of the idempotency
     * key, and the failure test expects the situação to stay unchanged.
     */
    private val rascunho = ViagemOperacional(
        "imp-csv-1", "emp-aurora", null, null, "onibus", "Escola Aurora", "Porto Alegre", "Gramado",
        LocalDate.of(2030, 5, 10), LocalTime.of(7, 0), null, null, null, null, "propria", "rascunho", versao = 12
    )

    @Test
    fun chaveSeparaIdDaVersao() {
        // If id and version were simply joined, "imp-csv-1" with 12 and "imp-csv-11" with 2 would
        // both read "imp-csv-112", so the two keys must differ.
        assertNotEquals(
            SinalizacaoAgendaFrota.gerarChaveIdempotenciaConfirmacao("emp-aurora", "imp-csv-1", 12),
            SinalizacaoAgendaFrota.gerarChaveIdempotenciaConfirmacao("emp-aurora", "imp-csv-11", 2)
        )
    }

    @Test
    fun falhaDoServidorMantemRascunhoEEnfileiraUmaVezSo() = runBlocking {
        val fila = FilaConfirmacaoViagemIdempotente()
        // Two failed attempts on the same draft must reuse one queue entry and raise its attempt
        // count to 2; single() fails if a second entry was queued.
        repeat(2) {
            val r = SinalizacaoAgendaFrota.confirmarViagemRascunhoSegura(
                rascunho, "emp-aurora", "proprietario", "token-uid-dono-aurora", emptyList(), fila,
                executorRemotoConfirmacao = { _, _, _, _ -> Result.failure(Exception("sem conexão")) }
            )
            assertFalse(r.confirmadoPeloServidor)
            assertEquals("rascunho", r.viagemAtualizada.situacao)
        }
        assertEquals(2, fila.listarPendentesPorEmpresa("emp-aurora").single().tentativas)
    }

    @Test
    fun confirmacaoDoDonoRecusaVeiculoJaOcupado() {
        val nova = ResumoViagem("nova", "2030-05-10", "08:00", "2030-05-10", "14:00", "onibus", "propria", "rascunho", "2030-05-10", "14:00")
        // Same vehicle type and day, and 12:00–18:00 overlaps the new trip's 08:00–14:00; being
        // "confirmada", it occupies the vehicle, so the owner may not confirm.
        val ocupada = nova.copy(id = "outra", horaSaida = "12:00", horaRetorno = "18:00", situacao = "confirmada", horaFimServico = "18:00")
        fun avaliar(existentes: List<ResumoViagem>) = ConfirmacaoObservacoesRegras.avaliarConfirmacaoSemantica(
            "Reserva confirmada", true, nova, existentes, "Escola Aurora", "Esteio", "Gramado"
        ).autorizadoConfirmarReserva
        assertTrue(avaliar(emptyList()))
        assertFalse(avaliar(listOf(ocupada)))
    }

    @Test
    fun destinoComDeNoNomeFicaInteiro() {
        // The "de" inside "Rio de Janeiro" must not be read as a route marker, so the destination
        // keeps all three words and "dia 10" is left out.
        assertEquals(
            Pair("Esteio", "Rio de Janeiro"),
            ConfirmacaoObservacoesRegras.extrairOrigemEDestinoCanonica("viagem de Esteio para Rio de Janeiro dia 10")
        )
    }
}
