/*
 * Lays out an observation entry form in a padded column with 8 dp gaps: a text field, an optional
 * notice, and a row holding the voice control and a save button. All data lives in MutableState
 * holders passed in by the caller. Each callback is an object built from those same holders, so
 * whatever a handler writes is what this layout reads on its next recomposition.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import com.drasavo.gestao.domain.PropostaEdicaoVoz
import kotlin.text.isBlank

/**
 * Declared on ColumnScope so the save button can use Modifier.weight, which applies inside the
 * Row; the content itself sits in a new inner Column.
 */
@Composable
internal fun ColumnScope.DetalhesRascunhoColumnContent(
    novaObservacaoTexto: MutableState<String>,
    origemUltimaEntradaObs: MutableState<String>,
    avisoVozObs: MutableState<String?>,
    viagem: MutableState<ViagemEntity>,
    trabalhando: MutableState<Boolean>,
    propostaEdicaoVozPendente: MutableState<PropostaEdicaoVoz?>,
    prefsObs: SharedPreferences,
    empresaId: String,
    ctx: Context,
    observacoes: MutableState<List<ItemObservacaoInteligente>>,
    ficha: MutableState<FichaComplementarViagem>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The field is controlled: it shows only novaObservacaoTexto, so typed text appears only
        // if ObservacaoManualLambda writes it back to that state. maxLines 4 caps the field's
        // height.
        OutlinedTextField(
            value = novaObservacaoTexto.value,
            onValueChange = ObservacaoManualLambda(novaObservacaoTexto, origemUltimaEntradaObs),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Observação") },
            maxLines = 4,
        )
        // Read into a local so the null check smart-casts to String; when the value is null the
        // notice takes no space.
        val aviso = avisoVozObs.value
        if (aviso != null) {
            Text(
                text = aviso,
                color = Color(0xFF0E4F9E),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            VozInline(
                enabled = !trabalhando.value,
                onTexto = VozObservacaoLambda(viagem, propostaEdicaoVozPendente, novaObservacaoTexto, origemUltimaEntradaObs),
                onAviso = AvisoVozObservacaoLambda(avisoVozObs),
            )
            // Weight 1f lets the button fill the row width that VozInline leaves, with a height of
            // at least 56 dp. It stays disabled while trabalhando is true or the text is empty or
            // only whitespace, so "  " cannot be saved.
            Button(
                onClick = SalvarObservacaoLambda(
                    prefsObs, empresaId, ctx, novaObservacaoTexto, viagem,
                    origemUltimaEntradaObs, observacoes, ficha, avisoVozObs
                ),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp),
                enabled = !trabalhando.value && novaObservacaoTexto.value.isNotBlank(),
            ) {
                Text("Salvar")
            }
        }
    }
}
