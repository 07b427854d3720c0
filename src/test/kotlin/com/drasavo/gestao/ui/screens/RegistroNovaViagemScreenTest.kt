/*
 * Tests RegistroNovaViagemScreen on its own inside a compose rule. The screen gets plain mutable
 * states for the open form, the exit confirmation and the error text, plus a save callback that
 * collects trips into a list. Each test acts through the UI, then checks those states or the
 * places stored by EscolaRepository. The cases cover refusing an empty client, picking a catalogue
 * school and saving an own place, keeping same-name places in other cities, and discarding on
 * exit.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.data.local.EscolaItem
import com.drasavo.gestao.data.local.EscolaRepository
import com.drasavo.gestao.data.model.ViagemEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistroNovaViagemScreenTest {
    @get:Rule val regra = createComposeRule()

    /**
     * These states are handed to the screen, which changes them; the assertions read them back, as
     * in formAberto turning false after Descartar.
     */
    private val formAberto = mutableStateOf(true)
    private val confirmarSaida = mutableStateOf(false)
    private val erro = mutableStateOf<String?>(null)
    /**
     * The save callback appends each trip here, so an empty list proves nothing was saved.
     */
    private val salvas = mutableListOf<ViagemEntity>()

    private fun abrir() = regra.setContent {
        RegistroNovaViagemScreen(
            "uid-teste", null, null, emptyList(), mutableStateOf(false), formAberto, confirmarSaida, erro
        ) { v, _, _, _, _ -> salvas += v }
    }

    @Test
    fun clienteVazioERecusadoComMensagem() {
        abrir()
        // Saving with no client must set the error text and never call the save callback.
        regra.onNodeWithText("Salvar viagem").performScrollTo().performClick()
        assertEquals("Informe o nome do cliente.", erro.value)
        assertTrue(salvas.isEmpty())
    }

    @Test
    fun escolheEscolaDoCatalogoECadastraLocalProprio() {
        abrir()
        regra.onNodeWithText("Buscar escola").performClick()
        // The lower-case, unaccented "acacias" must find "Acácias", and picking the result must
        // show its address line.
        regra.onNodeWithText("Buscar escola ou local").performTextInput("acacias")
        regra.onNodeWithText("Escola Estadual de Ensino Médio Jardim das Acácias · Escola").performClick()
        regra.onNodeWithText("Rua das Acácias, 120 — Centro — Esteio").assertExists()

        regra.onNodeWithText("Local próprio").performClick()
        // Only the number is changed before saving, and the stored place must keep "1200" and be
        // marked personalizada.
        regra.onNodeWithText("Número").performTextReplacement("1200")
        regra.onNodeWithText("Salvar local").performClick()
        regra.waitForIdle()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val proprio = EscolaRepository.listarPersonalizadas(ctx, "uid-teste").single()
        assertEquals("1200", proprio.numero)
        assertTrue(proprio.personalizada)
    }

    /** A place of the same name in another city is another place: both stay in the catalogue. */
    @Test
    fun localProprioDeMesmoNomeEmOutraCidadeNaoApagaOAnterior() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Seeds an own place "Clube Aurora" in Canoas for the same user before the screen opens.
        EscolaRepository.salvarPersonalizada(ctx, "uid-teste", EscolaItem(id = "manual_1", nome = "Clube Aurora", cidade = "Canoas"))
        abrir()
        regra.onNodeWithText("Cliente").performTextInput("Clube Aurora")
        regra.onNodeWithText("Local próprio").performClick()
        regra.onNodeWithText("Cidade").performTextInput("Esteio")
        regra.onNodeWithText("Salvar local").performClick()
        regra.waitForIdle()
        // Saving a place with the same name in Esteio must not replace the Canoas one, so both
        // cities remain.
        assertEquals(setOf("Esteio", "Canoas"), EscolaRepository.listarPersonalizadas(ctx, "uid-teste").map { it.cidade }.toSet())
    }

    @Test
    fun sairPedeConfirmacaoEDescarta() {
        abrir()
        regra.onNodeWithText("Cliente").performTextInput("Grupo da Terceira Idade")
        // With a client typed, Cancelar asks for confirmation, and choosing Descartar must close
        // the form.
        regra.onNodeWithText("Cancelar").performScrollTo().performClick()
        regra.onNodeWithText("Descartar").performClick()
        regra.waitForIdle()
        assertFalse(formAberto.value)
    }
}
