/*
 * Checks two things against a ServidorEmpresaSubstituto started fresh for each test: linking a
 * local agenda to a company, and the paged company agenda. Tests sign in through FirebaseAuth with
 * fixed accounts and pass the resulting uid to the code under test. @After signs out before
 * stopping the server, so no session carries over to the next test.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.data.remote.ServidorMelTur
import com.drasavo.gestao.servidor.ServidorEmpresaSubstituto
import com.google.firebase.auth.FirebaseAuth
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J40 (vincular a agenda local à empresa) e J44 (agenda do servidor), contra o stand-in do servidor. */
@RunWith(RobolectricTestRunner::class)
class AgendaServidorTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var servidor: ServidorEmpresaSubstituto

    @Before fun iniciar() { servidor = ServidorEmpresaSubstituto().iniciar() }
    @After fun parar() { FirebaseAuth.getInstance().signOut(); servidor.parar() }

    /**
     * Returns the uid of the signed-in user; the !! fails the test when no user comes back.
     */
    private fun entrar(email: String, senha: String): String =
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, senha).result.user!!.uid

    /**
     * Takes the SHA-256 of the uid and writes its first 16 bytes as two-digit lowercase hex, so
     * the id is the prefix plus 32 characters.
     */
    private fun contaLocal(uid: String) = "vepc_ensaio_" + MessageDigest.getInstance("SHA-256")
        .digest(uid.toByteArray()).take(16).joinToString("") { "%02x".format(it) }

    /** O diálogo de vínculo com a identidade de [uid], voltando o erro ou a mensagem de sucesso. */
    private fun vincular(uid: String, identidade: IdentidadeOficial): Pair<String?, String?> {
        // The action reports through these states: gravando while it works, then either erro or
        // sucesso.
        val gravando = mutableStateOf(false)
        val erro = mutableStateOf<String?>(null)
        val sucesso = mutableStateOf<String?>(null)
        // Runs in a Dispatchers.IO scope, so this call returns before the work ends.
        VincularAgendaEmpresa(
            CoroutineScope(Dispatchers.IO), gravando, ApplicationProvider.getApplicationContext(), uid, contaLocal(uid),
            identidade, mutableStateOf(null), sucesso, erro, mutableStateOf(identidade)
        ).invoke()
        // Polls for up to 10 s until gravando drops back to false; after that, erro and sucesso
        // hold the outcome.
        compose.waitUntil(10_000) { !gravando.value }
        return erro.value to sucesso.value
    }

    @Test
    fun donoVinculaAAgendaEUsuarioDeOutraEmpresaERecusado() {
        val dono = entrar("dono@aurora.example", "aurora123")
        val identidadeAurora = runBlocking { ServidorMelTur.identidade(dono) }
        // A null error means the owner's own identity was accepted.
        assertEquals(null, vincular(dono, identidadeAurora).first)

        val outro = entrar("dono@horizonte.example", "horizonte123")
        // The owner of a second company presenting the first company's identity is refused with
        // this message.
        assertEquals("Confira o proprietário e a empresa autenticada.", vincular(outro, identidadeAurora).first)
    }

    @Test
    fun agendaDoServidorPaginaAsDozeViagensDaEmpresa() {
        val uid = entrar("dono@aurora.example", "aurora123")
        compose.setContent { AgendaOficialScreen(uid = uid, onVoltar = {}) }
        // Exactly one "Carregar próximos 10" button means the first page has loaded and more trips
        // remain.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Carregar próximos 10").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Escola Estadual Santa Rita", substring = true).assertExists()
        compose.onNodeWithText("Carregar próximos 10").performScrollTo().performClick()
        // The button disappears once the server has no further page.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Carregar próximos 10").fetchSemanticsNodes().size == 0 }
        compose.onNodeWithText("Congresso Regional de Professores", substring = true).assertExists()
        // Trips of the other company never appear in this company's agenda.
        compose.onNodeWithText("Escola Técnica Horizonte", substring = true).assertDoesNotExist()
    }
}
