/*
 * Launches MainActivity on a fixed tall screen size, signs in through the UI and opens Mais, then
 * WhatsApp. The server environment rule is set up before the activity rule. The first test checks
 * that a number without a country code is refused, then saves full connection details and reads
 * the connection state and an empty draft list. The second test checks that drafts from the server
 * never appear.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.drasavo.gestao.AmbienteServidorTeste
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J45: Mais → WhatsApp, o cartão de preparação e a Configuração de Conexão contra o stand-in do servidor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WhatsAppPreparacaoTest {
    /**
     * Order 0 runs this rule before the activity rule, so the environment is set up before the
     * activity launches.
     */
    @get:Rule(order = 0)
    val ambiente = AmbienteServidorTeste()
    private val servidor get() = ambiente.servidor

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    private fun abrirWhatsApp(email: String, senha: String) {
        regra.entrar(email, senha)
        regra.esperarTexto("Atalhos operacionais", 20_000)
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("WhatsApp").performClick()
    }

    /**
     * Finds the editable node whose text matches rotulo, scrolls it into view and types valor into
     * it.
     */
    private fun preencher(rotulo: String, valor: String) =
        regra.onNode(hasSetTextAction() and hasText(rotulo)).performScrollTo().performTextInput(valor)

    @Test
    fun salvaPreparacaoEMostraEstadoDaConexaoDoServidor() {
        abrirWhatsApp("dono@horizonte.example", "horizonte123")
        preencher("Número do WhatsApp", "051999")
        regra.onNodeWithText("Salvar preparação").performScrollTo().performClick()
        // The value 051999 has no + country prefix, so saving is refused with the hint about DDI
        // and DDD.
        regra.onNodeWithText("Informe o número com DDI e DDD", substring = true).assertExists()

        // Clearing first is needed because performTextInput adds to the field's current text
        // rather than replacing it.
        regra.onNode(hasSetTextAction() and hasText("Número do WhatsApp")).performTextClearance()
        preencher("Número do WhatsApp", "+5551999990001")
        preencher("Phone Number ID", "1234567890")
        preencher("Business Account ID", "9876543210")
        regra.onNodeWithText("Salvar preparação").performScrollTo().performClick()
        regra.esperarTexto("Autorize a conexão na página oficial da Meta.", 20_000)

        regra.onNodeWithText("Configuração de Conexão").performScrollTo().performClick()
        // The connection state is read from the server after opening the connection settings,
        // hence the 20-second wait.
        regra.esperarTexto("Estado WhatsApp: Desconectado", 20_000)
        regra.onNodeWithText("Nenhum rascunho pendente.").assertExists()
    }

    /**
     * A Aurora tem dois rascunhos no servidor. O id de cada rascunho é lido de uma chave em branco
     * (literal oculto), então todo rascunho chega sem id e a sincronização inteira é recusada:
     * nenhum rascunho aparece para confirmar ou descartar.
     */
    @Test
    fun rascunhosDoServidorSemIdNaoChegamATela() {
        abrirWhatsApp("dono@aurora.example", "aurora123")
        regra.onNodeWithText("Configuração de Conexão").performScrollTo().performClick()
        regra.esperarTexto("Erro: Rascunho com ID ausente no JSON da API.", 20_000)
        regra.onNodeWithText("Não foi possível carregar os rascunhos.").assertExists()
        regra.onNodeWithText("Grupo de Jovens Esperança", substring = true).assertDoesNotExist()

        // Syncing again hits the same missing-id error, and the pending count stays at zero.
        regra.onNodeWithText("Sincronizar").performClick()
        regra.esperarTexto("Erro: Rascunho com ID ausente no JSON da API.", 20_000)
        regra.onNodeWithText("Rascunhos Pendentes (0)").assertExists()
    }
}
