/*
 * End-to-end tests against the stub company server. Each test logs in, answers the agenda-link
 * dialog and checks that data moves between the local Room database and the server state. The
 * order-0 ambiente rule starts the server before the activity rule launches MainActivity. servidor
 * is read through a getter because the rule assigns it only in before.
 */
package com.drasavo.gestao

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.SincronizacaoAgendaManager
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.security.AuthSessionManager
import com.google.firebase.auth.FirebaseAuth
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 13 pelo app: o dono entra, vincula a agenda, sincroniza quando a rede volta e abre a agenda do servidor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ServidorMainActivityTest {
    @get:Rule(order = 0)
    val ambiente = AmbienteServidorTeste()
    private val servidor get() = ambiente.servidor

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    @Test
    fun donoVinculaAAgendaEAViagemOfflineVaiAoServidorQuandoARedeVolta() {
        regra.entrar()
        regra.esperarTexto("Atalhos operacionais")
        regra.responderVinculo("Vincular")
        regra.esperarTexto("Agenda associada.")
        // Linking as the owner leaves the session profile set to "proprietario".
        assertEquals("proprietario", AuthSessionManager.getPerfilAtual(regra.activity))

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Trips are stored under the local account derived from the uid, so the insert and the
        // sync must use this same value.
        val conta = VinculoAgendaLocal.contaLocalDo(uid)
        runBlocking {
            // Writes a trip straight into Room to simulate one created offline. It is then marked
            // pending, so the sync offers to send it.
            AppDatabase.obter(regra.activity).viagemDao().salvarViagensNoEscopo(conta, listOf(ViagemEntity(
                "local-001", conta, "Escola Nova Esperança", "Canoas", "Gramado", "2027-01-02", "07:00", null, null,
                "onibus", "propria", 150000, "a_conferir"
            )))
        }
        SincronizacaoAgendaManager.marcarComoPendenteSincronizacao(regra.activity, conta, "local-001", "a_conferir")

        val conectividade = regra.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calls onAvailable on every registered network callback to simulate the network
        // returning. This relies on the shadow reporting a non-null activeNetwork.
        regra.runOnUiThread { shadowOf(conectividade).networkCallbacks.forEach { it.onAvailable(conectividade.activeNetwork!!) } }
        // Advances the main looper two seconds, so delayed work triggered by the reconnect runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        regra.esperarTexto("Enviar operações pendentes")
        // Restricted to a dialog, so a node with the text "Enviar" elsewhere on screen is not
        // clicked.
        regra.onNode(hasText("Enviar") and hasAnyAncestor(isDialog())).performClick()
        // Polls the server until the trip id appears on page 0 (up to 100 trips) for that date.
        // The token string must match how the stub server maps tokens to users.
        regra.waitUntil(15_000) {
            val dono = servidor.estado.usuarioDoToken("Bearer token-$uid")
            servidor.estado.paginaViagens(dono, 0, 100, "2027-01-02").toString().contains("local-001")
        }
    }

    @Test
    fun botaoDaAgendaSincronizaETrazAViagemAlteradaNoServidor() {
        regra.entrar()
        regra.esperarTexto("Atalhos operacionais")
        regra.responderVinculo("Vincular", 60_000)
        regra.esperarTexto("Agenda associada.", 60_000)
        // The change is made on the server after linking, so the next sync has a newer version to
        // bring down.
        servidor.estado.alterarViagemNoServidor("srv-aurora-001") { it.copy(destino = "Canela") }
        regra.onNodeWithText("Agenda").performClick()
        // Scrolled into view first, because the button may sit below the visible area of the
        // agenda.
        regra.onNodeWithText("Sincronizar agenda").performScrollTo().performClick()
        regra.esperarTexto("nova(s) do servidor", 60_000)
        val conta = VinculoAgendaLocal.contaLocalDo(FirebaseAuth.getInstance().currentUser!!.uid)
        // single fails the test unless exactly one local trip has that id.
        val viagem = runBlocking { AppDatabase.obter(regra.activity).viagemDao().listarViagensPorEmpresa(conta) }.single { it.id == "srv-aurora-001" }
        assertEquals("Canela", viagem.destino)
    }

    @Test
    fun agendaDoServidorAbreNoInicioPaginaEFecha() {
        regra.entrar()
        regra.esperarTexto("Atalhos operacionais")
        // Declining the link still allows opening the server agenda from the home screen.
        regra.responderVinculo("Agora não")
        regra.onNodeWithText("Agenda do servidor", substring = true).performClick()
        regra.esperarTexto("Carregar próximos 10")
        // The next page must be loaded before this trip appears, which exercises paging.
        regra.onNodeWithText("Carregar próximos 10").performScrollTo().performClick()
        regra.esperarTexto("Congresso Regional de Professores")
        // Voltar returns to the home screen, shown by its shortcuts text.
        regra.onNodeWithText("Voltar").performScrollTo().performClick()
        regra.esperarTexto("Atalhos operacionais")
    }
}
