/*
 * Drives the assistant chat through the whole app under Robolectric. A fake server environment
 * supplies the plan and financial entries, the local database is seeded with trips, and Compose
 * test actions type, tap and wait for text on screen. The server rule runs before the activity
 * rule (order 0, then 1), so each test sets its plan and data before entrar() logs in. The tests
 * cover refusal when the plan has no chat, answers about the agenda and receipts, and the dialogue
 * that saves a draft trip. They also cover dictation through SpeechRecognizer and through a speech
 * activity, the 500-character limit, scrolling to the newest answer, and the daily query limit
 * kept across reopening.
 */
package com.drasavo.gestao.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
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
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.PoliticaPlanosBeta
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import com.drasavo.gestao.responderVinculo
import com.drasavo.gestao.servidor.PlanoServidor
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Issue 11 pelo app: o chat do assistente aberto pelo Início, atrás da regra do plano. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AssistenteChatTest {
    @get:Rule(order = 0)
    val ambiente = AmbienteServidorTeste()
    /**
     * A getter, so each use reads the server held by the rule at that moment.
     */
    private val servidor get() = ambiente.servidor

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    /**
     * Trips are seeded into the local account scope derived from the owner's uid, the same scope
     * the test later reads back.
     */
    private val conta = VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")
    private val dao get() = AppDatabase.obter(ApplicationProvider.getApplicationContext()).viagemDao()
    /**
     * Tomorrow in São Paulo time, so "amanhã" in the questions matches the seeded trips' date even
     * when the JVM's default zone differs.
     */
    private val amanha = LocalDate.now(ZoneId.of("America/Sao_Paulo")).plusDays(1)

    private fun entrar() {
        regra.entrar()
        // Dismisses the agenda-link prompt with "Agora não" so it does not cover the home screen,
        // waiting up to 60 s for it.
        regra.responderVinculo("Agora não", 60_000)
    }

    /** Escreve no campo do chat e toca em Enviar. */
    private fun perguntar(texto: String) {
        regra.onNode(hasSetTextAction()).performTextReplacement(texto)
        regra.onNodeWithText("Enviar").performClick()
    }

    /** O cartão de mensagem do Início abre o chat com o texto escrito. */
    private fun perguntarPeloInicio(texto: String) {
        // The home message card is found by its placeholder text, because the screen may hold
        // other text fields.
        regra.onNode(hasSetTextAction() and hasText("Toque em um modelo abaixo")).performScrollTo().performTextInput(texto)
        regra.onNodeWithText("Continuar e escolher contato").performScrollTo().performClick()
    }

    @Test
    fun semChatNoPlanoOInicioRecusa() {
        // No plan is defined in this test, so the home card must show the refusal and no
        // "Assistente" screen may open.
        entrar()
        perguntarPeloInicio("quais viagens tenho amanhã?")
        regra.esperarTexto("Chat não incluído no plano desta empresa.", 60_000)
        regra.onNodeWithText("Assistente").assertDoesNotExist()
    }

    @Test
    fun conversaResponde_AgendaERecebimentos_EGravaORascunho() {
        // COMPLETO plan valid for 20 more days; with it the chat answers in this test.
        servidor.definirPlano("emp-aurora", PlanoServidor("COMPLETO", "NENHUM", true, LocalDate.now().plusDays(20).toString(), "pag-teste"))
        val dono = servidor.estado.usuarioDoToken("Bearer token-uid-dono-aurora")
        // A single receipt of 123400 cents dated today, which "quanto recebi este mês?" must later
        // show as 1.234,00.
        servidor.estado.gravarLancamento(
            dono, "fin-chat-1", "chave-chat-1",
            """{"viagem_id":"srv-aurora-002","tipo":"recebimento","valor_centavos":123400,"data_lancamento":"${LocalDate.now()}","descricao":"Sinal"}"""
        )
        runBlocking {
            dao.salvarViagensNoEscopo(conta, listOf(
                ViagemEntity("chat-1", conta, "Escola Sol", "Canoas", "Gramado", amanha.toString(), "07:00", null, null, "van", "propria", null, "confirmada"),
                ViagemEntity("chat-2", conta, "Clube Mar", "Esteio", "Torres", amanha.toString(), "09:30", null, null, "onibus", "propria", null, "confirmada"),
            ))
        }
        entrar()

        perguntarPeloInicio("quais viagens tenho amanhã?")
        regra.esperarTexto("Viagens para", 60_000)
        regra.onNodeWithText("Viagem 1 • Escola Sol").assertExists()
        regra.onNodeWithText("Viagem 2 • Clube Mar").assertExists()

        // Mensagem em branco: o Enviar fica desligado e nada entra na conversa.
        val antes = regra.onAllNodesWithText("", substring = true).fetchSemanticsNodes().size
        regra.onNode(hasSetTextAction()).performTextReplacement("   ")
        regra.onNodeWithText("Enviar").assertIsNotEnabled().performClick()
        regra.waitForIdle()
        assertEquals(antes, regra.onAllNodesWithText("", substring = true).fetchSemanticsNodes().size)

        perguntar("quanto recebi este mês?")
        regra.esperarTexto("Valor recebido líquido em caixa", 60_000)
        regra.esperarTexto("1.234,00", 60_000)

        val data = amanha.plusDays(30)
        // Answers the new-trip questions in order: client, origin, destination, a date 30 days
        // ahead in dd/MM/yyyy, time, vehicle, then "não sei"; waiting for idle after each keeps
        // the replies in order.
        listOf("nova viagem", "Coral Norte", "Canoas", "Bento Gonçalves", data.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")), "07:30", "van", "não sei")
            .forEach { perguntar(it); regra.waitForIdle() }
        regra.esperarTexto("CONFIRA ANTES DE SALVAR", 60_000)
        // After saving, the app moves to the company agenda; filtering by "Coral" must list the
        // trip, and the stored row must hold the date in ISO form, 07:30, van and "rascunho".
        perguntar("salvar rascunho")
        regra.esperarTexto("Viagem salva na agenda.", 60_000)
        regra.esperarTexto("Agenda da empresa", 60_000)
        regra.onNode(hasSetTextAction()).performTextInput("Coral")
        regra.esperarTexto("Coral Norte", 60_000)
        val salva = runBlocking { dao.listarViagensPorEmpresa(conta) }.single { it.clienteNome == "Coral Norte" }
        assertEquals(listOf(data.toString(), "07:30", "van", "rascunho"), listOf(salva.dataSaida, salva.horaSaida, salva.veiculo, salva.situacao))
    }

    private fun planoCompleto() =
        servidor.definirPlano("emp-aurora", PlanoServidor("COMPLETO", "NENHUM", true, LocalDate.now().plusDays(20).toString(), "pag-teste"))

    @Test
    fun perguntaDitadaPeloMicrofoneDoChat() {
        planoCompleto()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granting the microphone permission and registering a service for
        // RecognitionService.SERVICE_INTERFACE makes recognition available, so the microphone
        // button creates a recognizer.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val servico = ComponentName("com.exemplo.voz", "com.exemplo.voz.Reconhecedor")
        shadowOf(app.packageManager).addServiceIfNotPresent(servico)
        shadowOf(app.packageManager).addIntentFilterForService(servico, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        runBlocking {
            dao.salvarViagensNoEscopo(conta, listOf(
                ViagemEntity("voz-1", conta, "Escola Sol", "Canoas", "Gramado", amanha.toString(), "07:00", null, null, "van", "propria", null, "confirmada")
            ))
        }
        entrar()
        perguntarPeloInicio("olá")
        regra.esperarTexto("Você pode me perguntar sobre a situação das viagens", 60_000)
        regra.onNodeWithContentDescription("Gravar áudio").performClick()
        regra.waitForIdle()
        // The test acts as the recognizer: the last created recognizer delivers a result bundle,
        // which must appear as text before Enviar is tapped.
        val reconhecedor = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        reconhecedor.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("quais viagens tenho amanhã?"))
        })
        regra.esperarTexto("quais viagens tenho amanhã?", 60_000)
        regra.onNodeWithText("Enviar").performClick()
        regra.esperarTexto("Viagem 1 • Escola Sol", 60_000)
    }

    @Test
    fun chatVerificadoRecusaPerguntaLongaEConsultaOFinanceiro() {
        planoCompleto()
        val dono = servidor.estado.usuarioDoToken("Bearer token-uid-dono-aurora")
        servidor.estado.gravarLancamento(
            dono, "fin-chat-2", "chave-chat-2",
            """{"viagem_id":"srv-aurora-002","tipo":"recebimento","valor_centavos":56700,"data_lancamento":"${LocalDate.now()}","descricao":"Sinal"}"""
        )
        entrar()
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Notificações, voz e acessibilidade").performScrollTo().performClick()
        regra.onNodeWithText("Abrir assistente por voz").performScrollTo().performClick()
        regra.esperarTexto("Aurora Turismo e Fretamento", 60_000)

        // 501 characters is one above the 500 limit named in the refusal.
        regra.onNode(hasSetTextAction()).performTextInput("a".repeat(501))
        regra.onNodeWithText("Consultar").performClick()
        regra.esperarTexto("Pergunta muito longa (501 caracteres). O limite é de 500 caracteres por mensagem.", 60_000)
        // Só o campo guarda o texto recusado: nada entrou na conversa.
        assertEquals(1, regra.onAllNodesWithText("a".repeat(501)).fetchSemanticsNodes().size)

        regra.onNode(hasSetTextAction()).performTextReplacement("quanto recebi este mês?")
        regra.onNodeWithText("Consultar").performClick()
        regra.esperarTexto("Valor recebido líquido em caixa", 60_000)
        regra.esperarTexto("567,00", 60_000)

        // Ditado pelo botão Voz: o reconhecedor do sistema devolve a pergunta, que vai ao chat.
        regra.onNodeWithText("Voz").performClick()
        val atividade = shadowOf(regra.activity)
        // The Voz button starts the speech activity for a result; receiveResult sends back
        // EXTRA_RESULTS as if the user had spoken, and that question reaches the chat.
        val pedido = atividade.nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pedido.intent.action)
        atividade.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("qual a despesa deste mês?")))
        regra.esperarTexto("Despesas lançadas em", 60_000)

        // Estornos junto de outra rubrica pedem o resumo completo.
        consultar("estornos e despesas do mês")
        regra.esperarTexto("Resumo financeiro reconciliado", 60_000)
    }

    /** Mais → "Notificações, voz e acessibilidade" → "Abrir assistente por voz". */
    private fun abrirChatVerificado() {
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Notificações, voz e acessibilidade").performScrollTo().performClick()
        regra.onNodeWithText("Abrir assistente por voz").performScrollTo().performClick()
        regra.esperarTexto("Aurora Turismo e Fretamento", 60_000)
    }

    /** Escreve no campo do chat verificado e toca em Consultar. */
    private fun consultar(texto: String) {
        regra.onNode(hasSetTextAction()).performTextReplacement(texto)
        regra.onNodeWithText("Consultar").performClick()
    }

    /**
     * Fills the list past the screen height with fixed replies, then checks that the newest answer
     * is visible and the first question is not.
     */
    @Test
    fun chatVerificadoMostraARespostaMaisNova() {
        planoCompleto()
        entrar()
        abrirChatVerificado()
        // Pedidos de confirmação têm resposta fixa do próprio app; a lista passa da altura da tela.
        (1..6).forEach { consultar("confirmar viagem $it") }
        consultar("quanto recebi este mês?")
        regra.esperarTexto("Valor recebido líquido em caixa", 60_000)
        regra.onNodeWithText("Valor recebido líquido em caixa", substring = true).assertIsDisplayed()
        regra.onNodeWithText("confirmar viagem 1").assertIsNotDisplayed()
        // A aba tocada na barra inferior fecha o chat.
        regra.onNode(hasText("Agenda") and isSelectable()).performClick()
        regra.esperarTexto("Agenda da empresa")
        regra.onNodeWithText("Consultar").assertDoesNotExist()
    }

    @Test
    fun chatVerificadoGuardaAsConsultasDoDiaAoReabrir() {
        planoCompleto()
        entrar()
        abrirChatVerificado()
        // Uses up exactly the default daily limit with fixed-reply queries, then goes back and
        // reopens; the next query must hit the limit, so the count survives closing the screen.
        repeat(PoliticaPlanosBeta.LIMITE_CONSULTAS_IA_DIARIAS_PADRAO) { consultar("confirmar viagem") }
        regra.onNodeWithContentDescription("Voltar").performClick()
        abrirChatVerificado()
        consultar("confirmar viagem")
        regra.esperarTexto("Limite diário de ${PoliticaPlanosBeta.LIMITE_CONSULTAS_IA_DIARIAS_PADRAO} consultas do Chat IA atingido para hoje.")
    }
}
