/*
 * Drives MainActivity through the agenda tab, its search and date chips, the trip history, the
 * notifications panel and the restore of a cancelled trip. All of this runs over trips written
 * straight into the local database. The sign-out rule runs before the activity rule. The @Before
 * then seeds four trips for one account and signs in, and every assertion depends on exactly that
 * seed. The @After removes the seed again.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Fixes the screen at 411 by 891 dp, so the nodes that need scrolling are the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AgendaRascunhosAgendaTest {
    /**
     * Order 0 makes the sign-out happen before the activity rule launches MainActivity, so the app
     * opens without a session.
     */
    @get:Rule(order = 0)
    val semSessao = object : ExternalResource() {
        override fun before() = FirebaseAuth.getInstance().signOut()
    }

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    /**
     * The seed, the cleanup and every query here use this account id, so they all touch the same
     * scope.
     */
    private val conta = VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")
    private val dao get() = AppDatabase.obter(ApplicationProvider.getApplicationContext<Context>()).viagemDao()

    /**
     * Dates are relative to today so the data never goes stale: dias 2 gives today plus two days
     * in ISO form, and dias -20 gives a date twenty days back.
     */
    private fun viagem(id: String, cliente: String, dias: Long, veiculo: String, situacao: String) = ViagemEntity(
        id, conta, cliente, "Centro", "Praia", LocalDate.now().plusDays(dias).toString(), "08:00",
        null, null, veiculo, "ida", null, situacao
    )

    /** Três viagens em duas datas (uma realizada há 20 dias) e uma cancelada; entra como dono. */
    @Before
    fun entrarComViagens() {
        runBlocking {
            dao.salvarViagens(listOf(
                viagem("v1", "Escola Sol", 2, "van", "agendada"),
                viagem("v2", "Clube Mar", 2, "", "agendada"),
                viagem("v3", "Igreja Luz", -20, "van", "realizada"),
                viagem("v4", "Hotel Serra", 5, "van", "cancelada"),
            ))
        }
        regra.entrar()
        // The operational shortcuts heading marks that sign-in finished and the home screen is up.
        regra.onNodeWithText("Atalhos operacionais").assertExists()
    }

    /** O banco é do processo: devolve-o como estava para os testes seguintes. */
    @After
    fun limpar() = runBlocking {
        // Any registration a test left pending is concluded, so later tests start with none.
        dao.listarCadastrosPendentes(conta).forEach { dao.concluirCadastro(conta, it.id) }
        dao.excluirViagensPorIds(conta, listOf("v1", "v2", "v3", "v4"))
        // Gives the function a Unit result; otherwise runBlocking would return the last call's
        // value, and JUnit expects void methods.
        Unit
    }

    @Test
    fun agendaBuscaFiltraEAbreOHistorico() {
        regra.onNodeWithText("Agenda").performClick()
        regra.onNodeWithText("Agenda da empresa").assertExists()
        regra.onNodeWithText("Escola Sol", substring = true).assertExists()
        // The realizada trip, dated twenty days back, is left out of the agenda.
        regra.onNodeWithText("Igreja Luz", substring = true).assertDoesNotExist()

        // The search box is the only text field; lowercase "mar" still finds "Clube Mar", so the
        // filter ignores case.
        regra.onNode(hasSetTextAction()).performTextInput("mar")
        regra.onNodeWithText("Clube Mar", substring = true).assertExists()
        regra.onNodeWithText("Escola Sol", substring = true).assertDoesNotExist()
        // Clears the query so the date chips below act on the full list.
        regra.onNodeWithContentDescription("Limpar busca").performClick()

        regra.onNodeWithText("Hoje").performClick()
        // No seeded trip is dated today (they sit at +2, +5 and -20 days), so the "Hoje" chip
        // yields the empty message.
        regra.onNodeWithText("Nenhuma viagem encontrada para os filtros escolhidos.").assertExists()
        regra.onNodeWithText("Todas").performClick()

        regra.onNodeWithText("Histórico").performClick()
        regra.onNodeWithText("Histórico de viagens").assertExists()
        // History is the reverse of the agenda: the past trip shows and the upcoming ones do not.
        regra.onNodeWithText("Igreja Luz", substring = true).assertExists()
        regra.onNodeWithText("Escola Sol", substring = true).assertDoesNotExist()
    }

    @Test
    fun historicoPeloMaisAbreSemABuscaDaAgenda() {
        regra.onNodeWithText("Agenda").performClick()
        // "Coral" matches no seeded client, so if the history inherited this query it would show
        // its empty message.
        regra.onNode(hasSetTextAction()).performTextInput("Coral")
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Dados e sincronização").performScrollTo().performClick()
        regra.onNodeWithText("Histórico de viagens").performScrollTo().performClick()
        regra.esperarTexto("Igreja Luz")
        regra.onNodeWithText("Nenhuma viagem no histórico.").assertDoesNotExist()
    }

    @Test
    fun avisosAbremAViagemPendente() {
        regra.onNodeWithContentDescription("Avisos:", substring = true).performClick()
        regra.onNodeWithText("Notificações").assertExists()
        // v2 is the seeded trip with a blank vehicle, and it is the entry expected among the
        // notices.
        regra.esperarTexto("Clube Mar")
        regra.onNodeWithText("Clube Mar", substring = true).performScrollTo().performClick()
        regra.onNodeWithText("Notificações").assertDoesNotExist()
    }

    @Test
    fun restauraViagemCancelada() {
        regra.onNodeWithText("Agenda").performClick()
        // The count in the section title is 1 because v4 is the only cancelled trip; the list must
        // be scrolled to reach it.
        regra.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Viagens excluídas e canceladas (1)", substring = true))
        regra.onNodeWithText("Viagens excluídas e canceladas (1)", substring = true).performClick()
        regra.onNodeWithText("Restaurar").performClick()
        // Polls the database for up to 15 s because the restore is written asynchronously.
        regra.waitUntil(15_000) { runBlocking { dao.listarViagensPorEmpresa(conta) }.first { it.id == "v4" }.situacao != "cancelada" }
        // A restored trip comes back as a draft, not as "agendada".
        assertEquals("rascunho", runBlocking { dao.listarViagensPorEmpresa(conta) }.first { it.id == "v4" }.situacao)
    }
}
