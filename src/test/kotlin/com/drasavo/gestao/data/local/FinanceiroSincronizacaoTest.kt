package com.drasavo.gestao.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.FinanceiroRegras
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Finance sync against the API server's stand-in: the first run takes the server's base, the next sends this device's entries. */
@RunWith(RobolectricTestRunner::class)
class FinanceiroSincronizacaoTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val uid = "uid-dono-aurora"
    private val conta = VinculoAgendaLocal.contaLocalDo(uid)
    private lateinit var servidor: ServidorEmpresaSubstituto
    private lateinit var db: AppDatabase

    @Before fun iniciar() {
        servidor = ServidorEmpresaSubstituto().iniciar()
        db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    }

    @After fun parar() { db.close(); servidor.parar() }

    private fun viagem(id: String) = ViagemEntity(id, conta, "Escola Sol", "Porto Alegre", "Gramado", "2027-01-10", "08:00", null, null, "van", "propria", 500000, "confirmada")

    @Test
    fun recebimentoEEstornoChegamAoServidorEConferem() = runBlocking {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("dono@aurora.example", "aurora123").await()
        VinculoAgendaLocal.associar(ctx, uid, conta, "emp-aurora")
        db.viagemDao().salvarViagensNoEscopo(conta, listOf(viagem("srv-aurora-002"), viagem("srv-aurora-003")))
        FinanceiroSincronizacao.definirHabilitado(ctx, conta, true)
        assertTrue(FinanceiroSincronizacao.sincronizar(ctx, uid, conta, db).completo)
        assertEquals(4, db.viagemDao().listarLancamentosDaEmpresa(conta).size)

        val sinal = LancamentoFinanceiroEntity("fin-local-1", "srv-aurora-002", conta, "recebimento", "Sinal", 150000, "2027-01-05")
        registrarFinanceiroAuditavel(ctx, conta, db, "srv-aurora-002", { sinal to "Lançamento financeiro" }, uid)
        registrarFinanceiroAuditavel(ctx, conta, db, "srv-aurora-002", { atuais ->
            FinanceiroRegras.gerarLancamentoEstorno(atuais.single { it.id == sinal.id }, "Pix devolvido", "2027-01-06") to "Estorno"
        }, uid)
        val resultado = FinanceiroSincronizacao.sincronizar(ctx, uid, conta, db)

        assertTrue(resultado.mensagem, resultado.completo)
        val dono = servidor.estado.usuarioDoToken("Bearer token-$uid")
        val noServidor = servidor.estado.paginaFinanceira(dono, 0, null, 50).toString()
        assertTrue(noServidor, noServidor.contains("\"id\":\"estorno-fin-local-1\"") && noServidor.contains("\"estorno_de\":\"fin-local-1\""))
        assertTrue(FinanceiroSincronizacao.confirmado(ctx, conta, sinal, db.viagemDao().listarLancamentosDaEmpresa(conta)))
    }
}
