/*
 * Renders the fleet section of the settings screen and lets the user add vehicles.
 * CartaoVeiculosFrota draws every item of the shared frota state in a card tinted by its active
 * flag and delegates each row to VeiculoItemContent. Below the list it shows a three-field form
 * bound to caller-owned states. Saving goes through adicionarVeiculo, which validates the input,
 * persists the whole list and only then replaces frota, so the list recomposes with the new entry.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.VeiculoFrotaItem
import java.util.UUID

/** Seção "3. Veículos": frota própria da empresa, com arquivar/reativar e cadastro de veículo. */
@Composable
internal fun CartaoVeiculosFrota(
    frota: MutableState<List<VeiculoFrotaItem>>,
    appContext: Context,
    contaLocal: String,
    onFeedback: (String) -> Unit,
    prefix: MutableState<String>,
    local: MutableState<String>,
    mensagem: MutableState<String>,
) {
        // The parameters are given local names as the form uses them: prefix holds the vehicle
        // name, local the capacity and mensagem the note.
        val ctx = appContext
        val feedbackLocal = onFeedback
        val novoNomeVeic = prefix
        val novaCapVeic = local
        val novaObsVeic = mensagem
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("3. Veículos", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "Frota própria da empresa cadastrada. Gerencie os veículos da sua frota.",
                color = Color(0xFF42516A),
                fontSize = 13.sp,
            )
            // The empty-list hint appears in addition to the form, not instead of it; with no
            // items the forEach below draws nothing.
            if (frota.value.isEmpty()) {
                Text(
                    "Nenhum veículo cadastrado na frota. Adicione os veículos da empresa abaixo.",
                    color = Color(0xFF64748B),
                    fontSize = 14.sp,
                )
            }
            // Active items get a lighter background and border than inactive ones. Each item sits
            // in a full-width Surface with 10 dp rounded corners.
            frota.value.forEach { item ->
                val corFundo = if (item.ativo) Color(0xFFF5F7FB) else Color(0xFFECEFF4)
                val shape = RoundedCornerShape(10.dp)
                val corBorda = if (item.ativo) Color(0xFFD6E0F0) else Color(0xFFCCD5E0)
                val border = BorderStroke(1.dp, corBorda)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = shape,
                    color = corFundo,
                    border = border,
                ) {
                    VeiculoItemContent(
                        item = item,
                        ctx = ctx,
                        contaLocal = contaLocal,
                        frota = frota,
                        feedbackLocal = feedbackLocal,
                    )
                }
            }
            HorizontalDivider()
            Text("Adicionar veículo à frota própria", fontWeight = FontWeight.Bold)
            // Each field writes straight into the caller's state, so adicionarVeiculo reads the
            // current text from these same objects.
            OutlinedTextField(
                value = novoNomeVeic.value,
                onValueChange = { novoNomeVeic.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nome do veículo") },
            )
            OutlinedTextField(
                value = novaCapVeic.value,
                onValueChange = { novaCapVeic.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Capacidade") },
            )
            OutlinedTextField(
                value = novaObsVeic.value,
                onValueChange = { novaObsVeic.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Observação") },
            )
            // The button is at least 52 dp tall. Each click passes all form states to
            // adicionarVeiculo, which does its own validation.
            Button(
                onClick = {
                    adicionarVeiculo(
                        ctx = ctx,
                        contaLocal = contaLocal,
                        novoNomeVeic = novoNomeVeic,
                        feedbackLocal = feedbackLocal,
                        novaCapVeic = novaCapVeic,
                        novaObsVeic = novaObsVeic,
                        frota = frota,
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
            ) { Text("Salvar veículo") }
        }
}

/** Linha de um veículo da frota: nome, lugares, observação e o botão arquivar/reativar. */
@Composable
private fun VeiculoItemContent(
    item: VeiculoFrotaItem,
    ctx: Context,
    contaLocal: String,
    frota: MutableState<List<VeiculoFrotaItem>>,
    feedbackLocal: (String) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.nome, fontWeight = FontWeight.Bold)
            // For example, this gives "4 lugares • obs" when the note is non-blank. A blank note
            // gives just "4 lugares", because takeIf returns null and orEmpty adds nothing.
            Text("${item.capacidadeLugares} lugares" + item.observacao.takeIf { it.isNotBlank() }?.let { " • $it" }.orEmpty(), fontSize = 13.sp)
        }
        // Both the action and the label receive the item, so what the button does and says can
        // depend on that item's state.
        TextButton(onClick = { TelaMaisOpcoesEstruturadaArquivarAction(item, ctx, contaLocal, frota, feedbackLocal) }) {
            TelaMaisOpcoesEstruturadaArquivarLabel(item)
        }
    }
}

/** Valida e grava um veículo novo na frota; limpa o formulário depois de salvar. */
private fun adicionarVeiculo(
    ctx: Context,
    contaLocal: String,
    novoNomeVeic: MutableState<String>,
    feedbackLocal: (String) -> Unit,
    novaCapVeic: MutableState<String>,
    novaObsVeic: MutableState<String>,
    frota: MutableState<List<VeiculoFrotaItem>>,
) {
    // Capacity must parse as an integer after trimming: " 12 " gives 12, while "12 lugares", "",
    // "0" or "-3" are rejected with one shared message and nothing is saved.
    val nome = novoNomeVeic.value.trim()
    val capacidade = novaCapVeic.value.trim().toIntOrNull()
    if (nome.isBlank() || capacidade == null || capacidade <= 0) {
        feedbackLocal("Informe o nome e a capacidade do veículo.")
        return
    }
    // A new random UUID string becomes the id, so repeated names still produce separate entries.
    // The note is trimmed and may be empty.
    val atualizado = frota.value + VeiculoFrotaItem(
        id = UUID.randomUUID().toString(), nome = nome, capacidadeLugares = capacidade, observacao = novaObsVeic.value.trim()
    )
    // The list is persisted before the state is updated. If salvarFrota throws, the steps below
    // never run, and frota and the form stay as they were.
    ConfiguracaoEmpresaRepository.salvarFrota(ctx, contaLocal, atualizado)
    frota.value = atualizado
    // Only the name and note are cleared; the capacity field keeps its last value for the next
    // entry.
    novoNomeVeic.value = ""
    novaObsVeic.value = ""
    feedbackLocal("Veículo salvo na frota.")
}
