/*
 * Shows a read-only, paginated list of trips fetched from the remote server for the user's
 * company. On entry and on "Atualizar" it loads offset 0 and replaces the list; the load-more
 * button passes the server's next offset, and that page is appended and de-duplicated by id. Each
 * load first re-reads the identity and aborts if the company differs from the one already shown.
 * All state is remembered per uid, so a different uid starts from empty values.
 */
package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.dto.ViagemDto
import com.drasavo.gestao.data.remote.EmpresaOficial
import com.drasavo.gestao.data.remote.ErroServidor
import com.drasavo.gestao.data.remote.ServidorMelTur
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

@Composable
fun AgendaOficialScreen(
    uid: String,
    onVoltar: () -> Unit
) {
    BackHandler(onBack = onVoltar)
    val scope = rememberCoroutineScope()
    var empresa by remember(uid) { mutableStateOf<EmpresaOficial?>(null) }
    var viagens by remember(uid) { mutableStateOf<List<ViagemDto>>(emptyList()) }
    var proxima by remember(uid) { mutableStateOf<Int?>(null) }
    var carregando by remember(uid) { mutableStateOf(false) }
    var aviso by remember(uid) { mutableStateOf<String?>(null) }
    // Returns at once while a load is running or the server is unconfigured. Because carregando is
    // set before the coroutine starts, a second tap in the same frame cannot start an overlapping
    // request.
    fun carregar(offset: Int) {
        if (carregando || !ServidorMelTur.configurado) return
        carregando = true
        aviso = null
        scope.launch {
            try {
                val identidade = ServidorMelTur.identidade(uid)
                // The session's company must not change between pages
                if (empresa != null && empresa?.id != identidade.empresa.id) {
                    viagens = emptyList()
                    proxima = null
                    // Throwing here lands in the ErroServidor catch, so this message becomes the
                    // aviso. The stored empresa keeps the earlier company, so every later load
                    // fails this same check until uid changes.
                    throw ErroServidor(409, "A empresa da sessão mudou. Lista descartada.")
                }
                empresa = identidade.empresa
                val pagina = ServidorMelTur.viagens(uid, identidade.empresa.id, offset)
                // An offset of 0 replaces the list, and any other offset appends to it. For
                // example, if ids 1–10 are shown and the next page returns 10–19, the result has
                // 19 entries. distinctBy keeps the first occurrence, so the already-listed copy of
                // id 10 wins.
                viagens = if (offset == 0) pagina.viagens else (viagens + pagina.viagens).distinctBy { it.id }
                // A null next offset hides the load-more button further down.
                proxima = pagina.proximoOffset
            } catch (e: ErroServidor) {
                aviso = e.message
            } catch (e: Exception) {
                aviso = "Não foi possível conectar. Verifique a rede e tente novamente."
            } finally {
                // This runs on every path, including the company-mismatch throw, so the buttons
                // and progress indicator always return to idle.
                carregando = false
            }
        }
    }
    // Keyed on uid, so recomposition does not reload; only a new uid triggers a fresh first page.
    LaunchedEffect(uid) { carregar(0) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OutlinedButton(onClick = onVoltar) { Text("Voltar") }
        Text("Agenda do servidor • somente leitura", fontSize = 22.sp)
        Text(
            empresa?.nome ?: if (carregando) "Verificando acesso…" else "Conexão com a agenda oficial",
            fontSize = 18.sp
        )
        if (!ServidorMelTur.configurado) {
            Text("Conexão com servidor ainda não configurada. Os rascunhos locais continuam separados.")
        }
        Text("Atenção: o Google Sheets ainda NÃO está sincronizado com o D1. Esta lista pode estar incompleta. Nenhuma alteração será feita no servidor.")
        aviso?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedButton(onClick = { carregar(0) }, enabled = !carregando && ServidorMelTur.configurado) {
            Text("Atualizar")
        }
        if (carregando) CircularProgressIndicator()
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            viagens.forEach { viagem ->
                val entrada = runCatching {
                    // Only ISO year-month-day text is reformatted to day/month/year. Anything that
                    // fails to parse is shown exactly as received instead of crashing the list.
                    LocalDate.parse(viagem.dataSaida)
                        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                }.getOrDefault(viagem.dataSaida)
                val fim = viagem.dataFimServico?.let { dia ->
                    runCatching {
                        LocalDate.parse(dia).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                    }.getOrDefault(dia)
                }
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(
                            "$entrada • ${viagem.horaSaida ?: "horário a conferir"}",
                            fontSize = 18.sp
                        )
                        Text("${viagem.origem} → ${viagem.destino}")
                        Text("${viagem.clienteNome} • ${viagem.veiculo} • ${viagem.situacao}")
                        // The end is shown only when both the end date and end time are present.
                        // Either one missing prints "a conferir".
                        Text("Fim real do serviço: ${if (fim != null && viagem.horaFimServico != null) "$fim às ${viagem.horaFimServico}" else "a conferir"}", fontSize = 12.sp)
                    }
                }
            }
            if (proxima != null) {
                OutlinedButton(
                    onClick = { proxima?.let { novoOffset -> carregar(novoOffset) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !carregando
                ) {
                    Text("Carregar próximos 10")
                }
            }
        }
    }
}
