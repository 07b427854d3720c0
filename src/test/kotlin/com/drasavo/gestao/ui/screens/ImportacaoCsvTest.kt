/*
 * Tests CSV import and undo. Each test starts with no Firebase session and closes the app database
 * afterwards. lote writes an already-imported batch straight into Room so that undo has something
 * to remove. escolherArquivo answers the system file picker through Robolectric shadows, serving
 * the CSV text as the content of a content URI. The three tests cover the agenda preview and undo,
 * loading the official base and undo from the Mais screen, and the deployment tools. The
 * deployment tools test checks review of a pasted CSV and a first-access credential change against
 * a company server started in-process.
 */
package com.drasavo.gestao.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import com.drasavo.gestao.security.AuthSessionManager
import com.drasavo.gestao.servidor.ChaveiroAndroidTeste
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ImportacaoCsvTest {
    /**
     * Order 0 runs before the activity starts. It calls ChaveiroAndroidTeste.garantir() and signs
     * Firebase out, so every test must call regra.entrar() itself.
     */
    @get:Rule(order = 0)
    val semSessao = object : ExternalResource() {
        override fun before() { ChaveiroAndroidTeste.garantir(); FirebaseAuth.getInstance().signOut() }
        // Runs after the inner activity rule has finished, so the database is closed only once
        // nothing uses it.
        override fun after() = fecharBancoDoApp()
    }

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    /**
     * Must match the account regra.entrar() signs into, because both lote and the final DAO checks
     * filter by it.
     */
    private val conta = VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")
    /**
     * Looked up through the application context on every access, so it works before the activity
     * exists and after it is recreated.
     */
    private val dao get() = AppDatabase.obter(ApplicationProvider.getApplicationContext<Context>()).viagemDao()

    /**
     * Scrolls the one scrollable container until a node containing the text is composed. The lazy
     * list composes only what is on screen, so a plain text lookup would miss entries further
     * down. onNode fails if more than one scrollable is present.
     */
    private fun rolarAte(texto: String) =
        regra.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texto, substring = true))

    /** Responde ao seletor de arquivos que o botão abriu com o arquivo [nome] de conteúdo [csv]. */
    private fun escolherArquivo(nome: String, csv: String) {
        // Registering the stream on the shadow ContentResolver makes opening this URI return the
        // CSV bytes.
        val uri = Uri.parse("content://teste/$nome")
        shadowOf(regra.activity.contentResolver).registerInputStream(uri, csv.byteInputStream())
        // The request the import button just started. This must run after that click, or there is
        // no request to answer.
        val pedido = shadowOf(regra.activity).nextStartedActivityForResult
        // Delivers RESULT_OK with the URI as the picker's data, on the UI thread where results are
        // handled.
        regra.runOnUiThread { shadowOf(regra.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /**
     * Inserts the trips as already imported, with ids imp0, imp1 and so on, three days ahead and
     * confirmed. It then registers batch "lote-1" whose payload is the JSON list of those same
     * trips.
     */
    private fun lote(conta: String, vararg clientes: String) = runBlocking {
        val dia = LocalDate.now().plusDays(3).toString()
        val viagens = clientes.mapIndexed { i, cliente ->
            ViagemEntity("imp$i", conta, cliente, "Centro", "Serra", dia, "08:00", null, null, "van", "propria", null, "confirmada")
        }
        dao.inserirViagensImportadas(viagens)
        // encodeDefaults writes every property, including those left at their default values, into
        // the stored list.
        dao.registrarLote(LoteImportacaoEntity("lote-1", conta, 1L, Json { encodeDefaults = true }.encodeToString(viagens)))
    }

    /**
     * Um lote de duas viagens já importado fica na agenda; o CSV de quatro viagens (uma sem cliente)
     * chega à prévia, que o recusa pelos cabeçalhos (a regex do normalizador e os padrões do leitor
     * são literais ocultos); um arquivo vazio tem a sua mensagem; desfazer o lote tira as duas viagens.
     */
    @Test
    fun escolheCsvVePreviaEDesfazOUltimoLote() {
        val dia = LocalDate.now().plusDays(3).toString()
        // A two-trip batch: the undo message later has to report 2.
        lote(conta, "Escola Rio", "Clube Vale")
        regra.entrar()
        regra.onNodeWithText("Agenda").performClick()
        regra.esperarTexto("Escola Rio")

        rolarAte("Importar CSV")
        regra.onNodeWithText("Importar CSV", substring = true).performClick()
        // Semicolon-separated file with four data rows, one of them without a client.
        escolherArquivo("viagens.csv", "CLIENTE;ORIGEM;DESTINO;DATA_SAIDA\nEscola Sol;Centro;Praia;$dia\nClube Mar;Centro;Praia;$dia\n" +
            ";Centro;Serra;$dia\nGrupo Lua;Centro;Lago;$dia\n")
        regra.esperarTexto("PRÉVIA DA IMPORTAÇÃO ASSISTIDA")
        rolarAte("Cabeçalhos obrigatórios ausentes")
        // A rejected file counts zero trips and offers no load button.
        regra.onNodeWithText("Total de viagens no arquivo: 0").assertExists()
        regra.onNodeWithText("Carregar", substring = true).assertDoesNotExist()

        rolarAte("Importar CSV")
        regra.onNodeWithText("Importar CSV", substring = true).performClick()
        // An empty file must produce its own message instead of a preview.
        escolherArquivo("vazio.csv", "")
        regra.esperarTexto("Arquivo CSV vazio.")
        rolarAte("Descartar prévia")
        // The preview is discarded before the undo flow is started.
        regra.onNodeWithText("Descartar prévia").performClick()

        rolarAte("Desfazer última importação")
        regra.onNodeWithText("Desfazer última importação").performClick()
        regra.onNodeWithText("Desfazer").performClick()
        // Undo removes both trips from lote. The agenda card and the undo button both disappear,
        // since no batch is left to undo.
        regra.esperarTexto("Importação desfeita: 2 viagem(ns) removida(s).")
        regra.onNodeWithText("Escola Rio", substring = true).assertDoesNotExist()
        regra.onNodeWithText("Desfazer última importação").assertDoesNotExist()
    }

    /**
     * Pelo Mais (Dados e sincronização) de uma empresa Mel Tur: a base oficial só carrega depois de o
     * proprietário confirmar, e a prévia dela sai na agenda com a mesma recusa de cabeçalhos; o
     * "Importar CSV" do Mais abre o seletor (aspas não fechadas têm a sua mensagem); o desfazer do
     * Mais abre a confirmação na agenda.
     */
    @Test
    fun maisCarregaBaseOficialImportaCsvEDesfazLote() {
        // A one-trip batch, so the undo from the Mais screen must report 1.
        lote(conta, "Escola Rio")
        regra.entrar()
        regra.esperarTexto("Atalhos operacionais")
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Minha empresa e veículos").performClick()
        // Only one node is both editable and labelled with the trade-name hint. The company is
        // renamed before the owner area is opened.
        regra.onNode(hasSetTextAction() and hasText("Nome Fantasia da Empresa")).performTextReplacement("Mel Tur Fretamentos")
        regra.onNodeWithText("Salvar Dados da Empresa").performScrollTo().performClick()
        regra.onNodeWithText("Dados de Minha Empresa salvos com sucesso.").assertExists()

        regra.onNodeWithText("Início").performClick()
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Dados e sincronização").performScrollTo().performClick()
        regra.onNodeWithText("Área do proprietário").performScrollTo().performClick()
        // The official-base button stays disabled until the owner turns on the only toggle in that
        // area.
        regra.onNodeWithText("Carregar base oficial (25 viagens)").performScrollTo().assertIsNotEnabled()
        regra.onNode(isToggleable()).performClick()
        regra.onNodeWithText("Carregar base oficial (25 viagens)").assertIsEnabled().performClick()
        regra.esperarTexto("PRÉVIA DA IMPORTAÇÃO ASSISTIDA")
        rolarAte("Cabeçalhos obrigatórios ausentes")
        // The header rejection names CLIENTE among the expected columns.
        regra.onNodeWithText("CLIENTE", substring = true).assertExists()

        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Dados e sincronização").performScrollTo().performClick()
        regra.onNodeWithText("Importar CSV", substring = true).performScrollTo().performClick()
        // A quote opened in the first data field is never closed, which must yield the
        // unclosed-quote message.
        escolherArquivo("aspas.csv", "CLIENTE;ORIGEM;DESTINO;DATA_SAIDA\n\"Escola Sol;Centro;Praia;2027-01-05\n")
        regra.esperarTexto("Aspas não fechadas no CSV.")

        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Dados e sincronização").performScrollTo().performClick()
        regra.onNodeWithText("Desfazer última importação").performScrollTo().performClick()
        regra.onNodeWithText("Desfazer").performClick()
        regra.esperarTexto("Importação desfeita: 1 viagem(ns) removida(s).")
        // Beyond the on-screen message, Room must no longer hold the batch's trip.
        assertTrue(runBlocking { dao.listarViagensPorEmpresa(conta) }.none { it.clienteNome == "Escola Rio" })
    }

    /**
     * Ferramentas de implantação (Mais → Dados e sincronização): o CSV colado vira cartões de revisão
     * com as pendências de cada viagem; no primeiro acesso, a credencial temporária errada é recusada
     * pelo servidor e a certa troca a senha, no servidor e na sessão do aparelho.
     */
    @Test
    fun ferramentasRevisamCsvColadoETrocamCredencialNoPrimeiroAcesso() {
        // The server starts before sign-in and is stopped in finally, even when an assertion
        // fails.
        val servidor = ServidorEmpresaSubstituto().iniciar()
        try {
            val amanha = LocalDate.now().plusDays(1).toString()
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            // Signs in with a temporary credential. The session manager is expected to flag that
            // it must be replaced within 15 s.
            regra.entrar("novo@aurora.example", "Provisoria-2027")
            regra.esperarTexto("Atalhos operacionais")
            regra.waitUntil(15_000) { AuthSessionManager.exigeTrocaCredencialTemporaria(ctx) }
            regra.onNodeWithText("Mais").performClick()
            regra.onNodeWithText("Dados e sincronização").performScrollTo().performClick()
            regra.onNodeWithText("Implantação e revisão de viagens").performScrollTo().performClick()

            regra.onNode(isToggleable()).performClick()
            // Twelve columns. The first row is complete. The second lacks the client, phone,
            // return hour and value, and uses relative words for its dates.
            regra.onNode(hasSetTextAction()).performTextInput(
                "cliente;telefone;passageiros;veiculo;data saida;hora saida;data retorno;hora retorno;origem;paradas;destino;valor\n" +
                    "Escola Sol;46999990000;30;van;amanhã;08:00;depois de amanhã;18:00;Centro;Praça;Praia;R$ 1.250,50\n" +
                    ";;12;ônibus;amanhã;07:00;amanhã;;Centro;;Serra;\n"
            )
            regra.onNodeWithText("Gerar revisão confirmada pelo usuário").performScrollTo().performClick()
            regra.onNodeWithText("Escola Sol: Centro → Praia").performScrollTo().assertExists()
            regra.onNodeWithText("Cliente pendente: Centro → Serra").performScrollTo().assertExists()
            // Both relative dates of the second row resolve to tomorrow's ISO date, and the
            // vehicle type is shown capitalised.
            regra.onNodeWithText("Veículo: Ônibus; saída: $amanha; retorno: $amanha").assertExists()
            // Pending fields are listed as hora_retorno, then cliente.
            regra.onNodeWithText("Pendências: hora_retorno, cliente").assertExists()
            // Separado por vírgulas: a vírgula entre aspas fica no campo.
            regra.onNode(hasSetTextAction()).performTextReplacement("Escola Mar,46999990000,20,van,amanhã,08:00,amanhã,18:00,\"Centro, Rua A\",,Praia,\"R$ 900,00\"")
            regra.onNodeWithText("Gerar revisão confirmada pelo usuário").performScrollTo().performClick()
            regra.onNodeWithText("Escola Mar: Centro, Rua A → Praia").performScrollTo().assertExists()

            regra.onNodeWithText("Primeiro acesso/trocar credencial").performScrollTo().performClick()
            // Finds a field by its label and appends the text to it.
            fun campo(rotulo: String, texto: String) = regra.onNode(hasSetTextAction() and hasText(rotulo)).performTextInput(texto)
            campo("Código do convite", "convite-aurora-0001")
            // The temporary credential differs from the one used to sign in, so the server must
            // refuse it with its own message.
            campo("Credencial temporária", "Provisoria-2026")
            campo("Nova senha", "NovaSenha-2027")
            campo("Confirmar nova senha", "NovaSenha-2027")
            regra.onNodeWithText("Confirmar Minha Nova Senha").performClick()
            regra.esperarTexto("Credencial temporária incorreta.")
            campo("Credencial temporária", "Provisoria-2027")
            campo("Nova senha", "NovaSenha-2027")
            campo("Confirmar nova senha", "NovaSenha-2027")
            regra.onNodeWithText("Confirmar Minha Nova Senha").performClick()
            // After a successful change the form closes and the tools screen with its review
            // button is shown again.
            regra.esperarTexto("Gerar revisão confirmada pelo usuário")

            // The change has to reach both sides: the local session no longer requires a change,
            // and the server's user record, looked up by its bearer token, now has
            // "status_credencial" set to "definitiva".
            assertFalse(AuthSessionManager.exigeTrocaCredencialTemporaria(ctx))
            val usuario = servidor.estado.identidade(servidor.estado.usuarioDoToken("Bearer token-uid-novo-aurora"))["usuario"].toString()
            assertTrue(usuario, usuario.contains("\"status_credencial\":\"definitiva\""))
        } finally {
            servidor.parar()
        }
    }
}
