/*
 * Tests call entrar and then esperarTexto or responderVinculo. ServidorMainActivityTest orders
 * AmbienteServidorTeste at 0, so the stub server is running before the activity rule launches
 * MainActivity. esperarTexto polls with substring matching, so a partial text such as "Agenda
 * associada." is enough.
 */
package com.drasavo.gestao

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.drasavo.gestao.servidor.ChaveiroAndroidTeste
import com.drasavo.gestao.servidor.PermitirPatchHttp
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.drasavo.gestao.ui.screens.fecharBancoDoApp
import com.google.firebase.auth.FirebaseAuth
import org.junit.rules.ExternalResource

// Passos comuns dos testes pela MainActivity: esperar um texto, entrar, responder ao vínculo da agenda
// e o ambiente com o servidor substituto.

/** Espera até [ms] que algum nó contenha [texto]. */
fun ComposeTestRule.esperarTexto(texto: String, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Preenche e-mail e senha na tela de login e toca em "Entrar". */
fun ComposeTestRule.entrar(email: String = "dono@aurora.example", senha: String = "aurora123") {
    // Finds each field as a node that accepts text input and carries the text "E-mail" or "Senha".
    // Renaming those labels breaks every login in the tests.
    onNode(hasSetTextAction() and hasText("E-mail")).performTextInput(email)
    onNode(hasSetTextAction() and hasText("Senha")).performTextInput(senha)
    onNodeWithText("Entrar").performClick()
}

/** Espera o diálogo "Vincular agenda à empresa" e toca em [resposta] ("Vincular" ou "Agora não"). */
fun ComposeTestRule.responderVinculo(resposta: String, ms: Long = 15_000) {
    // Waits first because the dialog appears some time after login. The click then requires the
    // answer label to match a single node on screen.
    esperarTexto("Vincular agenda à empresa", ms)
    onNodeWithText(resposta).performClick()
}

/**
 * Regra dos testes com o servidor substituto: antes, os ajustes do host (PATCH e chaveiro), a sessão
 * encerrada e o servidor no ar; depois, o servidor parado e o banco do app fechado.
 */
class AmbienteServidorTeste : ExternalResource() {
    /**
     * Assigned in before; reading it before a test starts throws
     * UninitializedPropertyAccessException.
     */
    lateinit var servidor: ServidorEmpresaSubstituto

    override fun before() {
        PermitirPatchHttp.garantir()
        ChaveiroAndroidTeste.garantir()
        // Signing out ensures no session left by an earlier test skips the login screen.
        FirebaseAuth.getInstance().signOut()
        servidor = ServidorEmpresaSubstituto().iniciar()
    }

    /**
     * Stops the server and then closes the app database, so the next test opens a fresh database
     * instance.
     */
    override fun after() { servidor.parar(); fecharBancoDoApp() }
}
