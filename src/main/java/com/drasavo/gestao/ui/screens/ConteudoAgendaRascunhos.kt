/*
 * Renders the scrollable body of the pending-trips screen: the sync summary, any error, a shortcut
 * to the last notified trip, the pending count and one compact card per pending trip. Each card
 * combines the trip's sync status, its complementary record, a passenger-capacity check and the
 * agenda flag stored under the trip's id in avisosAgenda. Every tap makes the same two writes,
 * closing the notices screen through telaAvisos and putting the chosen trip in detalhes, and the
 * caller reacts to those shared states.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.SincronizacaoAgendaManager
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.AgendaRegras
import com.drasavo.gestao.domain.SinalizacaoViagem
import com.drasavo.gestao.domain.TipoSinalizacaoAgenda
import com.drasavo.gestao.ui.theme.VepcTokens

@Composable
internal fun ConteudoAgendaRascunhos(
    padding: PaddingValues,
    pendentes: List<ViagemEntity>,
    resumoSincronizacao: MutableState<String?>,
    erro: MutableState<String?>,
    ultimaViagemNotificada: MutableState<ViagemEntity?>,
    telaAvisos: MutableState<Boolean>,
    detalhes: MutableState<ViagemEntity?>,
    ctx: Context?,
    contaLocal: String,
    avisosAgenda: Map<String, SinalizacaoViagem>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null summary shows as an empty line instead of removing the text.
        Text(resumoSincronizacao.value.orEmpty(), fontWeight = FontWeight.Medium)
        erro.value?.let { Text(it, color = VepcTokens.AlertaVermelho) }
        // The shortcut button is shown only while a last notified trip is set.
        ultimaViagemNotificada.value?.let { viagem ->
            OutlinedButton(
                onClick = {
                    telaAvisos.value = false
                    detalhes.value = viagem
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) { Text("Abrir última viagem notificada") }
        }
        Text(ConfiguracaoEmpresaRepository.formatarContagemPendencias(pendentes.size), fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
        Text(
            "Toque em qualquer viagem abaixo para abrir os detalhes e revisar horários, veículos ou pendências.",
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        // With no pending trips only this message appears, because the loop below then runs zero
        // times.
        if (pendentes.isEmpty()) Text("Nenhuma pendência encontrada na agenda atual.")
        // ctx is asserted non-null here, so it must be supplied whenever pendentes has items;
        // after the assertion the next call can use it as non-null.
        pendentes.forEach { viagem ->
            val status = SincronizacaoAgendaManager.obterStatusViagem(ctx!!, contaLocal, viagem)
            val complemento = ConfiguracaoEmpresaRepository.obterFichaComplementar(ctx, contaLocal, viagem.id)
            // Without a complementary record the capacity check receives a null passenger count,
            // one vehicle and an empty custom description.
            val capacidade = ConfiguracaoEmpresaRepository.validarCapacidadePassageiros(
                viagem.veiculo,
                complemento?.quantidadePassageiros,
                complemento?.quantidadeVeiculos ?: 1,
                complemento?.descricaoVeiculosCustom.orEmpty(),
            )
            Text(dataBrasileira(viagem.dataSaida), fontWeight = FontWeight.SemiBold)
            // avisosAgenda is looked up by trip id, so a trip without an entry passes null; when
            // no warning comes back, the card shows a generic reminder to check vehicle, status
            // and times.
            val motivo = AgendaRegras.obterAvisoCartao(
                v = viagem.resumo(),
                clienteNome = viagem.clienteNome,
                origem = viagem.origem,
                destino = viagem.destino,
                avisoSinalizacao = avisosAgenda[viagem.id],
                pendenciaConferenciaManual = complemento?.pendenciaConferencia,
                alertaCapacidadePassageiros = capacidade,
            ) ?: "Confira veículo, situação e horários"
            // The schedule-conflict highlight is on only when this trip's flag is
            // HORARIOS_SOBREPOSTOS_CONFERIR; a missing flag compares null and gives false.
            CartaoViagemCompacto(
                v = viagem,
                aviso = motivo,
                rotuloSincronizacao = status.rotuloCurto,
                descricaoVeiculoCustom = complemento?.descricaoVeiculosCustom,
                alertaConflitoHorario = avisosAgenda[viagem.id]?.tipo == TipoSinalizacaoAgenda.HORARIOS_SOBREPOSTOS_CONFERIR,
            ) {
                telaAvisos.value = false
                detalhes.value = viagem
            }
        }
    }
}
