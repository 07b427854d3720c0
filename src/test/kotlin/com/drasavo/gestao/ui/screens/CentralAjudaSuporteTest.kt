/*
 * Walks MainActivity through the help center reached via Mais. It covers a problem report that is
 * first rejected and then accepted with a protocol, and a suggestion carrying a recorded audio and
 * a picked image. It also covers sends made with the server down, kept on the device and resent,
 * the sideways-scrolling tab row, and a resend that must not absorb the next report.
 * AmbienteServidorTeste provides the server; tests stop and restart it, post replies through its
 * estado, and compare against the tickets stored locally for the account derived from
 * "uid-dono-aurora".
 */
package com.drasavo.gestao.ui.screens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.AmbienteServidorTeste
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.data.local.CentralAjudaRepository
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import com.drasavo.gestao.responderVinculo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.util.DataSource

/** J46: Mais → "Ajuda e sugestões", o envio de chamados, o histórico e as respostas da VEPC, contra o stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CentralAjudaSuporteTest {
    /**
     * Order 0 prepares the server environment before the activity rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val ambiente = AmbienteServidorTeste()
    private val servidor get() = ambiente.servidor

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Scrolls first because the form is longer than the screen.
     */
    private fun tocar(texto: String) = regra.onNodeWithText(texto).performScrollTo().performClick()

    /**
     * A field is found by its label, which counts as its text; the typed text is appended to
     * whatever the field already holds.
     */
    private fun preencher(rotulo: String, valor: String) =
        regra.onNode(hasSetTextAction() and hasText(rotulo)).performScrollTo().performTextInput(valor)

    private fun abrirCentralDeAjuda() {
        regra.entrar()
        // O diálogo de vínculo vem com a identidade de /api/me: só com ela o chamado leva a empresa que o servidor confirma.
        regra.responderVinculo("Agora não", 60_000)
        regra.onNodeWithText("Mais").performClick()
        tocar("Ajuda e sugestões")
    }

    /**
     * Reads the tickets stored on the device for the test account from that account's own
     * preferences.
     */
    private fun chamadosDaConta() = CentralAjudaRepository.listarChamados(
        CentralAjudaRepository.obterPreferences(app, VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")),
        VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")
    )

    /** Sem assunto, uma descrição de 10 caracteres ou mais daria o assunto; com "Trava." o envio é recusado. */
    @Test
    fun enviaProblemaVeProtocoloERecebeRespostaAoSincronizar() {
        abrirCentralDeAjuda()
        preencher("Conte o que aconteceu *", "Trava.")
        tocar("Enviar relato de problema")
        regra.esperarTexto("Informe um assunto claro (mínimo de 4 caracteres).", 20_000)

        preencher("Resumo do problema *", "Não consigo confirmar viagem")
        // This is appended to the "Trava." typed earlier, which is why it starts with a space.
        preencher("Conte o que aconteceu *", " Ao tocar em confirmar, a viagem continua como rascunho.")
        tocar("Enviar relato de problema")
        regra.esperarTexto("Protocolo VEPC: VEPC-", 20_000)
        regra.onNodeWithText("Aguardando resposta da equipe VEPC.").assertExists()

        // single() also checks that the first, refused attempt stored no ticket.
        servidor.estado.responderChamado(chamadosDaConta().single().id, "Atualize o app e tente de novo.")
        tocar("Atualizar respostas da VEPC")
        regra.esperarTexto("Atualize o app e tente de novo.", 20_000)
    }

    @Test
    @Config(shadows = [MicrofoneDeTeste::class])
    fun sugestaoComImagemEAudioGravadoEnviada() {
        // The 2048 bytes count from 0 to 255 and wrap around, so the image has known content whose
        // hash is checked at the end.
        val imagem = ByteArray(2048) { it.toByte() }
        val foto = Uri.parse("content://teste.galeria/foto.png")
        // The provider only makes the "teste.galeria" authority resolvable and report image/png;
        // the bytes come from the stream registered below.
        ShadowContentResolver.registerProviderInternal("teste.galeria", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = "image/png"
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun insert(uri: Uri, v: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        shadowOf(app.contentResolver).registerInputStream(foto, imagem.inputStream())
        // Granting the microphone permission lets recording start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        abrirCentralDeAjuda()
        tocar("Sugestão de melhoria")
        preencher("Título da sugestão *", "Lembrete de revisão da frota")
        tocar("Gravar áudio")
        regra.esperarTexto("● Gravação em andamento", 20_000)
        // Two nodes carry this text; the second one is tapped.
        regra.onAllNodes(hasText("Parar gravação"))[1].performScrollTo().performClick()
        // MicrofoneDeTeste wrote the recording, so exactly one file sits in this folder.
        val gravado = File(app.filesDir, "suporte_gravacoes").listFiles()!!.single()
        // Registers the file with ShadowMediaPlayer as 1000 ms long with no preparation delay, so
        // "Ouvir áudio" can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(gravado.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        tocar("Ouvir áudio")
        regra.onNodeWithText("Parar áudio").assertExists()
        tocar("Anexar")
        regra.esperarTexto("Áudio: ${gravado.name}", 20_000)

        tocar("Anexar imagem")
        // Captures the picker request the app started and answers it on the UI thread with
        // RESULT_OK and the image URI.
        val pedido = shadowOf(regra.activity).nextStartedActivityForResult
        regra.runOnUiThread { shadowOf(regra.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(foto)) }
        regra.esperarTexto("Imagem: foto.png", 20_000)
        // Narrowed to the clickable node that carries this label.
        regra.onNode(hasText("Enviar sugestão de melhoria") and hasClickAction()).performScrollTo().performClick()
        regra.esperarTexto("Protocolo VEPC: VEPC-", 60_000)
        regra.onNodeWithText("Anexos (2): ${gravado.name}, foto.png").assertExists()

        val anexos = chamadosDaConta().single().anexos
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(imagem).joinToString("") { "%02x".format(it) }
        // The stored hash must equal the SHA-256 of the bytes served for foto.png, which shows the
        // image was copied unchanged.
        assertEquals(sha, anexos.single { it.nomeArquivo == "foto.png" }.sha256)
        // Each attachment's local file must be exactly as long as its recorded size.
        assertTrue(anexos.all { File(it.caminhoLocalIsolado).length() == it.tamanhoBytes })
    }

    @Test
    fun semServidorFicaPendenteEReenvioConfirma() {
        abrirCentralDeAjuda()
        preencher("Resumo do problema *", "Agenda não sincroniza")
        preencher("Conte o que aconteceu *", "A agenda fica parada desde ontem à tarde.")
        // With the server stopped the send fails, so the ticket stays on the device as pending.
        servidor.parar()
        tocar("Enviar relato de problema")
        regra.esperarTexto("Registrado no aparelho", 20_000)
        regra.onNodeWithText("Envio pendente").assertExists()

        // With the server back, the resend confirms the pending ticket and hides the resend
        // button.
        servidor.iniciar()
        tocar("Reenviar para a VEPC")
        regra.esperarTexto("Protocolo VEPC: VEPC-", 20_000)
        regra.onNodeWithText("Recebido pela VEPC").assertExists()
        regra.onNodeWithText("Reenviar para a VEPC").assertDoesNotExist()
        // The stored ticket itself must now be marked as confirmed by the server, not only the
        // screen.
        assertTrue(chamadosDaConta().single().confirmadoPeloServidor)
    }

    /** Num celular de 411dp a fileira de abas cabe rolando de lado: "Histórico" fica inteiro e abre o histórico. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun abaHistoricoAbreNoCelular() {
        abrirCentralDeAjuda()
        // The tab is scrolled along the row into view and must be displayed before the tap.
        regra.onNodeWithText("Histórico").performScrollTo().assertIsDisplayed().performClick()
        regra.esperarTexto("Nenhum chamado registrado nesta conta.")
    }

    /** A dúvida A, pendente e confirmada pelo reenvio, conclui a operação aberta: o problema B escrito depois é outro chamado. */
    @Test
    fun reenvioConfirmadoDeixaOProximoEnvioRegistrarOutroChamado() {
        abrirCentralDeAjuda()
        tocar("Dúvida")
        preencher("Qual é a sua dúvida? *", "Como exportar a agenda")
        preencher("Explique sua dúvida com detalhes *", "Quero levar as viagens do mês para uma planilha.")
        servidor.parar()
        tocar("Enviar dúvida")
        regra.esperarTexto("Registrado no aparelho", 20_000)
        servidor.iniciar()
        tocar("Reenviar para a VEPC")
        regra.esperarTexto("Protocolo VEPC: VEPC-", 60_000)

        tocar("Problema")
        // Replacement clears anything the problem fields already hold before the new text goes in.
        regra.onNode(hasSetTextAction() and hasText("Resumo do problema *")).performScrollTo().performTextReplacement("Motorista some da escala")
        regra.onNode(hasSetTextAction() and hasText("Conte o que aconteceu *")).performScrollTo().performTextReplacement("O motorista escalado não aparece na viagem de amanhã.")
        tocar("Enviar relato de problema")
        // Two protocol lines mean the question and this problem were each confirmed.
        regra.waitUntil(60_000) { regra.onAllNodesWithText("Protocolo VEPC: VEPC-", substring = true).fetchSemanticsNodes().size == 2 }
        regra.onNodeWithText("Motorista some da escala").assertExists()

        val locais = chamadosDaConta()
        // Two distinct server protocols on the device: the confirmed resend did not carry over to
        // the new report.
        assertEquals(2, locais.map { it.protocoloServidor }.distinct().size)
        // Lists the server's tickets for the user behind this token as one string, so ids and
        // protocols can be searched in it.
        val noServidor = servidor.estado.listarChamados(servidor.estado.usuarioDoToken("Bearer token-uid-dono-aurora")).toString()
        assertTrue(locais.all { it.id in noServidor && it.protocoloServidor!! in noServidor })
    }
}

/** O gravador do aparelho escreve o áudio no arquivo de saída; a sombra do Robolectric não escreve nada, esta escreve 3 KB. */
@Implements(MediaRecorder::class)
class MicrofoneDeTeste : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        // Writes after super.start(), at the path the app set on the recorder, so the file exists
        // as soon as recording starts.
        File(outputPath).writeBytes(ByteArray(3000) { 7 })
    }
}
