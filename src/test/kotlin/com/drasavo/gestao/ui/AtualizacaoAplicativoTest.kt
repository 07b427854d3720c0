package com.drasavo.gestao.ui

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.atualizacao.pastaAtualizacoes
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.drasavo.gestao.servidor.VersaoPublicada
import com.drasavo.gestao.ui.screens.SecaoAtualizacoesAplicativo
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** "Sobre o aplicativo" → atualizações, contra o servidor substituto que publica a versão. */
@RunWith(RobolectricTestRunner::class)
class AtualizacaoAplicativoTest {
    @get:Rule val regra = createComposeRule()
    private lateinit var servidor: ServidorEmpresaSubstituto
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val assinatura = Signature(ByteArray(64) { it.toByte() })
    private val certificado = MessageDigest.getInstance("SHA-256").digest(assinatura.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun versao(nome: String, obrigatoria: Boolean = false) = VersaoPublicada(
        channel = "comercial", applicationId = "com.drasavo.gestao", versionCode = 155, versionName = nome,
        minSupportedVersionCode = 100, minSdk = 26, mandatory = obrigatoria, signingCertSha256 = certificado
    )

    @Before fun iniciar() {
        servidor = ServidorEmpresaSubstituto().iniciar()
        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(true)
        val assinaturas = SigningInfo::class.java.getDeclaredConstructor().newInstance()
        shadowOf(assinaturas).setSignatures(arrayOf(assinatura))
        pm.setPackageArchiveInfo(File(pastaAtualizacoes(app), "vepc-gestao-v155.apk").absolutePath, PackageInfo().apply {
            packageName = "com.drasavo.gestao"; longVersionCode = 155; versionName = "0.10.11-beta01"; signingInfo = assinaturas
        })
        regra.setContent { SecaoAtualizacoesAplicativo(empresaId = "emp-aurora") }
    }

    @After fun parar() = servidor.parar()

    private fun esperarTexto(texto: String) = regra.waitUntil(15_000) {
        regra.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun versaoNovaEhBaixadaVerificadaEEntregueAoInstalador() {
        servidor.estado.publicarVersao(versao("0.10.11-beta01"))
        regra.onNodeWithText("versão 0.10.10-beta01", substring = true).assertExists()
        regra.onNodeWithText("Verificar atualizações agora").performClick()
        esperarTexto("Nova atualização disponível")
        regra.onAllNodesWithText("Atualizar agora").fetchSemanticsNodes().size.let { assertEquals(2, it) }
        regra.onAllNodesWithText("Atualizar agora")[1].performClick()
        esperarTexto("Quase lá!")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.drasavo.gestao.fileprovider/atualizacoes/vepc-gestao-v155.apk", intent.data.toString())
    }

    @Test
    fun pacoteAlteradoNoServidorEhRecusadoEObrigatoriaNaoPodeSerAdiada() {
        servidor.estado.publicarVersao(versao("0.10.11-beta01", obrigatoria = true))
        regra.onNodeWithText("Verificar atualizações agora").performClick()
        esperarTexto("Atualização obrigatória")
        regra.onNodeWithText("Mais tarde").assertDoesNotExist()
        // O servidor troca o arquivo publicado com o mesmo nome: o SHA-256 deixa de conferir com o manifesto.
        servidor.estado.publicarVersao(versao("0.10.11-beta02", obrigatoria = true))
        regra.onAllNodesWithText("Atualizar agora")[1].performClick()
        esperarTexto("Falha de integridade")
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
