/*
 * Exercises the manual trip form through MainActivity in seven scenarios: creating a trip from the
 * home screen, rejecting an empty client, discarding on leave and restoring typed fields after the
 * activity is recreated. The other three are picking a catalogue school and saving it as an own
 * place, editing and duplicating from agenda cards, and completing a save that was persisted
 * before the app restarted. The helpers share the Compose rule and one local account derived from
 * a fixed uid. Every assertion about stored data queries Room through the DAO with runBlocking
 * instead of relying on screen text. Tests that create trips wait on the database row first and on
 * the UI afterwards.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.drasavo.gestao.MainActivity
import androidx.room.withTransaction
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.local.persistirViagem
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** O formulário manual de viagem pelo app: entrar, abrir pelo Início, gravar e sair. */
@RunWith(RobolectricTestRunner::class)
class FormularioViagemTest {
    // O banco do app é um singleton do processo: fechado ao fim de cada teste, o seguinte não recupera o que este deixou.
    @get:Rule(order = 0) val banco = object : ExternalResource() { override fun after() = fecharBancoDoApp() }
    /**
     * Inner rule: the activity is finished before the outer rule closes the database.
     */
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()

    /**
     * Departure date for created trips. Room stores it in ISO form, which is why it is compared
     * with `hoje.toString()`.
     */
    private val hoje = LocalDate.now()
    /**
     * Every DAO query here filters by this account. Trips created through the UI are found only if
     * it matches the account that regra.entrar() signs into.
     */
    private val conta = VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")

    /**
     * The presence of an "E-mail" field is taken as the sign that no one is signed in. When it is
     * absent, sign-in is skipped.
     */
    private fun entrar() {
        // A conta do stand-in continua conectada de um teste para o outro.
        if (regra.onAllNodesWithText("E-mail").fetchSemanticsNodes().isNotEmpty()) regra.entrar()
    }

    /**
     * Waits up to 60 s for the home screen entry, since sign-in may still be finishing.
     */
    private fun entrarEAbrirFormulario() {
        entrar()
        regra.esperarTexto("Cadastro manual de viagem", 60_000)
        regra.onNodeWithText("Cadastro manual de viagem", substring = true).performScrollTo().performClick()
    }

    /**
     * performTextInput appends to the current text, so this helper is meant only for empty fields.
     * Edits below use performTextReplacement instead.
     */
    private fun preencher(rotulo: String, texto: String) = regra.onNodeWithText(rotulo).performScrollTo().performTextInput(texto)

    /**
     * Waits for exactly one node, so the single-node lookup that follows neither fails nor picks
     * the wrong card.
     */
    private fun esperarCartao(descricao: String) = regra.waitUntil(10_000) {
        regra.onAllNodes(hasContentDescription(descricao)).fetchSemanticsNodes().size == 1
    }

    /**
     * Empty list until the save reaches Room. A list longer than one means duplicates.
     */
    private fun viagens(cliente: String) = runBlocking {
        AppDatabase.obter(regra.activity).viagemDao().listarViagensPorEmpresa(conta).filter { it.clienteNome == cliente }
    }

    /**
     * Creates a trip with one intermediate stop, which the first test later reads back as an
     * outbound point. The wait covers only the database row, not the screen.
     */
    private fun criarViagem(cliente: String) {
        entrarEAbrirFormulario()
        preencher("Cliente", cliente)
        preencher("Origem", "Esteio")
        // The stop typed here is added to the route by the Incluir button on the next line.
        preencher("Nova parada", "Sapucaia do Sul")
        regra.onNodeWithText("Incluir").performClick()
        preencher("Destino", "Gramado")
        preencher("Data de saída", hoje.format(DateTimeFormatter.ofPattern("ddMMyyyy")))
        // Typed as four digits. The stored value is "07:30", as the first test asserts.
        preencher("Hora de saída", "0730")
        regra.onNodeWithText("Salvar viagem").performScrollTo().performClick()
        regra.waitUntil(10_000) { viagens(cliente).isNotEmpty() }
    }

