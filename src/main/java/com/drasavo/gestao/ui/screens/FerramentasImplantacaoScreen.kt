/*
 * Shows a setup screen with two modes, chosen by the `primeiroAcesso` flag: a first-access
 * credential change, and a read-only preview of trips pasted as CSV or group notes. The pasted
 * text, the CSV mode and the parsed `itens` are kept in `remember` state. Any edit to the text or
 * change of mode clears `itens`, so a preview always matches the current input. Parsing goes
 * through `ImportacaoViagensManager` with no existing records, and the screen never saves
 * anything.
 */
package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.drasavo.gestao.domain.ImportacaoViagensManager
import com.drasavo.gestao.domain.ItemImportacaoRevisao
import com.drasavo.gestao.security.AuthSessionManager
import kotlinx.coroutines.tasks.await

/**
 * All four values live only in `remember`, so they reset when this composable leaves composition.
 */
@Composable
fun FerramentasImplantacaoScreen(empresaId:String, onVoltar:()->Unit){val ctx=LocalContext.current;var primeiroAcesso by remember{mutableStateOf(false)};var texto by remember{mutableStateOf("")};var csv by remember{mutableStateOf(false)};var itens by remember{mutableStateOf(emptyList<ItemImportacaoRevisao>())}
// O Voltar do aparelho faz o mesmo que o "◀ Voltar" da tela aberta.
BackHandler{if(primeiroAcesso)primeiroAcesso=false else onVoltar()}
// While the flag is set, the credential flow replaces the whole screen, and clearing the flag
// returns to the preview.
if(primeiroAcesso){Column{TextButton(onClick={primeiroAcesso=false}){Text("◀ Voltar")}
// The server exchange reads the Firebase ID token without forcing a refresh and suspends on
// `await`; with no signed-in user, an empty token is sent. On success, the change is confirmed
// locally before the flow closes.
PrimeiroAcessoTrocaCredencialScreen(onTrocaConcluidaSucesso={AuthSessionManager.confirmarTrocaCredencialConcluidaNoServidor(ctx);primeiroAcesso=false},executarTrocaNoServidor={uf,senha,login->
val novaAgendaToken=FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token.orEmpty()
ImplantacaoAssistidaClient.concluirPrimeiroAcessoComTrocaObrigatoria("https://mobile-dev.workers.example",uf,novaAgendaToken,senha,login)
})}
// Returning here keeps the preview layout from drawing under the credential flow.
return}
// The column scrolls because it holds one card per parsed item, and that list has no upper bound.
Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){TextButton(onVoltar){Text("◀ Voltar")};Text("Implantação e revisão de viagens",style=MaterialTheme.typography.titleLarge)
Button(onClick={primeiroAcesso=true},modifier=Modifier.fillMaxWidth().heightIn(min=64.dp)){Text("Primeiro acesso/trocar credencial")}
Text("Importação para conferência. Esta prévia não salva nem confirma viagens. Para importar na agenda com deduplicação contra registros existentes, use Importar CSV em Dados e sincronização.")
// Items parsed in the other format no longer apply, so they are dropped.
Row{Checkbox(checked=csv,onCheckedChange={csv=it;itens=emptyList()});Text("Entrada CSV (12 colunas)")}
Text("CSV: cliente;telefone;passageiros;veículo;data saída;hora saída;data retorno;hora retorno;origem;paradas;destino;valor")
OutlinedTextField(value=texto,onValueChange={texto=it;itens=emptyList()},modifier=Modifier.fillMaxWidth(),label={Text("Cole CSV ou anotações do grupo")},minLines=4)
// CSV mode parses the whole text, while notes mode parses it line by line. Both pass an empty
// existing list, so no duplicate check takes place.
Button(onClick={itens=if(csv)ImportacaoViagensManager.importarCsvParaRevisao(texto,empresaId,emptyList()) else ImportacaoViagensManager.importarAnotacoesParaRevisao(texto.lines(),empresaId,emptyList())},modifier=Modifier.fillMaxWidth().heightIn(min=64.dp),enabled=texto.isNotBlank()){Text("Gerar revisão confirmada pelo usuário")}
// Null fields show a "pending" placeholder instead of a blank.
itens.forEach{Card(Modifier.fillMaxWidth()){Column(Modifier.padding(12.dp)){Text("${it.clienteNome?:"Cliente pendente"}: ${it.origem?:"Origem pendente"} → ${it.destino?:"Destino pendente"}");Text("Veículo: ${it.veiculoClasse}; saída: ${it.dataSaida?:"pendente"}; retorno: ${it.dataRetorno?:"pendente"}");Text("Pendências: ${it.camposPendentes.joinToString()}");Text("Revisão humana obrigatória. Duplicidade na agenda ainda não consultada.")}}}}}
