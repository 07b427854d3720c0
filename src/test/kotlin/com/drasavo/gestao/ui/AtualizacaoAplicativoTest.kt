/*
 * Runs the in-app update flow end to end under Robolectric. The test publishes a version on the
 * server state, signs in, opens "Sobre o aplicativo", and then follows the launch-time check, the
 * manual check, the download and the handoff to the package installer. Before each test, the
 * shadow package manager is told that an archive sits at the exact path in the updates folder
 * where the download lands. That archive is signed with the signature whose SHA-256 goes into
 * every published version, so the package, version and certificate checks have something to match.
 * The server rule must run before the activity rule.
 */
package com.drasavo.gestao.ui

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.AmbienteServidorTeste
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.atualizacao.pastaAtualizacoes
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import com.drasavo.gestao.responderVinculo
import com.drasavo.gestao.servidor.VersaoPublicada
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Mais → "Sobre o aplicativo" → atualizações, e a consulta automática ao abrir, contra o servidor substituto. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AtualizacaoAplicativoTest {
    /**
     * Order 0 puts the server in place before the Compose rule at order 1 launches MainActivity,
     * which checks for updates soon after sign-in.
     */
    @get:Rule(order = 0)
    val ambiente = AmbienteServidorTeste()
    private val servidor get() = ambiente.servidor

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The signature bytes run 0 to 63. `certificado` is their SHA-256 written as lowercase hex,
     * two digits per byte, so it is 64 characters long. It must equal the digest of the signature
     * attached in pacoteNoAparelho, or the certificate check cannot pass.
     */
    private val assinatura = Signature(ByteArray(64) { it.toByte() })
    private val certificado = MessageDigest.getInstance("SHA-256").digest(assinatura.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Every published version carries versionCode 155, which is one above the installed 154
     * asserted in entrarEAbrirSobre, and a minimum supported code of 100. Only the name and the
     * mandatory flag vary between calls.
     */
    private fun versao(nome: String, obrigatoria: Boolean = false) = VersaoPublicada(
        channel = "comercial", applicationId = "com.drasavo.gestao", versionCode = 155, versionName = nome,
        minSupportedVersionCode = 100, minSdk = 26, mandatory = obrigatoria, signingCertSha256 = certificado
    )

    /**
     * `setCanRequestPackageInstalls(true)` makes the app see install requests as allowed. The
     * archive info is keyed by the absolute path of "vepc-gestao-v155.apk" inside
     * pastaAtualizacoes, so it only matches a file saved under exactly that name.
     */
    @Before fun pacoteNoAparelho() {
        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(true)
        // SigningInfo is built by reflection through its no-argument constructor, and its
        // signatures are then set through the shadow.
        val assinaturas = SigningInfo::class.java.getDeclaredConstructor().newInstance()
        shadowOf(assinaturas).setSignatures(arrayOf(assinatura))
        // The reported package name, code 155 and name 0.10.11-beta01 match what
        // versao("0.10.11-beta01") publishes.
        pm.setPackageArchiveInfo(File(pastaAtualizacoes(app), "vepc-gestao-v155.apk").absolutePath, PackageInfo().apply {
            packageName = "com.drasavo.gestao"; longVersionCode = 155; versionName = "0.10.11-beta01"; signingInfo = assinaturas
        })
    }

    /**
     * `depoisDeEntrar` runs after the link dialog is dismissed and before navigating, so a dialog
     * shown at launch can be handled on the home screen. The last line checks that the installed
     * build is 0.10.10-beta01, code 154.
     */
    private fun entrarEAbrirSobre(depoisDeEntrar: () -> Unit = {}) {
        regra.entrar()
        regra.responderVinculo("Agora não")
        depoisDeEntrar()
        regra.onNodeWithText("Mais").performClick()
        regra.onNodeWithText("Sobre o aplicativo").performScrollTo().performClick()
        regra.onNodeWithText("Versão instalada: 0.10.10-beta01 (código 154)").assertExists()
    }

    @Test
    fun versaoNovaAvisadaAoAbrirEBaixadaVerificadaEEntregueAoInstalador() {
        servidor.estado.publicarVersao(versao("0.10.11-beta01"))
        entrarEAbrirSobre {
            // A consulta automática da abertura avisa da versão nova; "Mais tarde" dispensa o aviso.
            regra.esperarTexto("Atualização disponível")
            regra.onNodeWithText("Mais tarde").performClick()
            regra.onNodeWithText("Atualização disponível").assertDoesNotExist()
        }
        regra.onNodeWithText("Verificar atualizações agora").performScrollTo().performClick()
        regra.esperarTexto("Nova atualização disponível")
        // Once the update is announced, the label "Atualizar agora" appears twice. The test
        // requires exactly two such nodes and clicks the second.
        regra.onAllNodesWithText("Atualizar agora").fetchSemanticsNodes().size.let { assertEquals(2, it) }
        regra.onAllNodesWithText("Atualizar agora")[1].performClick()
        regra.esperarTexto("Quase lá!")
        // `nextStartedActivity` takes the next recorded intent. Installing must go through
        // ACTION_VIEW with the APK MIME type and a content URI from the file provider's
        // "atualizacoes" path, not through a file path.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.drasavo.gestao.fileprovider/atualizacoes/vepc-gestao-v155.apk", intent.data.toString())
    }

    @Test
    fun mesmaVersaoJaAtualizadaObrigatoriaNaoSeAdiaEPacoteAlteradoEhRecusado() {
        // O servidor publica a versão instalada: a consulta automática não avisa e a manual diz que está atualizado.
        entrarEAbrirSobre()
        regra.onNodeWithText("O aplicativo já está na versão mais recente.").assertExists()
        regra.onNodeWithText("Verificar atualizações agora").performScrollTo().performClick()
        regra.esperarTexto("já está atualizado na versão 0.10.10-beta01 (código 154)")

        // With mandatory set, the dialog offers no "Mais tarde", so the update cannot be
        // postponed.
        servidor.estado.publicarVersao(versao("0.10.11-beta01", obrigatoria = true))
        regra.onNodeWithText("Verificar atualizações agora").performScrollTo().performClick()
        regra.esperarTexto("Atualização obrigatória")
        regra.onNodeWithText("Mais tarde").assertDoesNotExist()
        // O servidor troca o arquivo publicado com o mesmo nome: o SHA-256 deixa de conferir com o manifesto.
        servidor.estado.publicarVersao(versao("0.10.11-beta02", obrigatoria = true))
        // The download runs after the republish, so the file no longer matches the manifest.
        // Integrity fails, and no intent may reach the installer.
        regra.onAllNodesWithText("Atualizar agora")[1].performClick()
        regra.esperarTexto("Falha de integridade")
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
