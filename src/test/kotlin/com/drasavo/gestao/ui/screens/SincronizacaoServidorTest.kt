/*
 * Calls the same synchronization entry point, sincronizarComServidorAgora, against a
 * ServidorEmpresaSubstituto that is started before each test and stopped after it. Each test first
 * sets up the signed-in Firebase user, the app database and the local-account link. The single
 * test runs three rounds in order. It sends a pending local trip once the user confirms, receives
 * a trip changed on the server, and gets a conflict message when a local edit rests on a version
 * the server has already replaced.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.SincronizacaoAgendaManager
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.ServidorMelTur
import com.drasavo.gestao.servidor.ChaveiroAndroidTeste
import com.drasavo.gestao.servidor.PermitirPatchHttp
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J39: a sincronização que o botão, o "Mais" e a volta da rede chamam, contra o stand-in do servidor. */
@RunWith(RobolectricTestRunner::class)
class SincronizacaoServidorTest {
    private lateinit var servidor: ServidorEmpresaSubstituto
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val erro = mutableStateOf<String?>(null)
    private val sincronizando = mutableStateOf(false)
    private val autorizar = mutableStateOf(false)

    @Before fun iniciar() {
        PermitirPatchHttp.garantir()
        ChaveiroAndroidTeste.garantir()
        servidor = ServidorEmpresaSubstituto().iniciar()
    }
    /**
     * Signs out, stops the server and closes the app database, so the next test starts with no
     * user and no open database instance.
     */
    @After fun parar() { FirebaseAuth.getInstance().signOut(); servidor.parar(); fecharBancoDoApp() }

    /**
     * Calls the synchronization with new holders for every value this test does not read. It then
     * blocks the calling thread, checking every 50 ms, until sincronizando turns false or 20
     * seconds pass.
     */
    private fun sincronizar(uid: String, db: AppDatabase, confirmou: Boolean) {
        sincronizarComServidorAgora(
            ctx, VinculoAgendaLocal.contaLocalDo(uid), CoroutineScope(Dispatchers.IO), erro, sincronizando, autorizar, uid, db, null,
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(emptyList()),
            mutableStateOf(null), mutableStateOf(null), usuarioConfirmou = confirmou
        )
        val limite = System.currentTimeMillis() + 20_000
        while (sincronizando.value && System.currentTimeMillis() < limite) Thread.sleep(50)
    }

    /**
     * Throws unless exactly one trip of that account has the given id.
     */
    private suspend fun viagem(db: AppDatabase, conta: String, id: String) =
        db.viagemDao().listarViagensPorEmpresa(conta).single { it.id == id }

    @Test
    fun enviaAFilaRecebeVersaoNovaEAvisaConflito() = runBlocking {
        // Reading result at once works because the sign-in task here is already complete when it
        // is returned.
        val uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("dono@aurora.example", "aurora123").result.user!!.uid
        val conta = VinculoAgendaLocal.contaLocalDo(uid)
        val db = AppDatabase.obter(ctx)
        VinculoAgendaLocal.associar(ctx, uid, conta, "emp-aurora")
        val nova = ViagemEntity(
            "local-001", conta, "Escola Nova Esperança", "Canoas", "Gramado", "2027-01-02", "07:00", null, null,
            "onibus", "propria", 150000, "a_conferir"
        )
        // The trip is stored and then marked pending, which is what makes the first
        // synchronization stop and ask for authorization.
        db.viagemDao().salvarViagensNoEscopo(conta, listOf(nova))
        SincronizacaoAgendaManager.marcarComoPendenteSincronizacao(ctx, conta, nova.id, nova.situacao)

        // Com a fila pendente, a sincronização só pede autorização; autorizada, envia e traz a agenda.
        sincronizar(uid, db, confirmou = false)
        assertTrue(autorizar.value)
        sincronizar(uid, db, confirmou = true)
        assertEquals(null, erro.value)
        // The first trip the server lists for this user and company must be the one just sent.
        assertEquals("local-001", ServidorMelTur.viagens(uid, "emp-aurora").viagens.first().id)

        // Versão nova feita por outra pessoa no servidor chega ao aparelho.
        servidor.estado.alterarViagemNoServidor("srv-aurora-001") { it.copy(destino = "Canela") }
        sincronizar(uid, db, confirmou = false)
        assertEquals("Canela", viagem(db, conta, "srv-aurora-001").destino)

        // Alteração local sobre uma versão que o servidor já trocou fica em conflito, com o aviso.
        val local = viagem(db, conta, "srv-aurora-002")
        // The local edit is saved and marked pending before the server changes its own copy, so
        // the local change rests on the older version.
        db.viagemDao().salvarViagensNoEscopo(conta, listOf(local.copy(destino = "Garibaldi")))
        SincronizacaoAgendaManager.marcarComoPendenteSincronizacao(ctx, conta, local.id, local.situacao)
        servidor.estado.alterarViagemNoServidor("srv-aurora-002") { it.copy(horaSaida = "09:00") }
        sincronizar(uid, db, confirmou = true)
        // The message argument shows the actual error text if the check fails.
        assertTrue(erro.value.orEmpty(), erro.value.orEmpty().contains("Estado remoto divergente"))
    }
}

/** Fecha o banco único do app ao fim do teste, como o fim do processo, para o próximo teste abrir o seu. */
internal fun fecharBancoDoApp() {
    // Reads the private static field instancia by reflection and closes the database it holds, if
    // any. It then sets the field to null for the next test.
    val campo = AppDatabase::class.java.getDeclaredField("instancia").apply { isAccessible = true }
    (campo.get(null) as AppDatabase?)?.close()
    campo.set(null, null)
}
