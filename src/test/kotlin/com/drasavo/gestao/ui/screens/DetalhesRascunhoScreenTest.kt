/*
 * Opens trip details from a card on the agenda tab of MainActivity. It checks itinerary points, a
 * financial entry, the complementary record, observations, a voice edit of the departure time,
 * sharing and the edit form. Before each test the app signs out and ChaveiroAndroidTeste is
 * ensured. A ServidorEmpresaSubstituto then starts with a plan for "emp-aurora", and trip det-1 is
 * seeded with two outbound points. abrirDetalhes signs in, answers the link dialog and taps the
 * card. Results are checked on screen and in the database or repositories the screen writes to.
 */
package com.drasavo.gestao.ui.screens

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextReplacement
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
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.domain.ConfirmacaoObservacoesRegras
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import com.drasavo.gestao.responderVinculo
import com.drasavo.gestao.servidor.ChaveiroAndroidTeste
import com.drasavo.gestao.servidor.PlanoServidor
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.annotation.Config

/** Detalhes da viagem abertos pelo cartão da agenda: pontos, ficha, observações, voz, compartilhamento e um recebimento. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DetalhesRascunhoScreenTest {
    /**
     * Order 0 signs out before order 1 launches MainActivity, so each test starts at the login
     * screen.
     */
    @get:Rule(order = 0) val semSessao = object : ExternalResource() { override fun before() = FirebaseAuth.getInstance().signOut() }
    @get:Rule(order = 1) val regra = createAndroidComposeRule<MainActivity>()
    private lateinit var servidor: ServidorEmpresaSubstituto
    private val conta = VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")
    private val dao get() = AppDatabase.obter(ApplicationProvider.getApplicationContext<Context>()).viagemDao()

    @Before fun iniciar() {
        ChaveiroAndroidTeste.garantir()
        servidor = ServidorEmpresaSubstituto().iniciar()
        // The plan runs until 20 days from today, so it is current whenever the test runs.
        servidor.definirPlano("emp-aurora", PlanoServidor("PERSONALIZADO", "FINANCEIRO", true, LocalDate.now().plusDays(20).toString(), "pag-teste"))
        runBlocking {
            // det-1 leaves three days from today at 07:30; the voice test later changes this time.
            dao.salvarViagens(listOf(ViagemEntity("det-1", conta, "Escola Horizonte", "Canoas", "Torres", LocalDate.now().plusDays(3).toString(), "07:30", null, null, "van", "ida", 400000, "agendada")))
            // Two outbound ("ida") points in positions 1 and 2, shown as "1. Embarque" and "2.
            // Parada".
            dao.salvarPontosNoEscopo(conta, "det-1", listOf(
                PontoItinerarioEntity("p1", "det-1", "ida", 1, "embarque", "Praça Central", "Rua A, 10"),
                PontoItinerarioEntity("p2", "det-1", "ida", 2, "parada", "Posto Serra", "BR-101, km 5"),
            ))
        }
    }

    @After fun parar() = servidor.parar()

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * "Excluir" and "Salvar" also exist on the page behind the dialog; keeping only nodes inside a
     * dialog picks the dialog's button.
     */
    private fun naJanela(texto: String) = regra.onNode(hasText(texto) and hasAnyAncestor(isDialog()))

    /**
     * "Agora não" skips linking; with "Vincular" the test also waits for "Agenda associada" before
     * going on.
     */
    private fun abrirDetalhes(vinculo: String = "Agora não") {
        regra.esperarTexto("Entrar na sua conta")
        regra.entrar()
        // O plano (o financeiro dos detalhes) vem de /api/me, junto com o diálogo de vínculo.
        regra.responderVinculo(vinculo, 60_000)
        if (vinculo == "Vincular") regra.esperarTexto("Agenda associada", 60_000)
        regra.onNodeWithText("Agenda").performClick()
        // Scrolls the first scrollable container until the det-1 card can be reached.
        regra.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Escola Horizonte", substring = true))
        regra.onNodeWithText("Escola Horizonte", substring = true).performClick()
        regra.esperarTexto("Detalhes da viagem")
    }

    @Test
    fun abreDaAgendaMostraPontosERegistraRecebimento() {
        abrirDetalhes()
        regra.esperarTexto("1. Embarque — Praça Central")
        regra.esperarTexto("2. Parada — Posto Serra")

        regra.onNodeWithText("Registrar lançamento").performScrollTo().performClick()
        regra.onNode(hasSetTextAction() and hasText("Descrição")).performScrollTo().performTextInput("Sinal da escola")
        // "800,00" uses a decimal comma and is stored in centavos, so 800 reais become 80000.
        regra.onNode(hasSetTextAction() and hasText("Valor (R$)")).performScrollTo().performTextInput("800,00")
        regra.onNodeWithText("Salvar lançamento").performScrollTo().performClick()
        // Waits up to 15 s for the entry to reach the database, because the save does not finish
        // at once.
        regra.waitUntil(15_000) { runBlocking { dao.listarLancamentos(conta, "det-1") }.isNotEmpty() }
        regra.esperarTexto("• Receita")
        // single() also requires that exactly one entry was recorded for det-1.
        val gravado = runBlocking { dao.listarLancamentos(conta, "det-1") }.single()
        assertEquals(80000L, gravado.valorCentavos)
    }

    @Test
    fun editaFichaECompartilhaAViagem() {
        abrirDetalhes("Vincular")
        regra.onNodeWithText("Editar Dados").performScrollTo().performClick()
        regra.onNode(hasSetTextAction() and hasText("Contato/responsável da viagem")).performScrollTo().performTextInput("Marta Lima")
        regra.onNode(hasSetTextAction() and hasText("Passageiros")).performScrollTo().performTextInput("30")
        // Replacement puts exactly "2" in the field, whatever it held before.
        regra.onNode(hasSetTextAction() and hasText("Veículos")).performScrollTo().performTextReplacement("2")
        regra.onNodeWithText("Salvar complementos").performScrollTo().performClick()
        regra.esperarTexto("Contato do cliente: Marta Lima")
        regra.esperarTexto("Passageiros previstos: 30")
        regra.esperarTexto("(2 veículo(s))")
        // Reads the saved record back for this account and trip; the !! fails the test if nothing
        // was saved.
        val ficha = ConfiguracaoEmpresaRepository.obterFichaComplementar(ctx, conta, "det-1")!!
        assertEquals(listOf("Marta Lima", 30, 2), listOf(ficha.contatoCliente, ficha.quantidadePassageiros, ficha.quantidadeVeiculos))

        regra.onNodeWithText("Compartilhar viagem").performScrollTo().performClick()
        regra.waitForIdle()
        // The share goes through a chooser, and the ACTION_SEND intent with the message travels
        // inside its EXTRA_INTENT.
        val escolha = shadowOf(regra.activity).nextStartedActivity
        val envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        val texto = envio.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text must name the client, the contact entered above and the first point of the
        // itinerary.
        assertTrue(texto, "Cliente: Escola Horizonte" in texto && "Contato: Marta Lima" in texto && "Praça Central" in texto)
        // A mensagem leva o nome da empresa vinculada, nunca o id da conta local.
        assertTrue(texto, "AURORA TURISMO E FRETAMENTO" in texto && conta !in texto.lowercase())
    }

    @Test
    fun semVinculoCompartilhaComONomeDaEmpresaDeMais() {
        // Company data is saved locally before sign-in; with no link, the shared text uses this
        // name both upper-cased and as typed.
        ConfiguracaoEmpresaRepository.salvarDadosEmpresa(ctx, conta, DadosEmpresaConfig(nomeEmpresa = "Transportes Serra Azul"))
        abrirDetalhes()
        regra.onNodeWithText("Compartilhar viagem").performScrollTo().performClick()
        regra.waitForIdle()
        val envio = shadowOf(regra.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val texto = envio.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(texto, "TRANSPORTES SERRA AZUL" in texto && "Transportes Serra Azul" in texto && conta !in texto.lowercase())
    }

    @Test
    fun adicionaSobeEExcluiPontos() {
        abrirDetalhes()
        // Adds one point with the given role and waits for its "— name" line before returning.
        fun adicionar(nome: String, funcao: String) {
            regra.onNodeWithText("Adicionar ponto ao itinerário").performScrollTo().performClick()
            regra.onNodeWithText(funcao).performScrollTo().performClick()
            regra.onNode(hasSetTextAction() and hasText("Nome do local")).performScrollTo().performTextInput(nome)
            regra.onNodeWithText("Salvar ponto").performScrollTo().performClick()
            regra.esperarTexto("— $nome")
        }
        adicionar("Mirante do Morro", "Parada")
        adicionar("Hotel Torres", "Desembarque")
        // With four points (Praça Central, Posto Serra, Mirante do Morro, Hotel Torres), index 3
        // is Hotel Torres; moving it up gives Praça, Posto, Hotel, Mirante.
        regra.onAllNodesWithText("↑ Subir")[3].performScrollTo().performClick()
        regra.esperarTexto("3. Desembarque — Hotel Torres")
        // Index 1 is now Posto Serra; once the dialog confirms, Praça Central, Hotel Torres and
        // Mirante do Morro remain.
        regra.onAllNodesWithText("Excluir")[1].performScrollTo().performClick()
        naJanela("Excluir").performClick()
        // Polls until three outbound points remain in the database.
        regra.waitUntil(15_000) { runBlocking { dao.listarPontosPorSentido(conta, "det-1", "ida") }.size == 3 }
        val nomes = runBlocking { dao.listarPontosPorSentido(conta, "det-1", "ida") }.map { it.nomeLocal }
        assertEquals(listOf("Praça Central", "Hotel Torres", "Mirante do Morro"), nomes)
        // Mirante do Morro, last of the three, is renumbered to 3.
        regra.esperarTexto("3. Parada — Mirante do Morro")
    }

    // Um campo de texto num diálogo não fica ocioso com largura/altura nos qualificadores (robolectric#8460).
    @Config(qualifiers = "port")
    @Test
    fun registraEditaObservacaoEAplicaEdicaoPorVoz() {
        abrirDetalhes()
        // Salvar stays disabled while the observation field is empty.
        regra.onNodeWithText("Salvar").performScrollTo().assertIsNotEnabled()
        regra.onNode(hasSetTextAction() and hasText("Observação")).performScrollTo().performTextInput("Levar lista de alunos")
        regra.onNodeWithText("Salvar").performScrollTo().performClick()
        regra.esperarTexto("• Levar lista de alunos")
        // Takes the last "Editar" node, which the test expects to belong to the observation just
        // added.
        regra.onAllNodesWithText("Editar").fetchSemanticsNodes().size.let { regra.onAllNodesWithText("Editar")[it - 1] }.performScrollTo().performClick()
        // The edit dialog has one text field, and its whole text is replaced.
        regra.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Levar lista de alunos e crachás")
        naJanela("Salvar").performClick()
        regra.esperarTexto("• Levar lista de alunos e crachás")
        // Reads the stored observations for det-1, so the edit is checked in storage and not only
        // on screen.
        val textos = ConfirmacaoObservacoesRegras.listarObservacoes(ConfirmacaoObservacoesRegras.obterPreferencesObservacoes(ctx, conta), conta, "det-1").map { it.texto }
        assertTrue(textos.toString(), "Levar lista de alunos e crachás" in textos)

        val app = ApplicationProvider.getApplicationContext<Application>()
        // Grants the microphone and registers a recognition service, so SpeechRecognizer has one
        // to use.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.google.android.tts"; name = "Reconhecedor" }
        })
        regra.onNodeWithText("Falar").performScrollTo().performClick()
        regra.waitForIdle()
        val resultados = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("muda o horário de saída para 08:30")) }
        // Feeds the phrase to the latest recognizer's shadow as its recognition result.
        regra.runOnIdle { shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(resultados) }
        regra.onNodeWithText("Enviar").performScrollTo().performClick()
        regra.esperarTexto("Confirmar alteração por voz?")
        // The confirmation sets the seeded 07:30 against the spoken 08:30.
        regra.esperarTexto("07:30 ➔ 08:30")
        naJanela("Aplicar").performClick()
        regra.esperarTexto("às 08:30")
        // Polls until the stored departure time is 08:30.
        regra.waitUntil(15_000) { runBlocking { dao.listarViagensPorEmpresa(conta) }.single().horaSaida == "08:30" }
    }

    @Test
    fun abreOFormularioDeEdicaoPelosDetalhes() {
        // Rewrites det-1 with tipoOperacao "repassada_parceiro" before the screen opens, so the
        // details show the passed-on notice.
        runBlocking { dao.salvarViagens(listOf(dao.listarViagensPorEmpresa(conta).single().copy(tipoOperacao = "repassada_parceiro"))) }
        abrirDetalhes()
        regra.esperarTexto("Objetivo da viagem em rascunho")
        regra.onNodeWithText("Repassada a terceiro/parceiro. Causa operacional; não representa cobrança pendente.").assertExists()
        regra.onNodeWithText("Duplicar/editar este rascunho").performScrollTo().performClick()
        regra.esperarTexto("Editar viagem")
        // The edit form opens already filled with the trip's client.
        regra.onNode(hasSetTextAction() and hasText("Escola Horizonte", substring = true)).assertExists()
    }
}
