package com.drasavo.gestao.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.servidor.ChaveiroAndroidTeste
import com.drasavo.gestao.servidor.PlanoServidor
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** Finance reached as a user does: sign in, the hub's "Caixa" behind the company's plan. */
@RunWith(AndroidJUnit4::class)
class FinanceiroTest {
    @get:Rule(order = 0) val semSessao = object : ExternalResource() { override fun before() = FirebaseAuth.getInstance().signOut() }
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()
    private lateinit var servidor: ServidorEmpresaSubstituto
    private val conta = VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")

    @Before fun iniciar() { ChaveiroAndroidTeste.garantir(); servidor = ServidorEmpresaSubstituto().iniciar() }
    @After fun parar() = servidor.parar()

    private fun esperar(texto: String) = regra.waitUntil(15_000) { regra.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun entrar() {
        esperar("Entrar na sua conta")
        regra.onNodeWithText("E-mail").performTextInput("dono@aurora.example")
        regra.onNodeWithText("Senha").performTextInput("aurora123")
        regra.onAllNodesWithText("Entrar")[0].performClick()
        esperar("Caixa")
    }

    @Test
    fun semFinanceiroNoPlanoOCaixaERecusado() {
        entrar()
        regra.onNodeWithText("Caixa").performClick()
        esperar("Financeiro não incluído no plano desta empresa.")
    }

    @Test
    fun comOAdicionalOCaixaMostraOSaldo() {
        servidor.definirPlano("emp-aurora", PlanoServidor("PERSONALIZADO", "FINANCEIRO", true, LocalDate.now().plusDays(20).toString(), "pag-teste"))
        runBlocking {
            val dao = AppDatabase.obter(ApplicationProvider.getApplicationContext()).viagemDao()
            dao.salvarViagensNoEscopo(conta, listOf(ViagemEntity("viagem-fin-1", conta, "Escola Sol", "Porto Alegre", "Gramado", "2027-01-10", "08:00", null, null, "van", "propria", 500000, "confirmada")))
            dao.inserirLancamentoNoEscopo(conta, LancamentoFinanceiroEntity("l1", "viagem-fin-1", conta, "recebimento", "Sinal", 150000, "2027-01-05"))
            dao.inserirLancamentoNoEscopo(conta, LancamentoFinanceiroEntity("l2", "viagem-fin-1", conta, "despesa", "Pedágio", 20000, "2027-01-06"))
        }
        entrar()
        esperar("Saldo do caixa")
        regra.onNodeWithText("Caixa").performClick()
        esperar("Lançamentos")
        esperar("1.300,00")
        esperar("↩ Estornar")
    }
}
