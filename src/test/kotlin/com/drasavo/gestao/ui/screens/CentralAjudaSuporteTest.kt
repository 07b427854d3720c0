package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import com.drasavo.gestao.data.local.CategoriaAtendimentoSuporte
import com.drasavo.gestao.data.local.CentralAjudaRepository
import com.drasavo.gestao.data.local.ChamadoSuporteVepc
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import com.drasavo.gestao.data.local.RegistroFormularioSuporteDuravel
import com.drasavo.gestao.data.local.TipoManifestacaoSuporte
import com.drasavo.gestao.servidor.ChaveiroAndroidTeste
import com.drasavo.gestao.servidor.PermitirPatchHttp
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J46: o envio do formulário da Central de Ajuda, o histórico e a resposta da VEPC, contra o stand-in. */
@RunWith(RobolectricTestRunner::class)
class CentralAjudaSuporteTest {
    private lateinit var servidor: ServidorEmpresaSubstituto
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before fun iniciar() {
        PermitirPatchHttp.garantir()
        ChaveiroAndroidTeste.garantir()
        servidor = ServidorEmpresaSubstituto().iniciar()
    }
    @After fun parar() { FirebaseAuth.getInstance().signOut(); servidor.parar() }

    @Test
    fun enviaChamadoDeTextoVeNoHistoricoERecebeResposta() = runBlocking {
        val uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("dono@aurora.example", "aurora123").result.user!!.uid
        val ident = IdentificacaoEmpresaSuporte("conta-aurora", "emp-aurora", "Aurora Turismo", uid, "Dono")
        val prefs = CentralAjudaRepository.obterPreferences(ctx, ident.contaLocal)
        val transporte = CentralAjudaRepository.criarTransportePadrao(uid)
        val assunto = mutableStateOf("Não consigo confirmar viagem")
        val descricao = mutableStateOf("Ao tocar em confirmar, a viagem continua como rascunho.")
        val erro = mutableStateOf<String?>(null)
        val sucesso = mutableStateOf<String?>(null)
        val pendente = mutableStateOf<String?>(null)
        val chamados = mutableStateOf(emptyList<ChamadoSuporteVepc>())
        val aba = mutableStateOf("PROBLEMA")

        enviarChamado(
            ctx, ident, TipoManifestacaoSuporte.PROBLEMA, RegistroFormularioSuporteDuravel(ctx, prefs, ident),
            CategoriaAtendimentoSuporte.PROBLEMA, transporte, mutableStateOf(emptyList<AnexoChamadoSuporte>()),
            mutableStateOf<File?>(null), assunto, descricao, erro, prefs, chamados, aba, pendente, sucesso, mutableStateOf(true)
        )
        assertEquals(null, erro.value)
        assertEquals("HISTORICO", aba.value)
        assertEquals("", assunto.value)
        val enviado = chamados.value.single()
        assertTrue(enviado.confirmadoPeloServidor)
        assertTrue(enviado.protocoloServidor!!.startsWith("VEPC-"))

        servidor.estado.responderChamado(enviado.id, "Atualize o app e tente de novo.")
        sincronizarSuporteComServidor(prefs, ident, transporte!!, chamados, sucesso, pendente, erro, mutableStateOf(true))
        assertEquals("Atualize o app e tente de novo.", chamados.value.single().respostasVepc.single().mensagem)
    }
}
