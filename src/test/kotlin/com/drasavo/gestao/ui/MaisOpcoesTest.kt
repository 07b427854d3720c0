/*
 * Exercises the Mais menu as a user would. It edits the company data and logo, the user's profile
 * and the fleet, toggles the large-font preference across an activity recreation, follows system
 * back through the screens and signs out. The UI drives every change, and
 * ConfiguracaoEmpresaRepository is read back for the owner's local account to confirm what was
 * stored. The server rule runs before the activity rule so sign-in has a server to reach. The logo
 * test uses native graphics so the chosen PNG is actually decoded.
 */
package com.drasavo.gestao.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.drasavo.gestao.AmbienteServidorTeste
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import com.drasavo.gestao.responderVinculo
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Mais pelo app: empresa e logotipo, meu perfil, frota, fonte ampliada, plano da conta e "Sair com segurança". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MaisOpcoesTest {
    /**
     * Order 0 starts the server environment before the Compose rule at order 1 launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val ambiente = AmbienteServidorTeste()
    private val servidor get() = ambiente.servidor

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    private val conta = VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")
    /**
     * A getter, so every assertion reads what the repository holds at that moment rather than a
     * snapshot.
     */
    private val dados get() = ConfiguracaoEmpresaRepository.obterDadosEmpresa(regra.activity.applicationContext, conta)

    /**
     * `campo` finds the editable node carrying the label and scrolls it into view before any text
     * action.
     */
    private fun campo(rotulo: String) = regra.onNode(hasSetTextAction() and hasText(rotulo)).performScrollTo()

    /**
     * The test waits for the home screen's "Atalhos operacionais" before answering the link
     * dialog.
     */
    private fun entrar() {
        regra.entrar()
        regra.esperarTexto("Atalhos operacionais")
        regra.responderVinculo("Agora não")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // o logotipo é decodificado de verdade, como na partida
    fun empresaLogoPerfilEFrotaSalvosPlanoDaContaESaidaSegura() {
        entrar()
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Minha empresa e veículos").performClick()
        val nomeAntes = dados.nomeEmpresa
        // An empty name must be refused with a message, and the stored name must stay unchanged.
        campo("Nome Fantasia da Empresa").performTextReplacement("")
        regra.onNodeWithText("Salvar Dados da Empresa").performScrollTo().performClick()
        regra.onNodeWithText("Informe o nome da empresa.").assertExists()
        assertEquals(nomeAntes, dados.nomeEmpresa)
        campo("Nome Fantasia da Empresa").performTextReplacement("Aurora Fretamentos")
        campo("WhatsApp / Telefone de Contato").performTextReplacement("(46) 99999-0000")
        regra.onNodeWithText("Salvar Dados da Empresa").performScrollTo().performClick()
        regra.onNodeWithText("Dados de Minha Empresa salvos com sucesso.").assertExists()
        assertEquals("(46) 99999-0000", dados.telefoneContato)

        // Logotipo: o seletor do Android devolve uma imagem por content URI; ela vai para os arquivos do app.
        val imagem = Uri.parse("content://teste/logo.png")
        // An 8×8 RGB image is encoded as PNG bytes and served by the shadow content resolver for
        // the URI. This lets the app copy and decode it like a picked file.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        shadowOf(regra.activity.applicationContext.contentResolver).registerInputStream(imagem, png.inputStream())
        regra.onNodeWithText("Escolher foto/logotipo").performScrollTo().performClick()
        // Clicking the picker records an ACTION_GET_CONTENT request. `receiveResult` on the UI
        // thread then returns RESULT_OK with the URI, as a user's choice would.
        val pedido = shadowOf(regra.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        regra.runOnUiThread { shadowOf(regra.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(imagem)) }
        regra.esperarTexto("Foto/logotipo da empresa atualizado com sucesso.")
        // The logo must exist as a file after choosing it and be gone after "Remover Logomarca".
        assertNotNull(ConfiguracaoEmpresaRepository.obterArquivoLogo(regra.activity, conta))
        // O logotipo aparece no lugar das iniciais, em Mais e no Início.
        regra.onNodeWithContentDescription("Logotipo da empresa", substring = true).assertExists()
        regra.onNodeWithText("Início").performClick()
        regra.onNodeWithContentDescription("Logotipo da empresa", substring = true).assertExists()
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Minha empresa e veículos").performClick()
        regra.onNodeWithText("Remover Logomarca").performScrollTo().performClick()
        regra.onNodeWithText("Foto removida. Avatar neutro padrão restaurado.").assertExists()
        regra.onNodeWithText("Escolher foto/logotipo").assertExists()
        assertNull(ConfiguracaoEmpresaRepository.obterArquivoLogo(regra.activity, conta))

        campo("Nome").performTextReplacement("Ana Souza")
        regra.onNodeWithText("Salvar perfil").performScrollTo().performClick()
        regra.onNodeWithText("Perfil atualizado! A tela inicial exibirá 'Olá, Ana!'.").assertExists()

        // Both vehicles are saved through the same form by replacing its fields each time.
        listOf("Ônibus 01" to "46", "Van 02" to "15").forEach { (nome, lugares) ->
            campo("Nome do veículo").performTextReplacement(nome)
            campo("Capacidade").performTextReplacement(lugares)
            regra.onNodeWithText("Salvar veículo").performScrollTo().performClick()
            regra.onNodeWithText("Veículo salvo na frota.").assertExists()
        }
        // Per the assertion below, the first "Arquivar" belongs to "Ônibus 01". Archiving keeps
        // the vehicle in the list with ativo false and offers "Reativar".
        regra.onAllNodesWithText("Arquivar")[0].performScrollTo().performClick()
        regra.onNodeWithText("Veículo arquivado (histórico preservado).").assertExists()
        regra.onNodeWithText("Reativar").assertExists()
        val frota = ConfiguracaoEmpresaRepository.listarFrota(regra.activity, conta)
        assertEquals(listOf("Ônibus 01" to false, "Van 02" to true), frota.map { it.nome to it.ativo })

        regra.onNodeWithText("Início").performClick()
        // The saved company name and the first name of the saved profile must show up on Início.
        regra.onNodeWithText("Aurora Fretamentos", substring = true).assertExists()
        regra.onNodeWithText("Olá, Ana!", substring = true).assertExists()

        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Conta e segurança").performScrollTo().performClick()
        regra.esperarTexto("Plano: ")
        // The first click opens the confirmation and "Sair" confirms it. The login screen proves
        // the session ended.
        regra.onNodeWithText("Sair com segurança").performClick()
        regra.onNodeWithText("Sair").performClick()
        regra.onNodeWithText("Entrar na sua conta").assertExists()
    }

    @Test
    fun voltarDoAparelhoRefazOCaminhoDaTela() {
        entrar()
        // System back is dispatched on the UI thread. Each press must retrace one screen: Conta e
        // segurança → the Mais list → home → the exit prompt.
        val voltar = { regra.runOnUiThread { regra.activity.onBackPressedDispatcher.onBackPressed() } }
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Conta e segurança").performScrollTo().performClick()
        regra.esperarTexto("Sair com segurança")
        voltar()
        regra.onNodeWithText("Minha empresa e veículos").assertExists()
        voltar()
        regra.onNodeWithText("Atalhos operacionais").assertExists()
        voltar()
        regra.onNodeWithText("Deseja sair?").assertExists()
    }

    @Test
    fun fonteAmpliadaMantidaAoRecriarAAtividade() {
        entrar()
        val abrirVoz = {
            regra.onNodeWithText("Mais").performClick()
            regra.onNodeWithText("Notificações, voz e acessibilidade").performScrollTo().performClick()
        }
        abrirVoz()
        // The large-font switch is taken as the first toggleable node on that screen. It starts
        // on, so the first click turns it off.
        val fonte = { regra.onAllNodes(isToggleable())[0] }
        fonte().assertIsOn().performClick()
        regra.onNodeWithText("Preferência de acessibilidade salva.").assertExists()

        // Recreating the activity rebuilds it from scratch, so the test waits for home again. The
        // switch must come back off, which shows the preference was persisted.
        regra.activityRule.scenario.recreate()
        regra.esperarTexto("Atalhos operacionais")
        abrirVoz()
        fonte().assertIsOff().performClick()
        fonte().assertIsOn()
        // Off, then clicked on again, leaves the stored flag true.
        assertEquals(true, dados.fonteAmpliadaIdosos)
    }
}
