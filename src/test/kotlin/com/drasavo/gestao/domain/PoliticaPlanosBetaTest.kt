package com.drasavo.gestao.domain

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoliticaPlanosBetaTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("planos_teste", Context.MODE_PRIVATE)

    private fun contrato(status: String, vencimento: String, dataServidor: String, pago: Boolean = false) =
        ContratoPlanoServidorDto(
            empresaId = "emp-1", plano = "COMPLETO", adicional = "NENHUM", ativo = true,
            confirmadoPeloServidor = true, statusMensalidade = status, vencimentoIso = vencimento,
            dataServidorIso = dataServidor, pagamentoConfirmadoServidor = pago
        )

    private fun permite(c: ContratoPlanoServidorDto?, recurso: RecursoBeta) =
        PoliticaPlanosBeta.permiteComCompatibilidade(true, null, "emp-1", recurso, c, prefs)

    @Test
    fun semContratoPagoFinanceiroEChatFicamRecusados() {
        assertFalse(permite(null, RecursoBeta.FINANCEIRO))
        assertFalse(permite(null, RecursoBeta.CHAT))
        val resumo = PoliticaPlanosBeta.resumoPlanoComercial(true, null, "emp-1", null, prefs)
        assertEquals(RecursoBeta.values().toSet(), resumo.recursosBloqueados)
        val chat = PoliticaPlanosBeta.avaliarUsoChatIa(false, false, 0, 10)
        assertFalse(chat.permitido)
    }

    @Test
    fun atrasoDeTresDiasAvisaMasMantemTudoEDeSeisDiasSoAgenda() {
        val tres = contrato("PENDENTE", "2026-03-10", "2026-03-13")
        assertTrue(permite(tres, RecursoBeta.FINANCEIRO))
        assertTrue(permite(tres, RecursoBeta.CHAT))
        val aviso = PoliticaPlanosBeta.resumoPlanoComercial(true, null, "emp-1", tres, prefs)
        assertEquals(TipoNotificacaoCobranca.AVISO_CONTAGEM_REGRESSIVA_DIAS_2_A_4, aviso.notificacaoCobranca?.tipo)
        assertTrue(aviso.nomePlano.contains("Carência: 3º/5"))

        val seis = contrato("PENDENTE", "2026-03-10", "2026-03-16")
        assertTrue(permite(seis, RecursoBeta.AGENDA))
        assertFalse(permite(seis, RecursoBeta.FINANCEIRO))
        assertFalse(permite(seis, RecursoBeta.CHAT))
        val essencial = PoliticaPlanosBeta.resumoPlanoComercial(true, null, "emp-1", seis, prefs)
        assertTrue(essencial.modoEssencialAtivo)
        assertEquals(setOf(RecursoBeta.AGENDA), essencial.recursosLiberados)
    }

    @Test
    fun dataDoServidorAnteriorAUltimaVistaNaoVoltaOPrazo() {
        PoliticaPlanosBeta.avaliarPoliticaInadimplencia(contrato("PENDENTE", "2026-03-10", "2026-03-16"), "emp-1", prefs)
        val depois = PoliticaPlanosBeta.avaliarPoliticaInadimplencia(
            contrato("PENDENTE", "2026-03-10", "2026-03-11"), "emp-1", prefs, dataDispositivoLocalIso = "2026-03-11"
        )
        assertNotNull(depois)
        assertEquals("2026-03-16", depois!!.dataReferenciaConfiavelIso)
        assertTrue(depois.modoEssencialAtivo)
        assertTrue(depois.tentativaManipulacaoRelogioDetectada)
    }

    @Test
    fun personalizadoComFinanceiroLiberaSoOAdicional() {
        val direitos = DireitosBeta("emp-1", PlanoBeta.PERSONALIZADO, AdicionalBeta.FINANCEIRO, ativo = true)
        assertTrue(PoliticaPlanosBeta.permite(direitos, "emp-1", RecursoBeta.FINANCEIRO))
        assertFalse(PoliticaPlanosBeta.permite(direitos, "emp-1", RecursoBeta.CHAT))
        assertFalse(PoliticaPlanosBeta.permite(direitos, "emp-2", RecursoBeta.AGENDA))
    }
}
