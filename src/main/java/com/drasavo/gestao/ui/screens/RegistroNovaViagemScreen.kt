/*
 * Builds the manual trip form used to create, edit or duplicate a trip. Every field is backed by a
 * form session saved to disk, so typed values survive leaving the screen. Field holders come from
 * lembrarCampoFormulario over one SessaoFormulario, while dialog and catalogue state is plain
 * remembered state that is lost when the form leaves composition. salvarFormulario builds a
 * ViagemEntity and a FichaComplementarViagem, validates them with AgendaRegras, may collect
 * availability warnings for a confirmation dialog, and finally runs ConfirmarSalvarRascunho.
 * nomeOperacao maps a stored operation code to its friendly label and falls back to the raw code.
 */
package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.EscolaItem
import com.drasavo.gestao.data.local.EscolaRepository
import com.drasavo.gestao.data.local.EstadoFormulario
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.local.FormularioDuravel
import com.drasavo.gestao.data.local.SessaoFormulario
import com.drasavo.gestao.data.local.lembrarCampoFormulario
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.AgendaRegras
import com.drasavo.gestao.domain.ResumoViagem
import com.drasavo.gestao.domain.SinalizacaoViagem
import com.drasavo.gestao.domain.TipoSinalizacaoAgenda
import com.drasavo.gestao.domain.whatsapp.TipoOperacaoWhatsApp
import com.drasavo.gestao.ui.theme.VepcTokens
import java.util.UUID

/** Nome de exibição do tipo de operação gravado na viagem. */
internal fun nomeOperacao(op: String): String =
    TipoOperacaoWhatsApp.entries.firstOrNull { it.codigoDb == op }?.rotuloAmigavel ?: op

/**
 * Only the fields the agenda rules use are copied into a ResumoViagem. The arguments are
 * positional, so their order must match the ResumoViagem constructor.
 */
private fun resumoDe(v: ViagemEntity) = ResumoViagem(
    v.id, v.dataSaida, v.horaSaida, v.dataRetorno, v.horaRetorno, v.veiculo,
    v.tipoOperacao, v.situacao, v.dataFimServico, v.horaFimServico
)

/**
 * Formulário manual de viagem. Sem [inicial] cria um rascunho novo; com [inicial] edita a viagem
 * ou a duplica como novo rascunho. Cada campo é gravado em disco ([lembrarCampoFormulario]) até
 * salvar ou descartar.
 */
