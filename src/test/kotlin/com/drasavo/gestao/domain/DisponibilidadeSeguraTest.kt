package com.drasavo.gestao.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DisponibilidadeSeguraTest {
    private fun viagem(
        id: String, saida: String, hora: String?, retorno: String?, horaRetorno: String?,
        veiculo: String = "onibus", situacao: String = "confirmada"
    ) = ResumoViagem(id, saida, hora, retorno, horaRetorno, veiculo, "propria", situacao)

    @Test
    fun sobreposicaoNoMesmoOnibusEhConflitoESinalizaAsDuas() {
        val a = viagem("a", "2026-05-10", "08:00", "2026-05-10", "14:00")
        val b = viagem("b", "2026-05-10", "12:00", "2026-05-10", "18:00")
        assertEquals(listOf("b"), AgendaRegras.conflitos(a, listOf(a, b)))
        assertFalse(AgendaRegras.verificarDisponibilidade(a, listOf(b)).livreComSeguranca)
        val sinais = SinalizacaoAgenda.analisar(listOf(a, b))
        assertEquals(TipoSinalizacaoAgenda.HORARIOS_SOBREPOSTOS_CONFERIR, sinais["a"]?.tipo)
        assertEquals(setOf("a"), sinais["b"]?.relacionados)
        assertTrue(AgendaRegras.identificarPendencias(a, avisoSinalizacao = sinais["a"]).contains(sinais["a"]!!.aviso))
    }

    @Test
    fun bordasHorarioEncostadoRetornoNoDiaSeguinteCanceladaEVan() {
        val a = viagem("a", "2026-05-10", "08:00", "2026-05-10", "12:00")
        val encostada = viagem("b", "2026-05-10", "12:00", "2026-05-10", "15:00")
        val noite = viagem("c", "2026-05-09", "22:00", "2026-05-10", "09:00")
        val cancelada = viagem("d", "2026-05-10", "09:00", "2026-05-10", "10:00", situacao = "cancelada")
        val van = viagem("e", "2026-05-10", "09:00", "2026-05-10", "10:00", veiculo = "van")
        val semHora = viagem("f", "2026-05-10", null, null, null)
        val r = DisponibilidadeSegura.verificar(a, listOf(encostada, noite, cancelada, van, semHora))
        assertEquals(listOf("c"), r.conflitosConfirmados)
        assertEquals(listOf("f"), r.pendenciasDeConferencia)
        assertTrue(AgendaRegras.identificarPendencias(semHora).contains("Hora de saída a conferir"))
    }
}
