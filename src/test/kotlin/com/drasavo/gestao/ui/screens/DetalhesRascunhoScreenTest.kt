package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.servidor.ChaveiroAndroidTeste
import com.drasavo.gestao.servidor.PlanoServidor
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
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

/** Detalhes da viagem abertos pelo cartão da agenda: pontos do itinerário e um recebimento registrado. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DetalhesRascunhoScreenTest {
    @get:Rule(order = 0) val semSessao = object : ExternalResource() { override fun before() = FirebaseAuth.getInstance().signOut() }
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()
    private lateinit var servidor: ServidorEmpresaSubstituto
    private val conta = VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")
    private val dao get() = AppDatabase.obter(ApplicationProvider.getApplicationContext<Context>()).viagemDao()

    @Before fun iniciar() {
        ChaveiroAndroidTeste.garantir()
        servidor = ServidorEmpresaSubstituto().iniciar()
        servidor.definirPlano("emp-aurora", PlanoServidor("PERSONALIZADO", "FINANCEIRO", true, LocalDate.now().plusDays(20).toString(), "pag-teste"))
        runBlocking {
            dao.salvarViagens(listOf(ViagemEntity("det-1", conta, "Escola Horizonte", "Canoas", "Torres", LocalDate.now().plusDays(3).toString(), "07:30", null, null, "van", "ida", 400000, "agendada")))
            dao.salvarPontosNoEscopo(conta, "det-1", listOf(
                PontoItinerarioEntity("p1", "det-1", "ida", 1, "embarque", "Praça Central", "Rua A, 10"),
                PontoItinerarioEntity("p2", "det-1", "ida", 2, "parada", "Posto Serra", "BR-101, km 5"),
            ))
        }
    }

    @After fun parar() = servidor.parar()

    private fun esperar(texto: String) = regra.waitUntil(15_000) { regra.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun abreDaAgendaMostraPontosERegistraRecebimento() {
        esperar("Entrar na sua conta")
        regra.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput("dono@aurora.example")
        regra.onNode(hasSetTextAction() and hasText("Senha")).performTextInput("aurora123")
        regra.onAllNodesWithText("Entrar")[0].performClick()
        esperar("Atalhos operacionais")
        regra.onNodeWithText("Agenda").performClick()
        regra.onNodeWithText("Escola Horizonte", substring = true).performClick()

        esperar("Detalhes da viagem")
        esperar("1. Embarque — Praça Central")
        esperar("2. Parada — Posto Serra")

        regra.onNodeWithText("Registrar lançamento").performScrollTo().performClick()
        regra.onNode(hasSetTextAction() and hasText("Descrição")).performScrollTo().performTextInput("Sinal da escola")
        regra.onNode(hasSetTextAction() and hasText("Valor (R$)")).performScrollTo().performTextInput("800,00")
        regra.onNodeWithText("Salvar lançamento").performScrollTo().performClick()
        regra.waitUntil(15_000) { runBlocking { dao.listarLancamentos(conta, "det-1") }.isNotEmpty() }
        esperar("• Receita")
        val gravado = runBlocking { dao.listarLancamentos(conta, "det-1") }.single()
        assertEquals(80000L, gravado.valorCentavos)
    }
}
