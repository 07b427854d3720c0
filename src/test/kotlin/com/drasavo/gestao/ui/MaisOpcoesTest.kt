package com.drasavo.gestao.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.servidor.ChaveiroAndroidTeste
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.google.firebase.auth.FirebaseAuth
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Mais pelo app: dados da empresa, plano da conta e "Sair com segurança". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MaisOpcoesTest {
    private lateinit var servidor: ServidorEmpresaSubstituto

    @get:Rule(order = 0)
    val ambiente = object : ExternalResource() {
        override fun before() {
            ChaveiroAndroidTeste.garantir()
            FirebaseAuth.getInstance().signOut()
            servidor = ServidorEmpresaSubstituto().iniciar()
        }
        override fun after() { servidor.parar(); com.drasavo.gestao.ui.screens.fecharBancoDoApp() }
    }

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    private fun esperarTexto(texto: String) = regra.waitUntil(15_000) {
        regra.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun nomeDaEmpresaSalvoPlanoDaContaESaidaSegura() {
        regra.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput("dono@aurora.example")
        regra.onNode(hasSetTextAction() and hasText("Senha")).performTextInput("aurora123")
        regra.onNodeWithText("Entrar").performClick()
        esperarTexto("Atalhos operacionais")

        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Minha empresa e veículos").performClick()
        regra.onNode(hasSetTextAction() and hasText("Nome Fantasia da Empresa")).performTextReplacement("Aurora Fretamentos")
        regra.onNodeWithText("Salvar Dados da Empresa").performScrollTo().performClick()
        regra.onNodeWithText("Dados de Minha Empresa salvos com sucesso.").assertExists()
        regra.onNodeWithText("Início").performClick()
        regra.onNodeWithText("Aurora Fretamentos").assertExists()

        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Conta e segurança").performScrollTo().performClick()
        esperarTexto("Plano: ")
        regra.onNodeWithText("Sair com segurança").performClick()
        regra.onNodeWithText("Sair").performClick()
        regra.onNodeWithText("Entrar na sua conta").assertExists()
    }
}
