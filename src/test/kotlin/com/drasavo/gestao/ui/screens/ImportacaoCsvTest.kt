package com.drasavo.gestao.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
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
    @get:Rule(order = 0)
    val semSessao = object : ExternalResource() {
        override fun before() = FirebaseAuth.getInstance().signOut()
    }

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    private val conta = VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")
    private val dao get() = AppDatabase.obter(ApplicationProvider.getApplicationContext<Context>()).viagemDao()

    private fun ver(texto: String) = regra.waitUntil(5_000) {
        regra.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun rolarAte(texto: String) =
        regra.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texto, substring = true))

    /**
     * Um lote de duas viagens já importado fica na agenda; o CSV escolhido chega à prévia, que o
     * recusa pelos cabeçalhos (os padrões do leitor são literais ocultos); desfazer o lote tira
     * as duas viagens.
     */
    @Test
    fun escolheCsvVePreviaEDesfazOUltimoLote() {
        val dia = LocalDate.now().plusDays(3).toString()
        val lote = listOf("Escola Rio", "Clube Vale").mapIndexed { i, cliente ->
            ViagemEntity("imp$i", conta, cliente, "Centro", "Serra", dia, "08:00", null, null, "van", "propria", null, "confirmada")
        }
        runBlocking {
            dao.inserirViagensImportadas(lote)
            dao.registrarLote(LoteImportacaoEntity("lote-1", conta, 1L, Json { encodeDefaults = true }.encodeToString(lote)))
        }
        regra.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput("dono@aurora.example")
        regra.onNode(hasSetTextAction() and hasText("Senha")).performTextInput("aurora123")
        regra.onNodeWithText("Entrar").performClick()
        regra.onNodeWithText("Agenda").performClick()
        ver("Escola Rio")

        val uri = Uri.parse("content://teste/viagens.csv")
        val csv = "CLIENTE;ORIGEM;DESTINO;DATA_SAIDA\nEscola Sol;Centro;Praia;$dia\nClube Mar;Centro;Praia;$dia\n"
        shadowOf(regra.activity.contentResolver).registerInputStream(uri, csv.byteInputStream())
        rolarAte("Importar CSV")
        regra.onNodeWithText("Importar CSV", substring = true).performClick()
        val pedido = shadowOf(regra.activity).nextStartedActivityForResult
        regra.runOnUiThread { shadowOf(regra.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        ver("PRÉVIA DA IMPORTAÇÃO ASSISTIDA")
        rolarAte("Cabeçalhos obrigatórios ausentes")
        regra.onNodeWithText("Total de viagens no arquivo: 0").assertExists()
        regra.onNodeWithText("Descartar prévia").performClick()

        rolarAte("Desfazer última importação")
        regra.onNodeWithText("Desfazer última importação").performClick()
        regra.onNodeWithText("Desfazer").performClick()
        ver("Importação desfeita: 2 viagem(ns) removida(s).")
        regra.onNodeWithText("Escola Rio", substring = true).assertDoesNotExist()
        regra.onNodeWithText("Desfazer última importação").assertDoesNotExist()
    }
}