    @Test
    fun criaViagemEVeNoInicio() {
        criarViagem("Escola Aurora Tur")
        // single() fails if the save ran twice, so it also guards against duplicate rows.
        val v = viagens("Escola Aurora Tur").single()
        assertEquals("07:30", v.horaSaida)
        assertEquals(hoje.toString(), v.dataSaida)
        // Gravada, a agenda se abre; só então se volta ao Início.
        regra.waitUntil(10_000) { regra.onAllNodesWithText("Viagem salva na agenda.").fetchSemanticsNodes().isNotEmpty() }
        // Waiting for the save message first ensures the app has left the form before navigating
        // home.
        regra.onNodeWithText("Início").performClick()
        // A lista vem do Room por um Flow, fora do controle de ociosidade do Compose.
        regra.waitUntil(10_000) {
            Thread.sleep(50)
            regra.waitForIdle()
            regra.onAllNodesWithText("Escola Aurora Tur", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // The stop added in criarViagem must be stored as the only point of the "ida" direction.
        val paradas = runBlocking { AppDatabase.obter(regra.activity).viagemDao().listarPontosPorSentido(conta, v.id, "ida") }
        assertEquals(listOf("Sapucaia do Sul"), paradas.map { it.nomeLocal })
    }

    @Test
    fun clienteVazioERecusado() {
        entrarEAbrirFormulario()
        // Saving an untouched form must stop at the client-name check.
        regra.onNodeWithText("Salvar viagem").performScrollTo().performClick()
        regra.waitUntil(10_000) { regra.onAllNodesWithText("Informe o nome do cliente.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun sairComDadosPedeConfirmacaoEDescarta() {
        entrarEAbrirFormulario()
        preencher("Cliente", "Grupo de Idosos")
        // Leaving the form while it holds typed data must raise the exit dialog instead of
        // navigating.
        regra.onNodeWithText("Agenda").performClick()
        regra.onNodeWithText("Sair do formulário?").assertExists()
        regra.onNodeWithText("Descartar").performClick()
        // The form is gone once its save button disappears, and the next line confirms that
        // nothing was written to Room.
        regra.waitUntil(15_000) { regra.onAllNodesWithText("Salvar viagem").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<Any>(), viagens("Grupo de Idosos"))
    }

    @Test
    fun camposDigitadosVoltamAoReabrirOApp() {
        // After a restart the app may show either the sign-in form or the home screen, so this
        // waits for whichever appears before opening the form.
        val abrir = {
            regra.waitUntil(15_000) { listOf("E-mail", "Início").any { regra.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
            entrarEAbrirFormulario()
        }
        abrir()
        preencher("Cliente", "Coral Vozes")
        preencher("Origem", "Esteio")
        // Recreating the activity discards its in-memory state. The checks below expect the typed
        // client and origin to reappear when the form is reopened.
        regra.activityRule.scenario.recreate()
        abrir()
        regra.esperarTexto("Coral Vozes")
        regra.onNodeWithText("Esteio").performScrollTo().assertExists()
    }

    @Test
    fun escolheEscolaDoCatalogoECadastraLocalProprio() {
        entrarEAbrirFormulario()
        regra.onNodeWithText("Buscar escola").performClick()
        // A lowercase fragment must find the catalogue entry.
        regra.onNodeWithText("Buscar escola ou local").performTextInput("miguel")
        regra.onNodeWithText("Colégio São Miguel · Escola").performClick()
        regra.onNodeWithText("Rua Independência, 55 — Centro — São Leopoldo").assertExists()
        // Saves the selected school as an own place with a different street number. The school
        // must still come up in search, and EscolaRepository must hold exactly one custom entry
        // carrying the new number.
        regra.onNodeWithText("Local próprio").performClick()
        regra.onNodeWithText("Número").performTextReplacement("550")
        regra.onNodeWithText("Salvar local").performClick()
        regra.onNodeWithText("Buscar escola").performClick()
        regra.onNodeWithText("Colégio São Miguel · Escola").assertExists()
        assertEquals("550", com.drasavo.gestao.data.local.EscolaRepository.listarPersonalizadas(regra.activity, conta).single().numero)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun editaHorarioPeloCartaoEDuplicaPelosDetalhes() {
        criarViagem("Excursão Serra")
        val original = viagens("Excursão Serra").single()
        regra.waitUntil(10_000) { regra.onAllNodesWithText("Viagem salva na agenda.").fetchSemanticsNodes().isNotEmpty() }
        // After the save the app is on the Agenda. Searching narrows it to the single card of this
        // trip.
        regra.onNodeWithText("Buscar cliente, origem ou destino").performTextInput("Excursão Serra")
        esperarCartao("Opções da viagem")
        regra.onNodeWithContentDescription("Opções da viagem").performClick()
        regra.onNodeWithText("Editar").performClick()
        regra.onNodeWithText("Editar viagem").assertExists()
        // The field already holds 07:30, so replacement is used here rather than preencher.
        regra.onNodeWithText("Hora de saída").performScrollTo().performTextReplacement("0915")
        regra.onNodeWithText("Salvar alterações").performScrollTo().performClick()
        regra.waitUntil(10_000) { viagens("Excursão Serra").single().horaSaida == "09:15" }
        // Editing must update the same row rather than create a new one.
        assertEquals(original.id, viagens("Excursão Serra").single().id)
        // The edit screen must close before the search field is used again.
        regra.waitUntil(10_000) { regra.onAllNodesWithText("Editar viagem").fetchSemanticsNodes().isEmpty() }

        regra.onNodeWithText("Buscar cliente, origem ou destino").performTextInput("Excursão Serra")
        esperarCartao("Abrir detalhes")
        regra.onNodeWithContentDescription("Abrir detalhes").performClick()
        // Duplicating from the details screen must create a second row with a new id. It keeps the
        // edited 09:15 and has the status "rascunho".
        regra.onNodeWithText("Duplicar/editar este rascunho").performScrollTo().performClick()
        regra.esperarTexto("Duplicar como nova viagem", 10_000)
        regra.onNodeWithText("Duplicar como nova viagem").performScrollTo().performClick()
        regra.waitUntil(10_000) { viagens("Excursão Serra").size == 2 }
        val copia = viagens("Excursão Serra").single { it.id != original.id }
        assertEquals(listOf("09:15", "rascunho"), listOf(copia.horaSaida, copia.situacao))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun gravacaoInterrompidaSeCompletaAoReabrirOApp() {
        // A viagem e a intenção chegaram ao banco, mas o app parou antes de gravar a ficha.
        val v = ViagemEntity("interrompida-1", conta, "Coral Interrompido", "Esteio", "Gramado", hoje.toString(), "06:00", null, null, "van", "propria", null, "rascunho")
        // Seeds the database directly, before any UI step, with a positional ViagemEntity for the
        // test account.
        val db = AppDatabase.obter(regra.activity)
        runBlocking {
            // persistirViagem runs inside one Room transaction and receives a supplementary record
            // carrying a client contact. The test then expects listarCadastrosPendentes to drain
            // and that contact to be readable after the restart.
            db.withTransaction { persistirViagem(db, conta, null, v, emptyList(), null, FichaComplementarViagem(v.id, contatoCliente = "Lia"), null, emptyList(), emptyList()) }
        }
        // Recreating the activity runs the app's startup path against the seeded data.
        regra.activityRule.scenario.recreate()
        regra.waitUntil(10_000) { listOf("E-mail", "Início").any { regra.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        entrar()
        // The recovery runs outside Compose idling. This loop sleeps, idles and queries Room for
        // up to 30 s until no pending registration is left.
        regra.waitUntil(30_000) {
            Thread.sleep(50)
            regra.waitForIdle()
            runBlocking { db.viagemDao().listarCadastrosPendentes(conta) }.isEmpty()
        }
        // Recuperada, a viagem está na agenda.
        regra.onNodeWithText("Agenda").performClick()
        regra.onNodeWithText("Buscar cliente, origem ou destino").performTextInput("Coral")
        regra.waitUntil(10_000) { regra.onAllNodesWithText("Coral Interrompido", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The contact passed in the supplementary record must be readable through
        // ConfiguracaoEmpresaRepository after recovery.
        assertEquals("Lia", ConfiguracaoEmpresaRepository.obterFichaComplementar(regra.activity, conta, v.id)?.contatoCliente)
    }
}
