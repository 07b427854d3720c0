package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONObject

@Composable
private fun FormularioFinanceiro(
    gravando: Boolean,
    sinal20SugeridoCentavos: Long? = null,
    aoSalvar: (tipo: String, descricao: String, valor: String, data: String) -> Unit
) {
    var tipo by remember { mutableStateOf("recebimento") }
    var descricao by remember { mutableStateOf("") }
    var valor by remember { mutableStateOf("") }
    // Defaults to today in ISO form (yyyy-MM-dd), the same form passed to CampoData and aoSalvar.
    var data by remember { mutableStateOf(LocalDate.now().toString()) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Novo lançamento financeiro", fontWeight = FontWeight.Bold)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = { tipo = "recebimento" },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
            ) {
                Text(if (tipo == "recebimento") "● Recebimento" else "Recebimento")
            }
            OutlinedButton(
                onClick = { tipo = "despesa" },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
            ) {
                Text(if (tipo == "despesa") "● Despesa" else "Despesa")
            }
        }
        // Offered only for receipts with a positive suggested amount; zero or null hides the
        // shortcut.
        if (tipo == "recebimento" && sinal20SugeridoCentavos != null && sinal20SugeridoCentavos > 0L) {
            // Keyed on the suggested amount so the filler is rebuilt when the suggestion changes.
            val preencherSinal = remember(sinal20SugeridoCentavos) {
                {
                    // Builds the comma-decimal text the field expects, e.g. 150005 centavos gives
                    // "1500,05", and 7 gives "0,07" because padStart keeps two digits.
                    val inteiro = sinal20SugeridoCentavos / 100
                    val cent = (sinal20SugeridoCentavos % 100).toString().padStart(2, '0')
                    valor = "$inteiro,$cent"
                    // A description the user already typed is kept; only a blank one gets the
                    // default.
                    if (descricao.isBlank()) {
                        descricao = "Sinal de 20% da reserva"
                    }
                }
            }
            OutlinedButton(
                onClick = preencherSinal,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
            ) {
                Text(
                    "Preencher sinal padrão de 20% (" +
                        com.drasavo.gestao.util.CurrencyFormatter.formatarCentavos(sinal20SugeridoCentavos) + ")",
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        OutlinedTextField(
            value = descricao,
            onValueChange = { descricao = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Descrição") }
        )
        OutlinedTextField(
            value = valor,
            onValueChange = { valor = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Valor (R$)") }
        )
        // Recomputed only when the typed text changes; a null preview hides the formatted line.
        val previaValor = remember(valor) {
            com.drasavo.gestao.domain.ValorContrato.previaFormatada(valor)
        }
        if (previaValor != null) {
            Text(
                "Valor formatado: $previaValor",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF1B5E20)
            )
        }
        CampoData(
            rotulo = "Data do lançamento",
            dataIso = data,
            aoAlterar = { data = it },
            false
        )
        // The raw typed strings go to aoSalvar unparsed, and the button stays disabled while
        // gravando so a second save cannot start during one in progress.
        Button(
            onClick = { aoSalvar(tipo, descricao, valor, data) },
            enabled = !gravando,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
        ) {
            Text("Salvar lançamento", fontSize = 18.sp)
        }
        Text(
            "Valor contratado, pagamento e despesas são informações diferentes.",
            fontSize = 14.sp
        )
    }
}

private val AVISO_SUPABASE_SEM_SESSAO = Color(0xFF805500)

fun parseUiError(raw: String?): String {
    // Null or blank input gets a generic message.
    if (raw.isNullOrBlank()) return "Não foi possível concluir a operação."
    val trimmed = raw.trim()
    if (trimmed.startsWith("{")) {
        // Text that fails to parse as JSON falls through to the plain-text path. A non-blank
        // "message" wins; otherwise a non-blank "hint" is used, sent through mensagemAmigavel
        // first when it is itself a JSON object.
        runCatching { JSONObject(trimmed) }.getOrNull()?.let { json ->
            json.optString("erro"); json.optString("error"); json.optString("message")
                .takeIf { it.isNotBlank() }?.trim()?.let { return it.normalizarParaExibicao() }
                ?: json.optString("hint")
                    .takeIf { it.isNotBlank() }
                    ?.let { if (it.trim().startsWith("{")) {return mensagemAmigavel(it.trim()).normalizarParaExibicao() } else {return it.trim().normalizarParaExibicao() } }
            // Reached only when parsed JSON gave no usable message or hint.
            if (trimmed.contains("permission denied for sequence", ignoreCase = true)) return mensagemAmigavel("permission denied for sequence exames_id_seq").normalizarParaExibicao()
        }
    }
    return mensagemAmigavel(trimmed).normalizarParaExibicao()
}
