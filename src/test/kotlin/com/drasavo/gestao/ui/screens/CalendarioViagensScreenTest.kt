/*
 * Opens the trip calendar from the home screen of MainActivity, moves one month ahead and checks
 * day 5. The first test checks that a trip seeded on that day is listed and that Voltar closes the
 * calendar. The second checks that a new trip started from that day takes it as its departure
 * date. Rule order 0 signs out before the activity launches, so each test starts signed out.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.drasavo.gestao.MainActivity
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.entrar
import com.drasavo.gestao.esperarTexto
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarioViagensScreenTest {
    @get:Rule(order = 0)
    val semSessao = object : ExternalResource() {
        override fun before() = FirebaseAuth.getInstance().signOut()
    }

    @get:Rule(order = 1)
    val regra = createAndroidComposeRule<MainActivity>()

    @Test
    fun abreOCalendarioDoInicioMudaDeMesEListaAsSaidasDoDia() {
        // withDayOfMonth(5) always fits: from 31 January, plusMonths(1) gives the last day of
        // February, and then day 5 of February.
        val proximoMes = LocalDate.now().plusMonths(1).withDayOfMonth(5)
        val conta = VinculoAgendaLocal.contaLocalDo("uid-dono-aurora")
        runBlocking {
            // Saved before sign-in, so the calendar sees the trip when it first loads.
            AppDatabase.obter(ApplicationProvider.getApplicationContext<Context>()).viagemDao().salvarViagensNoEscopo(
                conta,
                listOf(ViagemEntity("calendario-1", conta, "Clube Mar", "Centro", "Praia", proximoMes.toString(), "07:00", null, null, "van", "propria", null, "rascunho"))
            )
        }
        regra.entrar()
        regra.esperarTexto("Calendário", 60_000)
        regra.onNodeWithText("Calendário", substring = true).performScrollTo().performClick()
        regra.onNodeWithContentDescription("Próximo mês").performClick()
        // "5 de " also matches days 15 and 25, so several nodes come back; index 0 is taken as day
        // 5.
        regra.onAllNodes(hasContentDescription("5 de ", substring = true))[0].performClick()
        regra.onNodeWithText("Clube Mar", substring = true).performScrollTo().assertExists()
        regra.onNodeWithContentDescription("Voltar").performClick()
        // Once Voltar is pressed, the calendar title must be gone.
        regra.onNodeWithText("Calendário de viagens").assertDoesNotExist()
    }

    @Test
    fun novaViagemDoDiaDoCalendarioComecaNesseDia() {
        val dia = LocalDate.now().plusMonths(1).withDayOfMonth(5)
        regra.entrar()
        regra.esperarTexto("Calendário")
        regra.onNodeWithText("Calendário", substring = true).performScrollTo().performClick()
        regra.onNodeWithContentDescription("Próximo mês").performClick()
        regra.onAllNodes(hasContentDescription("5 de ", substring = true))[0].performClick()
        regra.onNodeWithText("+ Nova viagem").performScrollTo().performClick()
        regra.esperarTexto("Data de saída")
        // The departure field starts filled with the chosen day in dd/MM/yyyy form, day 05 of next
        // month.
        regra.onNodeWithText(dia.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).performScrollTo().assertExists()
    }
}
