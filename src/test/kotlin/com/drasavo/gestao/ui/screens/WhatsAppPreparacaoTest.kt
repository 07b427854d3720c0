package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.drasavo.gestao.servidor.ChaveiroAndroidTeste
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J45: o cartão de preparação do WhatsApp (seção INTEGRACAO_WHATSAPP) contra o stand-in do servidor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WhatsAppPreparacaoTest {
    @get:Rule val regra = createComposeRule()
    private lateinit var servidor: ServidorEmpresaSubstituto

    @Before fun iniciar() {
        ChaveiroAndroidTeste.garantir()
        servidor = ServidorEmpresaSubstituto().iniciar()
    }
    @After fun parar() { FirebaseAuth.getInstance().signOut(); servidor.parar() }

    private fun esperarTexto(texto: String) =
        regra.waitUntil(20_000) { regra.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun salvaPreparacaoEMostraEstadoDaConexaoDoServidor() {
        val uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("dono@horizonte.example", "horizonte123").result.user!!.uid
        regra.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) { WhatsAppPreparacaoConteudo(contaLocal = "conta-horizonte", uid = uid) }
        }
        val numero = regra.onNode(hasSetTextAction() and hasText("Número do WhatsApp"))
        numero.performTextInput("051999")
        regra.onNodeWithText("Salvar preparação").performClick()
        regra.onNodeWithText("Informe o número com DDI e DDD", substring = true).assertExists()

        numero.performTextClearance()
        numero.performTextInput("+5551999990001")
        regra.onNode(hasSetTextAction() and hasText("Phone Number ID")).performTextInput("1234567890")
        regra.onNode(hasSetTextAction() and hasText("Business Account ID")).performTextInput("9876543210")
        regra.onNodeWithText("Salvar preparação").performClick()
        esperarTexto("Autorize a conexão na página oficial da Meta.")

        regra.onNodeWithText("Configuração de Conexão").performClick()
        esperarTexto("Estado WhatsApp: Desconectado")
        regra.onNodeWithText("Nenhum rascunho pendente.").assertExists()
    }
}
