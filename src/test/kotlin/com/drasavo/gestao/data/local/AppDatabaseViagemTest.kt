/*
 * Room tests of CadastroDuravel. Re-saving a trip with its earlier version keeps its itinerary
 * points and finance entry and leaves nothing pending. A point belonging to another trip makes
 * salvar throw before anything is stored. Both tests use the app's real database through
 * AppDatabase.obter and stay apart through distinct company ids (emp and emp2).
 */
package com.drasavo.gestao.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A trip with two points and a finance entry through the durable save, on the app's database file. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseViagemTest {
    @Test
    fun regravarViagemMantemPontosELancamento() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val db = AppDatabase.obter(ctx)
        val viagem = ViagemEntity("v1", "emp", "Escola Aurora", "Porto Alegre", "Gramado", "2030-05-10", "07:00",
            null, null, "onibus", "propria", 150000L, "rascunho")
        val paradas = listOf(
            PontoItinerarioEntity("p1", "v1", "ida", 1, "embarque", "Escola Aurora", null),
            PontoItinerarioEntity("p2", "v1", "ida", 2, "parada", null, "Rua A, 10"),
        )
        // The supplementary sheet is read back at the end through ConfiguracaoEmpresaRepository,
        // so it must survive both saves.
        val ficha = FichaComplementarViagem("v1", quantidadePassageiros = 40)
        // The first save passes null as the previous trip. The second save below passes the
        // original viagem there.
        CadastroDuravel.salvar(ctx, "emp", db, viagem, ficha, paradas, emptyList(), null)
        // The lambda supplies the entry and its description. The value of 30000 in centavos is
        // checked below.
        assertTrue(CadastroDuravel.registrarFinanceiroAuditavel(ctx, "emp", db, "v1", "uid-dono") {
            LancamentoFinanceiroEntity("l1", "v1", "emp", "recebimento", "Sinal", 30000L, "2030-05-01") to "Sinal recebido"
        })

        val confirmada = viagem.copy(situacao = "confirmada")
        // Only the status changes, from rascunho to confirmada. The same points and sheet are
        // passed again.
        CadastroDuravel.salvar(ctx, "emp", db, confirmada, ficha, paradas, emptyList(), viagem)

        val dao = db.viagemDao()
        // The points must come back unchanged and in the order p1, p2 after the re-save.
        assertEquals(listOf("p1", "p2"), dao.listarTodosPontosDaViagem("emp", "v1").map { it.id })
        assertEquals(listOf(30000L), dao.listarLancamentos("emp", "v1").map { it.valorCentavos })
        assertEquals("confirmada", dao.listarViagensPorEmpresa("emp").single().situacao)
        assertEquals(40, ConfiguracaoEmpresaRepository.obterFichaComplementar(ctx, "emp", "v1")?.quantidadePassageiros)
        // After both saves, no registration is left pending for the company.
        assertTrue(dao.listarCadastrosPendentes("emp").isEmpty())
    }

    @Test
    fun paradaDeOutraViagemRecusaOCadastroSemGravar() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val db = AppDatabase.obter(ctx)
        val viagem = ViagemEntity("v2", "emp2", "Igreja Central", "Canoas", "Torres", "2030-06-01", null,
            null, null, "van", "propria", null, "rascunho")
        // This point is tied to trip "outra" rather than v2, which makes the save invalid.
        val alheia = PontoItinerarioEntity("p9", "outra", "ida", 1, "embarque", "Praça", null)
        assertThrows(IllegalArgumentException::class.java) {
            // runBlocking is needed again because assertThrows takes a non-suspending lambda.
            runBlocking { CadastroDuravel.salvar(ctx, "emp2", db, viagem, FichaComplementarViagem("v2"), listOf(alheia), emptyList(), null) }
        }
        // The failed save left no trip behind for emp2.
        assertTrue(db.viagemDao().listarViagensPorEmpresa("emp2").isEmpty())
    }
}