@Composable
internal fun RegistroNovaViagemScreen(
    contaLocal: String,
    inicial: ViagemEntity?,
    fichaInicial: FichaComplementarViagem?,
    existentes: List<ViagemEntity>,
    gravando: MutableState<Boolean>,
    formAberto: MutableState<Boolean>,
    confirmarSaidaFormulario: MutableState<Boolean>,
    erro: MutableState<String?>,
    dataSaidaInicial: String? = null,
    aoSalvar: (ViagemEntity, FichaComplementarViagem, String?, List<ParadaForm>, Boolean) -> Unit
) {
    val ctx = LocalContext.current
    // The session is keyed by account and trip id, so switching account or opening another trip
    // builds a fresh session. A stored draft is reused only when both its account and its id
    // match. A draft of a new trip therefore comes back only when no inicial is given, and a draft
    // saved for an edited trip never shows up on a new one.
    val sessao = remember(contaLocal, inicial?.id) {
        // O rascunho gravado volta quando é da mesma conta e da mesma viagem (ou de uma viagem nova).
        val gravado = FormularioDuravel.ler(ctx, contaLocal)?.takeIf { it.conta == contaLocal && it.id == (inicial?.id ?: "") }
        // Without a matching draft, the session starts from an EstadoFormulario built from the
        // account, the trip id and inicial.
        SessaoFormulario(ctx, gravado ?: EstadoFormulario(contaLocal, inicial?.id ?: "", inicial))
    }
    // Without a complementary record, a blank FichaComplementarViagem tied to the trip id supplies
    // the defaults used by the fields below.
    val ficha = fichaInicial ?: FichaComplementarViagem(inicial?.id ?: "")
    // Each call ties a named key in the session to a state holder. The lambda supplies the
    // starting value, taken from inicial or from the record.
    val cliente = lembrarCampoFormulario(sessao, "cliente") { inicial?.clienteNome ?: "" }
    val contatoCliente = lembrarCampoFormulario(sessao, "contatoCliente") { ficha.contatoCliente }
    val origem = lembrarCampoFormulario(sessao, "origem") { inicial?.origem ?: "" }
    val destino = lembrarCampoFormulario(sessao, "destino") { inicial?.destino ?: "" }
    // The initializer is always an empty list, even when editing, so stops of the trip being
    // edited are not loaded here.
    val paradas = lembrarCampoFormulario(sessao, "paradas") { emptyList<ParadaForm>() }
    // The departure date prefers the trip being edited, then the date passed by the caller, and
    // otherwise starts empty.
    val dataSaida = lembrarCampoFormulario(sessao, "dataSaida") { inicial?.dataSaida ?: dataSaidaInicial ?: "" }
    val horaSaida = lembrarCampoFormulario(sessao, "horaSaida") { inicial?.horaSaida ?: "" }
    val dataRetorno = lembrarCampoFormulario(sessao, "dataRetorno") { inicial?.dataRetorno ?: "" }
    val horaRetorno = lembrarCampoFormulario(sessao, "horaRetorno") { inicial?.horaRetorno ?: "" }
    // New trips default to "van" and "propria", which are among the options offered by the
    // selectors further down.
    val veiculo = lembrarCampoFormulario(sessao, "veiculo") { inicial?.veiculo ?: "van" }
    val operacao = lembrarCampoFormulario(sessao, "operacao") { inicial?.tipoOperacao ?: "propria" }
    // A missing passenger count shows as an empty field. On save, any text that is not an integer
    // becomes null.
    val passageiros = lembrarCampoFormulario(sessao, "passageiros") { ficha.quantidadePassageiros?.toString() ?: "" }
    // The vehicle count is kept as text. On save, an unparseable value falls back to 1, so both an
    // empty field and "dois" are saved as 1.
    val qtdVeiculos = lembrarCampoFormulario(sessao, "qtdVeiculos") { ficha.quantidadeVeiculos.toString() }
    val descVeiculoCustom = lembrarCampoFormulario(sessao, "descVeiculoCustom") { ficha.descricaoVeiculosCustom }
    val responsavelGrupo = lembrarCampoFormulario(sessao, "responsavelGrupo") { ficha.responsavelGrupo }
    val novaNegociacao = lembrarCampoFormulario(sessao, "novaNegociacao") { ficha.ehNovaNegociacao }
    // The observation and boarding address always start empty, even when editing.
    val observacaoInicial = lembrarCampoFormulario(sessao, "observacaoInicial") { "" }
    val enderecoEmbarque = lembrarCampoFormulario(sessao, "enderecoEmbarque") { "" }
    // The post-save confirmation flag is passed to ConfirmarSalvarRascunho alongside the pending
    // trip.
    val pendenteConfirmarAposSalvar = remember { mutableStateOf(false) }
    val pendenteConfirmacaoCritica = remember { mutableStateOf<Triple<ViagemEntity, FichaComplementarViagem, List<String>>?>(null) }

    // Catálogo de escolas e locais: o alvo nulo escolhe o cliente.
    val catalogoAberto = remember { mutableStateOf(false) }
    val alvoCatalogo = remember { mutableStateOf<AlvoLocal?>(null) }
    val consultaCatalogo = remember { mutableStateOf("") }
    val escolaSelecionada = remember { mutableStateOf<EscolaItem?>(null) }
    val editandoEscolaDialog = remember { mutableStateOf(false) }
    val editRua = remember { mutableStateOf("") }
    val editNumero = remember { mutableStateOf("") }
    val editBairro = remember { mutableStateOf("") }
    val editCidade = remember { mutableStateOf("") }
    val editTelefone = remember { mutableStateOf("") }
    val salvarEscolaPersonalizadaCheck = remember { mutableStateOf(true) }
    val erroSalvarLocalCatalogo = remember { mutableStateOf<String?>(null) }
    // This notice is shown near the top of the form, and a failed catalogue search puts its
    // message here.
    val aviso = remember { mutableStateOf<String?>(null) }
    // Whenever the selected school changes, its full address overwrites the boarding address. A
    // blank address leaves whatever was typed.
    LaunchedEffect(escolaSelecionada.value) {
        escolaSelecionada.value?.enderecoCompleto?.takeIf { it.isNotBlank() }?.let { enderecoEmbarque.value = it }
    }

    // The action is remembered on the two holders, so BackHandler and the header's back arrow
    // share one instance and behave the same.
    val sair = remember(gravando, confirmarSaidaFormulario) { ConfirmarSaidaAction(gravando, confirmarSaidaFormulario) }
    BackHandler(onBack = sair)

    // The checks run in order: save already in progress, client name, agenda rules, then
    // availability warnings. Each failure sets erro or opens the dialog and returns before
    // anything is saved.
    fun salvarFormulario(duplicar: Boolean) {
        if (gravando.value) return
        if (cliente.value.isBlank()) {
            erro.value = "Informe o nome do cliente."
            return
        }
        // duplicar turns an edit into a new trip. With duplicar true, the entity gets a fresh
        // UUID, the status "rascunho" and no end-of-service time, even when inicial exists.
        val editando = inicial != null && !duplicar
        // Blank departure and return times and a blank return date become null, while dataSaida is
        // kept as typed. valorCentavos is carried over from inicial for both edits and duplicates.
        val v = ViagemEntity(
            id = if (editando) inicial!!.id else UUID.randomUUID().toString(),
            empresaId = contaLocal,
            clienteNome = cliente.value.trim(),
            origem = origem.value.trim(),
            destino = destino.value.trim(),
            dataSaida = dataSaida.value,
            horaSaida = horaSaida.value.ifBlank { null },
            dataRetorno = dataRetorno.value.ifBlank { null },
            horaRetorno = horaRetorno.value.ifBlank { null },
            veiculo = veiculo.value,
            tipoOperacao = operacao.value,
            valorCentavos = inicial?.valorCentavos,
            situacao = if (editando) inicial!!.situacao else "rascunho",
            dataFimServico = if (editando) inicial!!.dataFimServico else null,
            horaFimServico = if (editando) inicial!!.horaFimServico else null
        )
        // permitirDadosIncompletos lets a draft with missing data pass. Any message returned is
        // shown as the error and stops the save.
        AgendaRegras.validar(resumoDe(v), permitirDadosIncompletos = true)?.let {
            erro.value = it
            return
        }
        // copy rebinds the record to v.id, so a duplicate gets a record under the new id. Text
        // fields are trimmed before saving.
        val novaFicha = ficha.copy(
            viagemId = v.id,
            contatoCliente = contatoCliente.value.trim(),
            quantidadePassageiros = passageiros.value.toIntOrNull(),
            quantidadeVeiculos = qtdVeiculos.value.toIntOrNull() ?: 1,
            descricaoVeiculosCustom = descVeiculoCustom.value.trim(),
            responsavelGrupo = responsavelGrupo.value.trim(),
            ehNovaNegociacao = novaNegociacao.value
        )
        // The previous error is cleared only after validation has passed.
        erro.value = null
        // Com o controle de disponibilidade da empresa ligado, avisa antes de gravar: veículos além da
        // frota própria e o mesmo veículo em outra viagem no mesmo horário.
        if (ConfiguracaoEmpresaRepository.controlarDisponibilidade(ctx, contaLocal)) {
            // The trip itself is excluded by id, so an edit never conflicts with its own stored
            // copy.
            val conflitos = AgendaRegras.conflitos(resumoDe(v), existentes.filter { it.id != v.id }.map(::resumoDe))
            // The list starts with up to two general warnings, allocation and overlap, each
            // dropped when absent. It then adds one line per conflicting trip, with client, date
            // and departure time. For example, one overlapping trip with a valid allocation gives
            // the overlap warning plus one trip line.
            val avisos = listOfNotNull(
                ConfiguracaoEmpresaRepository.validarAlocacaoVeiculos(ctx, contaLocal, novaFicha.descricaoVeiculosCustom, novaFicha.quantidadeVeiculos, novaFicha.usaVeiculoParceiro),
                conflitos.takeIf { it.isNotEmpty() }?.let { SinalizacaoViagem(TipoSinalizacaoAgenda.HORARIOS_SOBREPOSTOS_CONFERIR, it.toSet()).aviso }
            ) + existentes.filter { it.id in conflitos }.map { "${it.clienteNome}: ${dataBrasileira(it.dataSaida)} ${it.horaSaida.orEmpty()}" }
            // Any warning defers the save to the confirmation dialog, which reuses the trip and
            // record already built here.
            if (avisos.isNotEmpty()) {
                pendenteConfirmacaoCritica.value = Triple(v, novaFicha, avisos)
                return
            }
        }
        // With no warnings, or with availability control turned off, the save runs directly
        // through the same action as the dialog's confirm button.
        ConfirmarSalvarRascunho(aoSalvar, v, novaFicha, pendenteConfirmacaoCritica, enderecoEmbarque, observacaoInicial, paradas, pendenteConfirmarAposSalvar).invoke()
    }

    Surface(Modifier.fillMaxSize(), color = VepcTokens.FundoPadrao) {
        Column {
            // The title checks only whether inicial is given, so editing shows "Editar viagem"
            // even before the user chooses to duplicate.
            CabecalhoTela(if (inicial == null) "Nova viagem" else "Editar viagem", aoVoltar = sair)
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The session's own error, when there is one, is shown above every field.
                sessao.erro?.let { Text(it, color = VepcTokens.AlertaVermelho) }
                aviso.value?.let { Text(it, color = VepcTokens.TextoSecundario) }
                // Lengths are capped by take: 120 characters for the client and stops, 60 for the
                // contact, and 200 for addresses. Extra characters are dropped without any notice.
                OutlinedTextField(cliente.value, { cliente.value = it.take(120) }, Modifier.fillMaxWidth(), label = { Text("Cliente") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Setting the target to null before opening makes the catalogue pick fill the
                    // client.
                    OutlinedButton(onClick = { alvoCatalogo.value = null; catalogoAberto.value = true }) { Text("Buscar escola") }
                    // The address dialog is refilled from the selected school each time it opens,
                    // with empty fields when no school is selected.
                    OutlinedButton(onClick = {
                        val e = escolaSelecionada.value
                        editRua.value = e?.logradouro.orEmpty(); editNumero.value = e?.numero.orEmpty(); editBairro.value = e?.bairro.orEmpty()
                        editCidade.value = e?.cidade.orEmpty(); editTelefone.value = e?.telefone.orEmpty()
                        editandoEscolaDialog.value = true
                    }) { Text("Local próprio") }
                }
                OutlinedTextField(contatoCliente.value, { contatoCliente.value = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("Contato do cliente") })
                OutlinedTextField(enderecoEmbarque.value, { enderecoEmbarque.value = it.take(200) }, Modifier.fillMaxWidth(), label = { Text("Endereço de embarque") })
                CampoLocal(AlvoLocal.ORIGEM, origem, alvoCatalogo, catalogoAberto)
                // Removal filters by index, so when two stops share a name only the tapped one
                // goes.
                paradas.value.forEachIndexed { i, p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${AlvoLocal.PARADA.rotulo} ${i + 1}: ${p.nome}", Modifier.weight(1f))
                        TextButton(onClick = { paradas.value = paradas.value.filterIndexed { j, _ -> j != i } }) { Text("Remover") }
                    }
                }
                // This holder is plain remember, so the draft stop text is not part of the saved
                // session and is lost when the form leaves composition.
                val novaParada = remember { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(novaParada.value, { novaParada.value = it.take(120) }, Modifier.weight(1f), label = { Text("Nova parada") })
                    // Blank input is ignored. Otherwise the name is trimmed, added as a new stop,
                    // and the field is cleared.
                    TextButton(onClick = {
                        if (novaParada.value.isNotBlank()) { paradas.value = paradas.value + ParadaForm(novaParada.value.trim()); novaParada.value = "" }
                    }) { Text("Incluir") }
                    TextButton(onClick = { alvoCatalogo.value = AlvoLocal.PARADA; catalogoAberto.value = true }) { Text("Catálogo") }
                }
                CampoLocal(AlvoLocal.DESTINO, destino, alvoCatalogo, catalogoAberto)
                CampoData("Data de saída", dataSaida.value, { dataSaida.value = it })
                CampoHora("Hora de saída", horaSaida.value, { horaSaida.value = it })
                CampoData("Data de retorno", dataRetorno.value, { dataRetorno.value = it }, opcional = true)
                CampoHora("Hora de retorno", horaRetorno.value, { horaRetorno.value = it }, opcional = true)
                Text("Veículo", fontSize = 15.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The selected vehicle is marked with a bullet prefix. These three codes are
                    // the values stored in veiculo.
                    listOf("van", "onibus", "ambos").forEach { op ->
                        Text((if (veiculo.value == op) "● " else "") + nomeVeiculoVisual(op), Modifier.clickable { veiculo.value = op }.padding(8.dp))
                    }
                }
                Text("Operação", fontSize = 15.sp)
                listOf("propria", "recebida_parceiro", "repassada_parceiro").forEach { op ->
                    Row(Modifier.fillMaxWidth().clickable { selecionarOperacao(op, operacao) }.padding(8.dp)) { rotuloOperacao(op, operacao) }
                }
                // These changes go through helpers that receive the holder and the new text, so
                // any input rules live in those helpers rather than in this layout.
                OutlinedTextField(passageiros.value, { alterarPassageiros(passageiros, it) }, Modifier.fillMaxWidth(), label = { Text("Passageiros") })
                OutlinedTextField(qtdVeiculos.value, { alterarQtdVeiculos(qtdVeiculos, it) }, Modifier.fillMaxWidth(), label = { Text("Quantidade de veículos") })
                OutlinedTextField(descVeiculoCustom.value, { alterarDescVeiculoCustom(descVeiculoCustom, it) }, Modifier.fillMaxWidth(), label = { Text("Descrição dos veículos (opcional)") })
                OutlinedTextField(responsavelGrupo.value, { alterarResponsavelGrupo(responsavelGrupo, it) }, Modifier.fillMaxWidth(), label = { Text("Responsável pelo grupo") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(novaNegociacao.value, NovaNegociacaoToggle(novaNegociacao))
                    Text("Nova negociação", Modifier.padding(start = 8.dp))
                }
                OutlinedTextField(observacaoInicial.value, ObservacaoInicialSetter(observacaoInicial), Modifier.fillMaxWidth(), label = { rotuloObservacao(inicial) })
                // Both save buttons are disabled while gravando is true, matching the early return
                // in salvarFormulario.
                Button(onClick = { salvarFormulario(duplicar = false) }, enabled = !gravando.value, modifier = Modifier.fillMaxWidth()) {
                    Text(if (inicial == null) "Salvar viagem" else "Salvar alterações")
                }
                if (inicial != null) {
                    OutlinedButton(onClick = { salvarFormulario(duplicar = true) }, enabled = !gravando.value, modifier = Modifier.fillMaxWidth()) { Text("Duplicar como nova viagem") }
                }
                TextButton(onClick = ConfirmarSaidaAlternativaAction(gravando, confirmarSaidaFormulario), modifier = Modifier.fillMaxWidth()) { Text("Cancelar") }
            }
        }
    }

    // Descartar passes the context and account to DescartarFormulario together with the form
    // flags. Dismissing or "Continuar editando" only closes the dialog.
    if (confirmarSaidaFormulario.value) {
        AlertDialog(
            onDismissRequest = FecharConfirmacaoFormulario(confirmarSaidaFormulario),
            title = { Text("Sair do formulário?") },
            text = { Text("Os dados digitados e não salvos serão descartados.") },
            confirmButton = { TextButton(onClick = DescartarFormulario(ctx, contaLocal, confirmarSaidaFormulario, formAberto, erro)) { Text("Descartar") } },
            dismissButton = { TextButton(onClick = FecharConfirmacaoFormulario(confirmarSaidaFormulario)) { Text("Continuar editando") } }
        )
    }

    // The destructured trip, record and warnings are the snapshot stored by salvarFormulario, and
    // confirming saves exactly that snapshot. Revisar clears the pending value and returns to the
    // form without saving.
    pendenteConfirmacaoCritica.value?.let { (v, f, mensagens) ->
        AlertDialog(
            onDismissRequest = LimparPendenteConfirmacao(pendenteConfirmacaoCritica),
            title = { Text("Confirmar gravação") },
            text = { Column { mensagens.forEach { Text(it) } } },
            confirmButton = { TextButton(onClick = ConfirmarSalvarRascunho(aoSalvar, v, f, pendenteConfirmacaoCritica, enderecoEmbarque, observacaoInicial, paradas, pendenteConfirmarAposSalvar)) { Text("Salvar mesmo assim") } },
            dismissButton = { TextButton(onClick = LimparPendenteConfirmacao(pendenteConfirmacaoCritica)) { Text("Revisar") } }
        )
    }

    if (catalogoAberto.value) {
        // The search reruns only when the query text changes. A thrown exception puts its message
        // in aviso and leaves the result list empty.
        val resultados = remember(consultaCatalogo.value) {
            runCatching { EscolaRepository.buscarLocais(ctx, contaLocal, consultaCatalogo.value) }
                .onFailure { aviso.value = it.message }.getOrDefault(emptyList())
        }
        AlertDialog(
            onDismissRequest = { catalogoAberto.value = false },
            title = { Text("Catálogo: ${alvoCatalogo.value?.rotulo ?: "Cliente"}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(consultaCatalogo.value, { consultaCatalogo.value = it }, label = { Text("Buscar escola ou local") })
                    resultados.forEach { item ->
                        Text(
                            "${item.nome} · ${item.rotuloCategoria}",
                            Modifier.fillMaxWidth().clickable {
                                // The target decides the effect. For the client, the pick sets the
                                // name and the selection that drives the boarding address, and
                                // fills the contact phone only when it is still blank. For origin
                                // or destination it sets only the name, and for a stop it appends
                                // one with name and full address. Every pick closes the catalogue.
                                when (alvoCatalogo.value) {
                                    null -> {
                                        cliente.value = item.nome
                                        escolaSelecionada.value = item
                                        if (contatoCliente.value.isBlank()) contatoCliente.value = item.telefone
                                    }
                                    AlvoLocal.ORIGEM -> origem.value = item.nome
                                    AlvoLocal.DESTINO -> destino.value = item.nome
                                    AlvoLocal.PARADA -> paradas.value = paradas.value + ParadaForm(item.nome, item.enderecoCompleto)
                                }
                                catalogoAberto.value = false
                            }.padding(vertical = 6.dp)
                        )
                    }
                    Text(EscolaRepository.infoFonte, fontSize = 12.sp, color = VepcTokens.TextoSecundario)
                }
            },
            confirmButton = { TextButton(onClick = { catalogoAberto.value = false }) { Text("Fechar") } }
        )
    }

    // The title prefers the selected school's name, then the client name, then "Local próprio".
    // Saving hands the edited address fields, the checkbox and both message holders to
    // SalvarEscolaPersonalizada.
    if (editandoEscolaDialog.value) {
        AlertDialog(
            onDismissRequest = FecharEscolaDialog(editandoEscolaDialog),
            title = { Text(escolaSelecionada.value?.nome ?: cliente.value.ifBlank { "Local próprio" }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(editRua.value, EditRuaSetter(editRua), label = { Text("Rua") })
                    OutlinedTextField(editNumero.value, EditNumeroSetter(editNumero), label = { Text("Número") })
                    OutlinedTextField(editBairro.value, EditBairroSetter(editBairro), label = { Text("Bairro") })
                    OutlinedTextField(editCidade.value, EditCidadeSetter(editCidade), label = { Text("Cidade") })
                    OutlinedTextField(editTelefone.value, EditTelefoneSetter(editTelefone), label = { Text("Telefone") })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(salvarEscolaPersonalizadaCheck.value, SalvarEscolaPersonalizadaSetter(salvarEscolaPersonalizadaCheck))
                        Text("Salvar no catálogo de locais")
                    }
                    erroSalvarLocalCatalogo.value?.let { Text(it, color = VepcTokens.AlertaVermelho) }
                }
            },
            confirmButton = {
                TextButton(onClick = SalvarEscolaPersonalizada(
                    escolaSelecionada, cliente, editRua, editNumero, editBairro, editCidade, editTelefone, contatoCliente,
                    salvarEscolaPersonalizadaCheck, ctx, contaLocal, erroSalvarLocalCatalogo, aviso, editandoEscolaDialog
                )) { Text("Salvar local") }
            },
            dismissButton = { TextButton(onClick = FecharEscolaDialog(editandoEscolaDialog)) { Text("Fechar") } }
        )
    }
}

/** Campo de origem ou destino, com a busca no catálogo para o mesmo alvo. */
@Composable
private fun CampoLocal(alvo: AlvoLocal, valor: MutableState<String>, alvoCatalogo: MutableState<AlvoLocal?>, catalogoAberto: MutableState<Boolean>) {
    // Opening this catalogue sets alvoCatalogo to this field's target, so the pick fills origin or
    // destination rather than the client.
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(valor.value, { valor.value = it.take(200) }, Modifier.weight(1f), label = { Text(alvo.rotulo) })
        TextButton(onClick = { alvoCatalogo.value = alvo; catalogoAberto.value = true }) { Text("Catálogo") }
    }
}
