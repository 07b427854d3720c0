/*
 * Provides two Compose form fields, one for a date and one for a time. Each pairs a numeric text
 * field with a platform picker dialog. Typed text is reshaped by EntradaDataHora before it reaches
 * the caller's mudar callback, while a picker choice is written straight to mudar in ISO or HH:mm
 * form. Validation messages from EntradaDataHora appear only once enough characters are typed, and
 * optional fields get a button that sets the value to an empty string.
 */
package com.drasavo.gestao.ui.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.DatePicker
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.domain.EntradaDataHora
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun CampoData(
    titulo: String,
    valor: String,
    mudar: (String) -> Unit,
    opcional: Boolean = false
) {
    val contexto = LocalContext.current
    // valor is expected in ISO yyyy-MM-dd form; blank or partly typed text fails to parse, leaving
    // lida null, so the picker opens on today's date in the America/Sao_Paulo zone.
    val lida = runCatching { LocalDate.parse(valor) }.getOrNull()
    val data = lida ?: LocalDate.now(ZoneId.of("America/Sao_Paulo"))
    // Datas ISO válidas aparecem como dd/MM/yyyy; o resto aparece como digitado
    val exibido = lida?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) ?: valor
    // Blank input is never validated, so an empty optional field shows no error.
    val erro = if (valor.isBlank()) null else EntradaDataHora.validarMensagemData(valor, false)

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(
            value = exibido,
            onValueChange = { mudar(EntradaDataHora.data(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(titulo, fontSize = 15.sp) },
            placeholder = { Text("dd/mm/aaaa") },
            trailingIcon = {
                IconButton(
                    onClick = { abrirSeletorData(contexto, data, mudar) },
                    modifier = Modifier.size(48.dp)
                ) { BasicText("\uD83D\uDCC5", style = TextStyle(fontSize = 24.sp)) }
            },
            isError = erro != null && exibido.length >= 10,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        if (erro != null && exibido.length >= 8) {
            Text(erro, color = Color(0xFFC62828), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        if (opcional && valor.isNotBlank()) {
            TextButton(onClick = { mudar("") }) { Text("Limpar $titulo") }
        }
    }
}

/**
 * DatePicker months are zero-based, so the month is shifted by one each way: March goes in as 2,
 * and a picked 2 comes back as month 3. The result is stored via LocalDate.toString in yyyy-MM-dd
 * form, which the field then parses back for display.
 */
private fun abrirSeletorData(contexto: Context, data: LocalDate, mudar: (String) -> Unit) {
    DatePickerDialog(
        contexto,
        { _: DatePicker, ano, mes, dia ->
            mudar(LocalDate.of(ano, mes + 1, dia).toString())
        },
        data.year,
        data.monthValue - 1,
        data.dayOfMonth
    ).show()
}

@Composable
fun CampoHora(
    titulo: String,
    valor: String,
    mudar: (String) -> Unit,
    opcional: Boolean = false
) {
    val contexto = LocalContext.current
    // A blank or unparseable time opens the picker at 08:00.
    val horario = runCatching { LocalTime.parse(valor) }.getOrNull() ?: LocalTime.of(8, 0)
    val erro = if (valor.isBlank()) null else EntradaDataHora.validarMensagemHora(valor, false)

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(
            value = valor,
            onValueChange = { mudar(EntradaDataHora.hora(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(titulo, fontSize = 15.sp) },
            placeholder = { Text("hh:mm") },
            trailingIcon = {
                IconButton(
                    onClick = { abrirSeletorHora(contexto, horario, mudar) },
                    modifier = Modifier.size(48.dp)
                ) { BasicText("\uD83D\uDD52", style = TextStyle(fontSize = 24.sp)) }
            },
            isError = erro != null && valor.length >= 5,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        if (erro != null && valor.length >= 4) {
            Text(erro, color = Color(0xFFC62828), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        if (opcional && valor.isNotBlank()) {
            TextButton(onClick = { mudar("") }) { Text("Limpar $titulo") }
        }
    }
}

private fun abrirSeletorHora(contexto: Context, horario: LocalTime, mudar: (String) -> Unit) {
    // The final true selects the 24-hour view. Locale.ROOT keeps the digits ASCII, and %02d pads
    // each part, so hour 7 and minute 5 become "07:05", which LocalTime.parse reads back.
    TimePickerDialog(
        contexto,
        { _, hora, minuto -> mudar(String.format(Locale.ROOT, "%02d:%02d", hora, minuto)) },
        horario.hour,
        horario.minute,
        true
    ).show()
}
