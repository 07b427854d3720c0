package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.CalendarioLocalLogica
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/** Marca o dia no calendário e avisa a tela com a data ISO (yyyy-MM-dd). */
internal fun LocalDate.selecionar(onSelecionarData: (String) -> Unit, dia: MutableState<LocalDate>) {
    // The state changes before the callback runs, so the calendar redraws on the new day even if
    // the caller ignores the ISO string.
    dia.value = this
    onSelecionarData(toString())
}

@Composable
fun CalendarioViagensScreen(
    viagens: List<ViagemEntity>,
    dataCalendario: String,
    onSelecionarData: (String) -> Unit,
    onAbrirViagem: (ViagemEntity) -> Unit,
    onNovaViagem: () -> Unit,
    onVoltar: () -> Unit
) {
    val contexto = LocalContext.current
    // Without a key, dataCalendario is read only on first composition. After that, the selected
    // day lives in this state. Today's date in the São Paulo zone is the other input to
    // dataInicialSegura.
    val dia = remember { mutableStateOf(CalendarioLocalLogica.dataInicialSegura(dataCalendario, LocalDate.now(ZoneId.of("America/Sao_Paulo")))) }
    val mes = YearMonth.from(dia.value)
    // The pt-BR month name comes in lower case, so "março" becomes "Março", followed by " de " and
    // the year.
    val cabecalhoMes = mes.month.getDisplayName(TextStyle.FULL, Locale("pt", "BR")).replaceFirstChar { it.uppercase() } + " de ${mes.year}"
    // The departure counts per date are recomputed only when a different trip list arrives, not on
    // every day change.
    val datas = remember(viagens) { CalendarioLocalLogica.contarSaidas(viagens.map { it.dataSaida }) }
    // The plain string comparison with LocalDate.toString matches only trips whose dataSaida is
    // stored as yyyy-MM-dd. Trips at the same departure time fall back to id order.
    val doDia = viagens.filter { it.dataSaida == dia.value.toString() }
        .sortedWith(compareBy(CalendarioChaveHoraSaida, CalendarioChaveId))
    BackHandler(onBack = onVoltar)
    Scaffold(topBar = { CabecalhoTela("Calendário de viagens", aoVoltar = onVoltar) }, containerColor = FundoTela) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Card(Modifier.fillMaxWidth()) {
                // The day state itself is passed, so tapping a cell inside the card can change it
                // and trigger a redraw here.
                CalendarioViagensColumnContent(mes, dia, onSelecionarData, cabecalhoMes, contexto, viagens, datas)
            }
            if (doDia.isEmpty()) calendarioAvisoSemSaidas()
            // Each card gets its own handler bound to its trip.
            doDia.forEach { CartaoViagemCompacto(v = it, aoAbrir = CalendarioAbrirViagem(onAbrirViagem, it)) }
            Button(onClick = onNovaViagem, modifier = Modifier.fillMaxWidth(), content = calendarioConteudoNovaViagem)
        }
    }
}
