package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.VeiculoFrotaItem

/** Trecho do conteúdo da tela de configurações. */
internal class VeiculosSectionContent(
    private val frota: MutableState<List<VeiculoFrotaItem>>,
    private val ctx: Context,
    private val contaLocal: String,
    private val feedbackLocal: MutableState<String>,
    private val novoNomeVeic: MutableState<String>,
    private val novaCapVeic: MutableState<String>,
    private val novaObsVeic: MutableState<String>,
) : @Composable (ColumnScope.() -> Unit) {
    /**
     * A `ColumnScope.() -> Unit` type is implemented by taking the receiver as this explicit
     * parameter.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Brings the scope back as the implicit receiver, so the body reads like the lambda this
        // class stands in for.
        with(scope) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("3. Veículos", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "Frota própria da empresa cadastrada. Gerencie os veículos da sua frota.",
                color = Color(0xFF42516A),
                fontSize = 13.sp,
            )
            // An empty list shows only this hint. The add form below is always drawn.
            if (frota.value.isEmpty()) {
                Text(
                    "Nenhum veículo cadastrado na frota. Adicione os veículos da empresa abaixo.",
                    color = Color(0xFF64748B),
                    fontSize = 14.sp,
                )
            }
            // Inactive vehicles stay in the list and only get greyer fill and border colours.
            // Items carry no key, so each is identified by its position.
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
                    // Every item shares the same frota and feedbackLocal state objects as this
                    // section.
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
            // Each keystroke is stored raw and unchecked. Nothing validates the text until save.
            OutlinedTextField(
                value = TelaMaisOpcoesEstruturada6.lerNome(novoNomeVeic),
                onValueChange = { novoNomeVeic.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nome do veículo") },
            )
            OutlinedTextField(
                value = TelaMaisOpcoesEstruturada6.lerCapacidade(novaCapVeic),
                onValueChange = { novaCapVeic.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Capacidade") },
            )
            OutlinedTextField(
                value = TelaMaisOpcoesEstruturada6.lerObservacao(novaObsVeic),
                onValueChange = { novaObsVeic.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Observação") },
            )
            // The states themselves are passed, not their values, so the save reads the text
            // current at click time.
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
    }
}
