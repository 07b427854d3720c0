/*
 * Tests the login and navigation flows of MainActivity under Robolectric without the stub server.
 * The sign-out rule runs at order 0, so the activity created by the order-1 rule always starts
 * logged out.
 */
package com.drasavo.gestao

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.auth.FirebaseAuth
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule(order = 0)
    val semSessao = object : ExternalResource() {
        override fun before() = FirebaseAuth.getInstance().signOut()
    }

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    @Test
    fun senhaErradaERecuperacaoSemEmailMostramAvisos() {
        regra.onNodeWithText("Entrar na sua conta").assertExists()
        // With the e-mail field still empty, "Esqueci minha senha" only shows a prompt to fill in
        // the e-mail.
        regra.onNodeWithText("Esqueci minha senha").performClick()
        regra.onNodeWithText("Informe seu e-mail no campo acima", substring = true).assertExists()

        // A wrong password keeps the user on the login screen with a warning.
        regra.entrar("gestor@empresa.example", "errada")
        regra.onNodeWithText("Não foi possível entrar com esses dados", substring = true).assertExists()
    }

    @Test
    fun entraTrocaDeAbaESaiLembrandoOEmail() {
        // Logs in with the default credentials from entrar.
        regra.entrar()
        regra.onNodeWithText("Atalhos operacionais").assertExists()

        regra.onNodeWithText("Agenda").performClick()
        regra.onNodeWithText("Agenda").assertIsSelected()
        regra.onNodeWithText("Caixa").performClick()
        // The test account's plan lacks finance, so the Caixa tab shows this notice instead of its
        // content.
        regra.onNodeWithText("Financeiro não incluído no plano desta empresa.").assertExists()
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Mais").assertIsSelected()
        regra.onNodeWithText("Início").performClick()
        regra.onNodeWithText("Atalhos operacionais").assertExists()

        // System back is sent through the dispatcher on the UI thread, which opens the exit
        // confirmation.
        regra.runOnUiThread { regra.activity.onBackPressedDispatcher.onBackPressed() }
        regra.onNodeWithText("Deseja sair?").assertExists()
        regra.onNodeWithText("Sair").performClick()
        regra.onNodeWithText("Você saiu da conta. Entre novamente quando desejar.").assertExists()
        // After logout, the e-mail field still holds the address used to log in.
        regra.onNode(hasSetTextAction() and hasText("E-mail")).assertTextContains("dono@aurora.example")
    }
}
