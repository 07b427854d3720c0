package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.FichaComplementarViagem
import kotlin.ranges.coerceIn

/**
 * Edits a copy of the trip's supplementary data. Nothing is written until the save button hands
 * the rebuilt copy to aoSalvar.
 */
@Composable
private fun FormularioFichaComplementar(
    viagem: FichaComplementarViagem,
    veiculoCodigo: String = "onibus",
    aoSalvar: (FichaComplementarViagem) -> Unit
) {
    // Keyed on viagem, so every field resets to the stored values when a different trip object is
    // passed in. Otherwise edits survive recomposition.
    var contato by remember(viagem) { mutableStateOf(viagem.contatoCliente) }
    var passageiros by remember(viagem) { mutableStateOf(viagem.quantidadePassageiros?.toString().orEmpty()) }
    var veiculos by remember(viagem) { mutableStateOf(viagem.quantidadeVeiculos.toString()) }
    var veiculosCustom by remember(viagem) { mutableStateOf(viagem.descricaoVeiculosCustom) }
    var usaParceiro by remember(viagem) { mutableStateOf(viagem.usaVeiculoParceiro) }
    var responsavel by remember(viagem) { mutableStateOf(viagem.responsavelGrupo) }
    var novaNegociacao by remember(viagem) { mutableStateOf(viagem.ehNovaNegociacao) }
    var pendencia by remember(viagem) { mutableStateOf(viagem.pendenciaConferencia) }
    // Capacity warning, recomputed whenever passengers, vehicle type or fleet fields change
    val validacao = remember(passageiros, veiculoCodigo, veiculos, veiculosCustom) {
        // Uses the same clamping as the save button, so the warning checks the vehicle count that
        // will actually be stored. For example, "0", "" and "35" become 1, 1 and 20.
        ConfiguracaoEmpresaRepository.validarCapacidadePassageiros(
            veiculoCodigo = veiculoCodigo,
            quantidadePassageiros = passageiros.toIntOrNull(),
            quantidadeVeiculos = veiculos.toIntOrNull()?.coerceIn(1, 20) ?: 1,
            descricaoVeiculosCustom = veiculosCustom
        )
    }
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        HorizontalDivider()
        Text("Dados complementares da viagem e frota", fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = contato,
            onValueChange = { contato = it.take(80) },
            label = { Text("Contato/responsável da viagem") },
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = passageiros,
                onValueChange = { passageiros = it.filter(Char::isDigit).take(4) },
                label = { Text("Passageiros") },
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = veiculos,
                onValueChange = { veiculos = it.filter(Char::isDigit).take(2) },
                label = { Text("Veículos") },
                modifier = Modifier.weight(1f)
            )
        }
        // A null result from the capacity check means no warning, and the box is hidden.
        validacao?.let { mensagem ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFFFF4E5),
                border = BorderStroke(1.dp, Color(0xFFE65100)),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text(
                    mensagem,
                    modifier = Modifier.padding(10.dp),
                    color = Color(0xFFB25900),
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
            }
        }
        OutlinedTextField(
            value = veiculosCustom,
            onValueChange = { veiculosCustom = it.take(120) },
            label = { Text("Controle manual da frota, se necessário") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = responsavel,
            onValueChange = { responsavel = it.take(80) },
            label = { Text("Responsável(is) pelo grupo") },
            modifier = Modifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = novaNegociacao,
                onCheckedChange = { novaNegociacao = it }
            )
            Text(
                "Nova negociação (aplicar cálculo de 20% de sinal)",
                fontSize = 14.sp
            )
        }
        Button(
            onClick = {
                aoSalvar(
                    viagem.copy(
                        contatoCliente = contato.trim(),
                        quantidadePassageiros = passageiros.toIntOrNull()?.takeIf { it > 0 },
                        quantidadeVeiculos = veiculos.toIntOrNull()?.coerceIn(1, 20) ?: 1,
                        descricaoVeiculosCustom = veiculosCustom.trim(),
                        usaVeiculoParceiro = usaParceiro,
                        responsavelGrupo = responsavel.trim(),
                        ehNovaNegociacao = novaNegociacao,
                        pendenciaConferencia = pendencia.trim()
                    )
                )
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
        ) { Text("Salvar complementos") }
    }
}
