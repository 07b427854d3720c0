/*
 * Exercises trip actions through the agenda card menu and the details screen: cancel, delete from
 * the device, confirm on the server and mark as done. After signing in, entrar writes draft trips
 * straight into Room under the signed-in account and opens the Agenda. abrirMenu and abrirDetalhes
 * find a trip through the search field, and situacao reads its state back from the database. When
 * the server is stopped, confirmations go to a persistent queue. The test then restarts the
 * server, signals network availability and sends the queue, checking that the server confirms only
 * once.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.drasavo.gestao.AmbienteServidorTeste
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.SincronizacaoAgendaManager
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import com.drasavo.gestao.responderVinculo
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 8 pelo app: cancelar, excluir, confirmar e marcar como realizada, pelo cartão da agenda e pelos detalhes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AcoesViagemTest {
    @get:Rule(order = 0)
    val ambiente = AmbienteServidorTeste()
    private val servidor get() = ambiente.servidor

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    /**
     * The date is three days ahead in ISO form. It is shared by the seeded trips and the server
     * queries, and it keeps the trips in the future.
     */
    private val data = LocalDate.now().plusDays(3).toString()
    private lateinit var conta: String
    /**
     * Resolved through the current activity on each use.
     */
    private val dao get() = AppDatabase.obter(regra.activity).viagemDao()

    /** Entra, vincula (ou não) a agenda, grava as viagens [clientes] como rascunho e abre a Agenda. */
    private fun entrar(email: String, senha: String, vincular: Boolean, vararg clientes: String) {
        regra.entrar(email, senha)
        regra.responderVinculo(if (vincular) "Vincular" else "Agora não", 60_000)
        // `conta` can only be set after sign-in, from the Firebase user's uid. situacao and the
        // queue checks depend on it.
        conta = VinculoAgendaLocal.contaLocalDo(FirebaseAuth.getInstance().currentUser!!.uid)
        // O vínculo gravado (a mensagem de sucesso pode ser trocada logo por outra) e o diálogo fechado.
        regra.waitUntil(60_000) {
            // `aguardaRevisao` must equal the chosen link answer, and the link dialog must be
            // gone, before seeding. Otherwise the dialog could cover the Agenda.
            VinculoAgendaLocal.aguardaRevisao(regra.activity, conta) == vincular &&
                regra.onAllNodesWithText("Vincular agenda à empresa").fetchSemanticsNodes().isEmpty()
        }
        runBlocking {
            // The id is "av-" plus the client's first word in lowercase: "Coral Sul" → "av-coral",
            // "Grupo Norte" → "av-grupo". Clients in one test need distinct first words. Every
            // trip is a draft worth 150000 centavos.
            dao.salvarViagensNoEscopo(conta, clientes.map {
                ViagemEntity("av-" + it.substringBefore(" ").lowercase(), conta, it, "Canoas", "Gramado", data, "07:00", null, null, "onibus", "propria", 150000, "rascunho")
            })
        }
        regra.onNodeWithText("Agenda").performClick()
    }

    private fun abrirMenu(cliente: String) {
        // The search field is assumed to be the only settable-text node. Filtering by the client
        // has to leave a single "Opções da viagem" button, or the single-node lookup fails.
        regra.onNode(hasSetTextAction()).performTextReplacement(cliente)
        regra.esperarTexto(cliente, 60_000)
        regra.onNodeWithContentDescription("Opções da viagem").performClick()
    }

    private fun abrirDetalhes(cliente: String) {
        regra.onNode(hasSetTextAction()).performTextReplacement(cliente)
        regra.esperarTexto(cliente, 60_000)
        // The node must carry both the "Abrir detalhes" description and the client's text, which
        // picks that client's card among the others.
        regra.onNode(hasContentDescription("Abrir detalhes") and hasText(cliente, substring = true)).performScrollTo().performClick()
        regra.esperarTexto("Detalhes da viagem", 60_000)
    }

    /**
     * Reads the stored state of the first trip with that client name. It throws if the trip was
     * deleted.
     */
    private fun situacao(cliente: String) = runBlocking { dao.listarViagensPorEmpresa(conta) }.first { it.clienteNome == cliente }.situacao

    @Test
    fun cancelaEExcluiPeloMenuDoCartao() {
        entrar("dono@aurora.example", "aurora123", true, "Escola Ipê", "Clube Remo", "Festa Lua", "Baile Sol")
        abrirMenu("Escola Ipê")
        regra.onNodeWithText("Cancelar viagem").performClick()
        // "Cancelar" here confirms the cancel dialog. Success is checked in the database, not on
        // screen.
        regra.onNodeWithText("Cancelar").performClick()
        regra.waitUntil(10_000) { situacao("Escola Ipê") == "cancelada" }

        abrirMenu("Clube Remo")
        regra.onNodeWithText("Excluir deste aparelho").performClick()
        regra.onNodeWithText("Confirmar exclusão").performClick()
        regra.esperarTexto("Viagem excluída deste aparelho.", 60_000)

        // Pelos detalhes: "Mais opções" (Menu) cancela uma e exclui outra, cada uma pelo seu diálogo.
        abrirDetalhes("Festa Lua")
        regra.onNodeWithContentDescription("Menu").performClick()
        regra.onNodeWithText("Cancelar viagem").performClick()
        regra.onNodeWithText("Cancelar esta viagem?").assertExists()
        regra.onNodeWithText("Cancelar").performClick()
        regra.waitUntil(10_000) { situacao("Festa Lua") == "cancelada" }
        regra.onNodeWithContentDescription("Voltar").performClick()
        abrirDetalhes("Baile Sol")
        regra.onNodeWithContentDescription("Menu").performClick()
        regra.onNodeWithText("Excluir deste aparelho").performClick()
        regra.onNodeWithText("Confirmar exclusão").performClick()
        regra.waitUntil(10_000) { regra.onAllNodesWithText("Detalhes da viagem").fetchSemanticsNodes().isEmpty() }

        regra.onNodeWithContentDescription("Limpar busca").performClick()
        // Clearing the search brings back the full list. The scrollable container is then scrolled
        // to the section header, whose count must reach 4: two cancelled and two deleted.
        regra.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Viagens excluídas e canceladas (4)", substring = true))
        regra.onNodeWithText("Viagens excluídas e canceladas (4)", substring = true).performClick()
        listOf("Escola Ipê", "Clube Remo", "Festa Lua", "Baile Sol").forEach { regra.onNodeWithText("$it • Canoas → Gramado").assertExists() }
    }

    @Test
    fun confirmaNoServidorSemServidorFicaNaFilaESincronizaUmaVez() {
        entrar("dono@aurora.example", "aurora123", true, "Coral Sul", "Grupo Norte")
        abrirMenu("Coral Sul")
        regra.onNodeWithText("Confirmar viagem no servidor").performClick()
        regra.onNodeWithText("Confirmar viagem").performClick()
        regra.waitUntil(60_000) { situacao("Coral Sul") == "confirmada" }
        val dono = servidor.estado.usuarioDoToken("Bearer token-uid-dono-aurora")
        val noServidor = servidor.estado.paginaViagens(dono, 0, 100, data).toString()
        // The first page of up to 100 trips for the date must contain the seeded id and the
        // confirmed state.
        assert("av-coral" in noServidor && "confirmada" in noServidor) { noServidor }

        // Confirmada, a viagem pode ser marcada como realizada nos detalhes.
        abrirDetalhes("Coral Sul")
        regra.onNodeWithText("Marcar como realizada").performScrollTo().performClick()
        regra.onNodeWithText("Confirmar").performClick()
        regra.waitUntil(10_000) { situacao("Coral Sul") == "realizada" }
        regra.esperarTexto("Viagem marcada como realizada.", 60_000)
        regra.onNodeWithText("Marcar como realizada").assertDoesNotExist()
        regra.onNodeWithContentDescription("Voltar").performClick()

        // With the server stopped, the confirmation cannot be sent. It must land in the persistent
        // queue while the trip stays a draft.
        servidor.parar()
        abrirMenu("Grupo Norte")
        regra.onNodeWithText("Confirmar viagem no servidor").performClick()
        regra.onNodeWithText("Confirmar viagem").performClick()
        regra.waitUntil(60_000) { SincronizacaoAgendaManager.obterFilaConfirmacaoPersistente(regra.activity, conta).isNotEmpty() }
        // Confirmar de novo, pelo botão dos detalhes, não duplica a confirmação na fila.
        abrirDetalhes("Grupo Norte")
        // The details button reads "Confirmar Viagem" with a capital V. The dialog's button reads
        // "Confirmar viagem".
        regra.onNodeWithText("Confirmar Viagem").performScrollTo().performClick()
        regra.onNodeWithText("Confirmar viagem").performClick()
        regra.waitUntil(60_000) { regra.onAllNodesWithText("Confirmar viagem no servidor?").fetchSemanticsNodes().isEmpty() }
        // A second confirmation of the same trip leaves exactly one queued item, "av-grupo".
        assertEquals(listOf("av-grupo"), SincronizacaoAgendaManager.obterFilaConfirmacaoPersistente(regra.activity, conta).map { it.viagemId })
        assertEquals("rascunho", situacao("Grupo Norte"))
        regra.onNodeWithContentDescription("Voltar").performClick()

        // Com o servidor de volta, a rede avisa o hub, que pede para enviar a fila; o servidor confirma uma vez.
        servidor.iniciar()
        val rede = regra.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calling onAvailable on every registered network callback with the active network, on the
        // UI thread, signals that connectivity has returned. That leads the app to offer "Enviar
        // operações pendentes".
        regra.runOnUiThread { shadowOf(rede).networkCallbacks.forEach { it.onAvailable(rede.activeNetwork!!) } }
        regra.esperarTexto("Enviar operações pendentes", 60_000)
        regra.onNodeWithText("Enviar").performClick()
        regra.waitUntil(60_000) { SincronizacaoAgendaManager.obterFilaConfirmacaoPersistente(regra.activity, conta).isEmpty() }
        assertEquals("confirmada", situacao("Grupo Norte"))
        // The trips JSON is split on "},{" to isolate the Grupo Norte record. Exactly one record
        // must exist, confirmed, with versao 1, meaning it was applied once.
        val grupo = servidor.estado.paginaViagens(dono, 0, 100, data)["viagens"].toString().split("},{").filter { "Grupo Norte" in it }
        assertEquals(1, grupo.size)
        assert("\"situacao\":\"confirmada\"" in grupo[0] && "\"versao\":1" in grupo[0]) { grupo }
    }

    @Test
    fun perfilConsultaNaoVeExclusao() {
        // The read-only profile signs in without linking and gets one draft trip.
        entrar("consulta@aurora.example", "consulta123", false, "Turma Leve")
        // Nos detalhes, o perfil de consulta não vê confirmar nem excluir.
        abrirDetalhes("Turma Leve")
        regra.onNodeWithText("Confirmar Viagem").assertDoesNotExist()
        regra.onNodeWithContentDescription("Menu").performClick()
        regra.onNodeWithText("Cancelar viagem").assertExists()
        // This profile may still cancel but sees neither confirm nor delete, both in the details
        // menu and in the card menu.
        regra.onNodeWithText("Excluir deste aparelho").assertDoesNotExist()
        regra.onNodeWithContentDescription("Voltar").performClick()
        abrirMenu("Turma Leve")
        regra.onNodeWithText("Cancelar viagem").assertExists()
        regra.onNodeWithText("Excluir deste aparelho").assertDoesNotExist()
    }
}
