package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import java.time.LocalDate

internal class DescricaoDia(
    private val data: LocalDate,
    private val cabecalhoMes: String,
    private val qtdSaidas: Int,
    private val dia: MutableState<LocalDate>
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The text joins the day of month, the month header and the formatted count. For example,
        // day 7 with header H reads "7 de H, " followed by formatarContagemSaidas(qtdSaidas).
        val descricao = buildString {
            append(data.dayOfMonth)
            append(" de ")
            append(cabecalhoMes)
            append(", ")
            append(ConfiguracaoEmpresaRepository.formatarContagemSaidas(qtdSaidas))
        }
        semantics.contentDescription = descricao
        // The selected flag is recomputed from dia.value on each call, the same comparison the day
        // cell uses for bold text.
        semantics.selected = data == dia.value
    }
}
