/*
 * Exercises the finance area ("Caixa") through the UI against a company server started fresh for
 * each test. The company plan decides whether Caixa opens at all. Entries are either written
 * straight into the Room database under the local account scope before sign-in, or brought in by
 * syncing. They are then created, reversed and pushed back to the server. The rule at order 0
 * signs out before the activity starts, so every test begins at the login screen. The server
 * starts in @Before and stops in @After, where the app database is also closed so the next test
 * reopens it.
 */
package com.drasavo.gestao.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import com.drasavo.gestao.responderVinculo
import com.drasavo.gestao.servidor.ChaveiroAndroidTeste
import com.drasavo.gestao.servidor.PermitirPatchHttp
import com.drasavo.gestao.servidor.PlanoServidor
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.drasavo.gestao.ui.screens.fecharBancoDoApp
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/**
 * Finance reached as a user does: sign in, the hub's "Caixa" behind the company's plan. No screen-size
 * qualifier here: with one, a text field inside a dialog never lets Robolectric go idle (robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
class FinanceiroTest {
    /**
     * Signing out before launch guarantees that "Entrar na sua conta", which entrar waits for, is
     * shown even if an earlier test left a session.
     */
    @get:Rule(order = 0) val semSessao = object : ExternalResource() { override fun before() = FirebaseAuth.getInstance().signOut() }
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()
    private lateinit var servidor: ServidorEmpresaSubstituto
    /**
     * This is the local scope of the owner's uid. Rows seeded under it are the ones the signed-in
     * owner sees, and novos reads them back.
     */
    private val conta = VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")

    /**
     * A getter, so each use goes through AppDatabase.obter instead of keeping a DAO across the
     * database being closed in parar.
     */
    private val dao get() = AppDatabase.obter(ApplicationProvider.getApplicationContext()).viagemDao()

    /**
     * `iniciar()` returns the started server, which is kept for definirPlano, estado and parar.
     * The two garantir calls run first, before any request is made.
     */
    @Before fun iniciar() { PermitirPatchHttp.garantir(); ChaveiroAndroidTeste.garantir(); servidor = ServidorEmpresaSubstituto().iniciar() }
    @After fun parar() { servidor.parar(); fecharBancoDoApp() }

    /**
     * Defaults sign in the owner and decline linking. The 60-second wait covers the link dialog
     * arriving together with the plan.
     */
    private fun entrar(email: String = "dono@aurora.example", senha: String = "aurora123", vinculo: String = "Agora não") {
        regra.esperarTexto("Entrar na sua conta")
        regra.entrar(email, senha)
        // O plano da empresa vem de /api/me, junto com o diálogo de vínculo.
        regra.responderVinculo(vinculo, 60_000)
    }

    @Test
    fun semFinanceiroNoPlanoOCaixaERecusado() {
        entrar()
        regra.onNodeWithText("Caixa").performClick()
        regra.esperarTexto("Financeiro não incluído no plano desta empresa.")
    }

    @Test
    fun comOAdicionalOCaixaMostraOSaldo() {
        // The plan adds "FINANCEIRO" with an expiry date 20 days from the current day in ISO form.
        // Because the date is relative, the plan is still valid whenever the test runs.
        servidor.definirPlano("emp-aurora", PlanoServidor("PERSONALIZADO", "FINANCEIRO", true, LocalDate.now().plusDays(20).toString(), "pag-teste"))
        // Seeding happens before sign-in: a receipt of 150000 centavos and an expense of 20000 on
        // one trip.
        runBlocking {
            val dao = AppDatabase.obter(ApplicationProvider.getApplicationContext()).viagemDao()
            dao.salvarViagensNoEscopo(conta, listOf(ViagemEntity("viagem-fin-1", conta, "Escola Sol", "Porto Alegre", "Gramado", "2027-01-10", "08:00", null, null, "van", "propria", 500000, "confirmada")))
            dao.inserirLancamentoNoEscopo(conta, LancamentoFinanceiroEntity("l1", "viagem-fin-1", conta, "recebimento", "Sinal", 150000, "2027-01-05"))
            dao.inserirLancamentoNoEscopo(conta, LancamentoFinanceiroEntity("l2", "viagem-fin-1", conta, "despesa", "Pedágio", 20000, "2027-01-06"))
        }
        entrar()
        regra.esperarTexto("Saldo do caixa")
        regra.onNodeWithText("Caixa").performClick()
        regra.esperarTexto("Lançamentos")
        // 150000 − 20000 = 130000 centavos, shown in Brazilian format as "1.300,00".
        regra.esperarTexto("1.300,00")
        regra.esperarTexto("↩ Estornar")
    }

    /**
     * Waits up to 15 seconds for a node holding the amount that either sits beside the "Saldo do
     * caixa" label or carries that label among its own texts.
     */
    private fun saldo(valor: String) = regra.waitUntil(15_000) {
        // No Caixa o rótulo e o valor são irmãos; no cartão do início, textos do mesmo nó.
        val valorDoSaldo = hasText(valor, substring = true) and (hasAnySibling(hasText("Saldo do caixa")) or hasText("Saldo do caixa"))
        regra.onAllNodes(valorDoSaldo).fetchSemanticsNodes().isNotEmpty()
    }

    /** O formulário abre em recebimento; [despesa] troca o tipo. */
    private fun lancar(despesa: Boolean, descricao: String, valor: String) {
        // Fields are found by a settable-text node labelled "Descrição" or "Valor (R$)", so typing
        // goes into the form rather than a plain label with the same text.
        regra.onNodeWithText("Registrar lançamento").performScrollTo().performClick()
        if (despesa) regra.onNodeWithText("Despesa").performScrollTo().performClick()
        regra.onNode(hasSetTextAction() and hasText("Descrição")).performScrollTo().performTextInput(descricao)
        regra.onNode(hasSetTextAction() and hasText("Valor (R$)")).performScrollTo().performTextInput(valor)
        regra.onNodeWithText("Salvar lançamento").performScrollTo().performClick()
    }

    /**
     * The form counts as closed once no "Salvar lançamento" node exists. That only happens after a
     * save is accepted.
     */
    private fun formularioFechado() = regra.waitUntil(15_000) { regra.onAllNodesWithText("Salvar lançamento").fetchSemanticsNodes().isEmpty() }

    /** Os lançamentos desta viagem feitos no aparelho (os do servidor começam por "fin-aurora"). */
    private fun novos() = runBlocking { dao.listarLancamentos(conta, "srv-aurora-002") }.filterNot { it.id.startsWith("fin-aurora") }

    /**
     * The path is Mais → "Dados e sincronização" → manual sync. It starts a sync and does not wait
     * for it to finish.
     */
    private fun sincronizarPeloMais() {
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Dados e sincronização").performScrollTo().performClick()
        regra.onNodeWithText("Sincronizar com o servidor agora").performScrollTo().performClick()
    }

    @Test
    fun registraEstornaESincronizaOsLancamentos() {
        servidor.definirPlano("emp-aurora", PlanoServidor("PERSONALIZADO", "FINANCEIRO", true, LocalDate.now().plusDays(20).toString(), "pag-teste"))
        entrar(vinculo = "Vincular")
        // Syncing starts only after the link is recorded. That is visible as "empresa_servidor" in
        // the account's "vepc_sinc_agenda_" preferences file.
        regra.waitUntil(15_000) { regra.activity.getSharedPreferences("vepc_sinc_agenda_$conta", 0).getString("empresa_servidor", null) == "emp-aurora" }
        // A primeira sincronização traz a agenda e a base financeira da empresa (saldo de R$ 650,00).
        sincronizarPeloMais()
        // Four entries in the company view is the server's financial base arriving.
        regra.waitUntil(30_000) { runBlocking { dao.listarLancamentosDaEmpresa(conta) }.size == 4 }

        regra.onNodeWithText("Início").performClick()
        regra.esperarTexto("Paróquia São José")
        regra.onNodeWithText("Paróquia São José", substring = true).performScrollTo().performClick()
        regra.esperarTexto("Detalhes da viagem")
        // A value of "0" is refused with the message below, and the form stays open. The field is
        // then cleared and refilled, because performTextInput would append to the existing text.
        lancar(false, "Pagamento da escola", "0")
        regra.esperarTexto("O valor precisa ser maior que zero.")
        regra.onNode(hasSetTextAction() and hasText("Valor (R$)")).performTextClearance()
        regra.onNode(hasSetTextAction() and hasText("Valor (R$)")).performTextInput("1.500,00")
        regra.onNodeWithText("Salvar lançamento").performScrollTo().performClick()
        formularioFechado()
        lancar(true, "Combustível", "200,00")
        formularioFechado()
        // "1.500,00" is stored as 150000 centavos and "200,00" as 20000. They are sorted because
        // the save order is not asserted.
        assertEquals(listOf(20000L, 150000L), novos().map { it.valorCentavos }.sorted())
        regra.onNodeWithContentDescription("Voltar").performClick()

        regra.onNodeWithText("Início").performClick()
        // 650,00 from the server + 1.500,00 − 200,00 = 1.950,00. Both the home card and Caixa must
        // show it.
        saldo("1.950,00")
        regra.onNodeWithText("Caixa").performClick()
        saldo("1.950,00")

        // O estorno parte da lista do Caixa e abre os detalhes com o lançamento escolhido.
        regra.onNode(hasText("↩ Estornar") and hasAnySibling(hasText("1.500,00", substring = true))).performScrollTo().performClick()
        regra.onNodeWithText("Estornar").performClick()
        regra.esperarTexto("Motivo do estorno")
        regra.onNode(hasSetTextAction() and hasText("Motivo do estorno")).performTextInput("Cliente desistiu")
        regra.onNodeWithText("Registrar").performClick()
        // A reversal adds an entry instead of deleting one. The two new entries plus the reversal
        // make three.
        regra.waitUntil(30_000) { novos().size == 3 }
        regra.esperarTexto("Estornado")
        regra.onNodeWithText("Estorno").assertExists()
        regra.onNodeWithContentDescription("Voltar").performClick()
        // 1.950,00 − 1.500,00 = 450,00.
        saldo("450,00")
        // O lançamento escolhido no Caixa vale só para aquela abertura dos detalhes.
        regra.onNodeWithText("Início").performClick()
        regra.onNodeWithText("Paróquia São José", substring = true).performScrollTo().performClick()
        regra.esperarTexto("Detalhes da viagem")
        // Opening the same trip again from Início must not reopen the reversal form.
        assertTrue(regra.onAllNodesWithText("Motivo do estorno").fetchSemanticsNodes().isEmpty())
        regra.onNodeWithContentDescription("Voltar").performClick()

        sincronizarPeloMais()
        val locais = novos()
        val dono = servidor.estado.usuarioDoToken("Bearer token-uid-dono-aurora")
        // The test waits until every entry made on the device appears in the first page of 50 on
        // the server, checked by id inside the page's text.
        regra.waitUntil(30_000) { servidor.estado.paginaFinanceira(dono, 0, null, 50).toString().let { s -> locais.all { s.contains(it.id) } } }
        val noServidor = servidor.estado.paginaFinanceira(dono, 0, null, 50).toString()
        // The original is the 150000 entry whose description lacks "[ESTORNO]"; the reversal of
        // the same amount is told apart this way. The server must link the reversal to it through
        // "estorno_de".
        val original = locais.single { it.valorCentavos == 150000L && !it.descricao.contains("[ESTORNO]", ignoreCase = true) }
        assertTrue(noServidor, noServidor.contains("\"estorno_de\":\"${original.id}\""))
        // Seven "id" keys: the four entries from the server base plus the three made here.
        assertEquals(7, Regex("\"id\":").findAll(noServidor).count())
    }

    @Test
    fun semPerfilDeProprietarioOEstornoFicaBloqueado() {
        servidor.definirPlano("emp-aurora", PlanoServidor("PERSONALIZADO", "FINANCEIRO", true, LocalDate.now().plusDays(20).toString(), "pag-teste"))
        // The operator has a separate local scope, so the data is seeded under that account for
        // its session to see.
        val contaOperador = VinculoAgendaLocal.contaLocalDo("uid-operador-aurora")
        runBlocking {
            dao.salvarViagensNoEscopo(contaOperador, listOf(ViagemEntity("viagem-fin-1", contaOperador, "Escola Sol", "Porto Alegre", "Gramado", "2027-01-10", "08:00", null, null, "van", "propria", 500000, "confirmada")))
            dao.inserirLancamentoNoEscopo(contaOperador, LancamentoFinanceiroEntity("l1", "viagem-fin-1", contaOperador, "recebimento", "Sinal", 150000, "2027-01-05"))
        }
        entrar("operador@aurora.example", "operador123")
        regra.esperarTexto("Saldo do caixa")
        regra.onNodeWithText("Caixa").performClick()
        // Without an owner session, Caixa shows the notice and keeps ↩ Estornar disabled even
        // though an entry exists.
        regra.esperarTexto("Valide a sessão de proprietário para autorizar o estorno.")
        regra.onNodeWithText("↩ Estornar").assertIsNotEnabled()
    }
}
