/*
 * Drives the app end to end to check vehicle-availability conflicts, with the test server rule
 * wrapped around the Compose activity rule. The test signs in, links the agenda, turns
 * availability control on with a one-bus fleet, creates three trips and confirms two of them on
 * the server. It then checks the overlap warning on the agenda cards, in the alerts panel and in
 * the edit form. Finally it switches the control off and confirms the warnings disappear. Every
 * helper starts by clicking a navigation label, so the helpers can be called in any order.
 * Completion is detected by polling Room, not the screen.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.drasavo.gestao.AmbienteServidorTeste
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import com.drasavo.gestao.responderVinculo
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 19 pelo app: frota de um ônibus, duas viagens no mesmo horário, sinais e o controle de disponibilidade. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DisponibilidadeAgendaTest {
    /**
     * Order 0 makes this the outer rule: the test server is up before the activity launches and is
     * torn down only after it finishes.
     */
    @get:Rule(order = 0)
    val ambiente = AmbienteServidorTeste()
    private val servidor get() = ambiente.servidor

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    /**
     * Computed once per test instance, so every trip gets the same departure and return day. That
     * shared day is what makes Alfa (08:00–14:00) and Beta (12:00–18:00) overlap between 12:00 and
     * 14:00.
     */
    private val dia = LocalDate.now().plusDays(5)
    /**
     * Exact text of the overlap warning. It is counted on cards, in the alerts panel and in the
     * form, and must stay identical to what the app shows.
     */
    private val sobreposicao = "Horários sobrepostos com outra viagem do mesmo veículo. Confira a agenda."

    /**
     * Returns 0 instead of failing when nothing matches, so it can be used inside waitUntil and in
     * equality assertions.
     */
    private fun quantos(texto: String) = regra.onAllNodesWithText(texto).fetchSemanticsNodes().size

    /**
     * Reads Room directly for the signed-in user's local account. The `!!` throws if no Firebase
     * user is signed in, so call it only after entrar. It gives null until the trip is saved, and
     * the first row listed if two trips share a client name.
     */
    private fun viagem(cliente: String) = runBlocking {
        AppDatabase.obter(regra.activity).viagemDao()
            .listarViagensPorEmpresa(VinculoAgendaLocal.contaLocalDo(FirebaseAuth.getInstance().currentUser!!.uid))
    }.firstOrNull { it.clienteNome == cliente }

    /**
     * Uses replacement rather than input so that refilling a field that already has a value, as in
     * the edit form, overwrites it instead of appending.
     */
    private fun preencher(rotulo: String, texto: String) = regra.onNodeWithText(rotulo).performScrollTo().performTextReplacement(texto)

    /**
     * Flips the single toggleable on the company screen rather than setting it. The first call
     * turns the control on and the second turns it off again. onNode fails if that screen ever
     * shows more than one toggleable.
     */
    private fun alternarControleDisponibilidade() {
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Minha empresa e veículos").performClick()
        regra.onNode(isToggleable()).performScrollTo().performClick()
        regra.onNodeWithText("Salvar Dados da Empresa").performScrollTo().performClick()
        regra.esperarTexto("Dados de Minha Empresa salvos com sucesso.", 60_000)
    }

    /**
     * A null hora leaves the departure hour blank, which is what later makes Gama show "Hora de
     * saída a conferir". The return date is filled in only together with horaRetorno, on the same
     * day. The wait ends once the row is in Room and the form has closed.
     */
    private fun novaViagem(cliente: String, hora: String?, horaRetorno: String?) {
        regra.onNodeWithText("Início").performClick()
        regra.onNodeWithText("Cadastro manual de viagem", substring = true).performScrollTo().performClick()
        preencher("Cliente", cliente)
        preencher("Origem", "Canoas")
        preencher("Destino", "Gramado")
        preencher("Data de saída", dia.format(DateTimeFormatter.ofPattern("ddMMyyyy")))
        hora?.let { preencher("Hora de saída", it) }
        horaRetorno?.let { preencher("Data de retorno", dia.format(DateTimeFormatter.ofPattern("ddMMyyyy"))); preencher("Hora de retorno", it) }
        regra.onNodeWithText("Ônibus").performScrollTo().performClick()
        regra.onNodeWithText("Salvar viagem").performScrollTo().performClick()
        regra.waitUntil(10_000) { viagem(cliente) != null && quantos("Salvar viagem") == 0 }
    }

    /** Abre a Agenda filtrada por [busca]; com [cliente], abre o menu do seu cartão. */
    private fun agenda(busca: String, cliente: String? = null) {
        regra.onNodeWithText("Agenda").performClick()
        // Assumes the Agenda screen has exactly one text-editable node, the search field.
        regra.onNode(hasSetTextAction()).performTextReplacement(busca)
        if (cliente == null) return
        // Waiting for exactly one menu means the search has narrowed the list to one card.
        // Otherwise the single-node lookup on the next line would fail or hit the wrong trip.
        regra.waitUntil(10_000) { regra.onAllNodes(hasContentDescription("Opções da viagem")).fetchSemanticsNodes().size == 1 }
        regra.onNodeWithContentDescription("Opções da viagem").performClick()
    }

    /**
     * Goes through the card menu and the confirmation dialog. It then polls Room for up to 60 s
     * until the server round trip marks the trip "confirmada".
     */
    private fun confirmarNoServidor(cliente: String) {
        agenda(cliente, cliente)
        regra.onNodeWithText("Confirmar viagem no servidor").performClick()
        regra.onNodeWithText("Confirmar viagem").performClick()
        regra.waitUntil(60_000) { viagem(cliente)?.situacao == "confirmada" }
    }

    /**
     * Setting the vehicle quantity to 2 with a fleet of one bus triggers the fleet warning in
     * addition to the schedule overlap.
     */
    private fun editarHoraDaBeta(hora: String) {
        agenda("Colégio Beta", "Colégio Beta")
        regra.onNodeWithText("Editar").performClick()
        preencher("Hora de saída", hora)
        preencher("Quantidade de veículos", "2")
        regra.onNodeWithText("Salvar alterações").performScrollTo().performClick()
    }

    @Test
    fun conflitoNoMesmoOnibusSinalizaEAvisaEDesligaComOControle() {
        regra.entrar()
        regra.responderVinculo("Vincular", 60_000)
        regra.esperarTexto("Agenda associada.", 60_000)

        // Controle ligado e uma frota de um ônibus.
        alternarControleDisponibilidade()
        // With the control on, the vehicle fields sit on the same company screen. A single vehicle
        // makes any two simultaneous confirmed trips a conflict.
        preencher("Nome do veículo", "Ônibus 01")
        preencher("Capacidade", "46")
        regra.onNodeWithText("Salvar veículo").performScrollTo().performClick()

        // Rascunhos não reservam o ônibus; confirmadas no servidor, as duas passam a ocupá-lo.
        novaViagem("Colégio Alfa", "0800", "1400")
        novaViagem("Colégio Beta", "1200", "1800")
        novaViagem("Colégio Gama", null, null)
        confirmarNoServidor("Colégio Alfa")
        confirmarNoServidor("Colégio Beta")

        // Cada cartão, filtrado pelo nome (a lista só compõe o que está à vista), traz o seu sinal.
        listOf("Colégio Alfa", "Colégio Beta").forEach { agenda(it); regra.waitUntil(15_000) { quantos(sobreposicao) == 1 } }
        // Gama has no departure hour, so its card shows the pending-hour hint instead of the
        // overlap warning.
        agenda("Colégio Gama")
        regra.esperarTexto("Hora de saída a conferir")
        regra.onNodeWithText("Início").performClick()
        // The alerts panel lists the overlap once per conflicting trip, Alfa and Beta, hence the
        // count of 2.
        regra.onNodeWithContentDescription("Avisos:", substring = true).performClick()
        assertEquals(2, quantos(sobreposicao))

        // Ao gravar a Beta com o ônibus ocupado e dois veículos para uma frota de um, o formulário avisa.
        editarHoraDaBeta("1300")
        regra.onNodeWithText("Confirmar gravação").assertExists()
        regra.onNodeWithText(sobreposicao).assertExists()
        regra.onNodeWithText("A frota própria tem 1 veículo ativo", substring = true).assertExists()
        // The conflict line names the other trip with its date in dd/MM/yyyy and its start time.
        regra.onNodeWithText("Colégio Alfa: ${dia.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))} 08:00").assertExists()
        regra.onNodeWithText("Revisar").performClick()
        regra.onNodeWithText("Cancelar").performScrollTo().performClick()
        regra.onNodeWithText("Descartar").performClick()
        // Revisar, Cancelar and Descartar abandon the edit. Room must still hold the original
        // 12:00, which proves the warning blocked the write.
        assertEquals("12:00", viagem("Colégio Beta")?.horaSaida)

        // Controle desligado: grava sem aviso e os cartões perdem o sinal.
        alternarControleDisponibilidade()
        editarHoraDaBeta("1300")
        // Without the control, the same edit saves directly. The wait ends once Room shows 13:00
        // and the form has closed, and the next line checks that no confirmation dialog ever
        // appeared.
        regra.waitUntil(10_000) { viagem("Colégio Beta")?.horaSaida == "13:00" && quantos("Salvar alterações") == 0 }
        assertEquals(0, quantos("Confirmar gravação"))
        agenda("Colégio Beta", "Colégio Beta")
        assertEquals(0, quantos(sobreposicao))
    }
}
