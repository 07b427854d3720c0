/*
 * Provides inline voice dictation for a Compose screen. A button asks for microphone permission
 * and then starts a SpeechRecognizer segment. Each segment's result is confirmed into an
 * EntregaDitadoInline accumulator, and an explicit send delivers that text through onTexto.
 * VozInline owns the shared MutableState holders (active, sending, current recognizer, cycle
 * counter) and passes them to the top-level helpers destruir, enviarTexto, cancelar and
 * terminarTrecho, so the helpers and the composable read and write the same values. A main-thread
 * Handler carries the timeouts, and destruir clears every pending callback before it releases the
 * recognizer.
 */
package com.drasavo.gestao.ui.screens

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref

/**
 * Lists the installed RecognitionService implementations and puts the listed packages first, in
 * list order. Unlisted packages keep their relative order behind them, because sortedWith is
 * stable. Any exception yields an empty list, which leaves iniciarTrecho with only the default
 * recognizer.
 */
private fun buscarServicosReconhecimento(context: Context): List<ComponentName> =
    try {
        val servicos = context.packageManager
            .queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
            .mapNotNull { resolvido ->
                resolvido.serviceInfo?.let { ComponentName(it.packageName, it.name) }
            }
        val prioridadePacotes = listOf(
            "com.google.android.tts",
            "com.google.android.googlequicksearchbox",
            "com.google.android.as",
        )
        // Unlisted packages map to the list size, so they sort last. For example,
        // "com.google.android.as" gives 2 and any other package gives 3.
        fun indice(componente: ComponentName): Int =
            prioridadePacotes.indexOf(componente.packageName).let { if (it < 0) prioridadePacotes.size else it }
        servicos.sortedWith(compareBy(::indice))
    } catch (_: Throwable) {
        emptyList()
    }

/**
 * Ditado por voz inline: o texto reconhecido é entregue a `onTexto`
 * quando o usuário toca em Enviar.
 */
@Composable
fun VozInline(
    enabled: Boolean = true,
    onTexto: (String) -> Unit,
    onAviso: (String) -> Unit,
    onPrevia: ((String) -> Unit)? = null,
    aoConcluir: ((previaAntes: String) -> Unit)? = null,
    controles: (
        @Composable (
            ativa: Boolean,
            enviando: Boolean,
            ouvindo: Boolean,
            iniciar: () -> Unit,
            enviar: () -> Unit,
        ) -> Unit
    )? = null,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // The original sound-effects flag is read before it is disabled, and it is handed to
    // VozInlineRestauraSom, which is returned as this effect's disposal result.
    DisposableEffect(view) {
        val sonsOriginais = view.isSoundEffectsEnabled
        view.isSoundEffectsEnabled = false
        VozInlineRestauraSom(view, sonsOriginais)
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The remembered closures (Handler posts, listener, lifecycle observer, accumulator) read
    // these holders when they run. This way they call the latest callbacks and see the latest
    // enabled flag without being recreated.
    val textoAtual = rememberUpdatedState(onTexto)
    val avisoAtual = rememberUpdatedState(onAviso)
    val previaAtual = rememberUpdatedState(onPrevia)
    val conclusaoAtual = rememberUpdatedState(aoConcluir)
    val habilitadoAtual = rememberUpdatedState(enabled)
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Created once per composition. Its delivery lambda looks up onTexto through textoAtual at
    // delivery time.
    val inline = remember { EntregaDitadoInline { textoAtual.value(it) } }

    // These are kept as MutableState objects, not only as delegates, because the helper functions
    // and the listener need the holders themselves to share writes with this composable.
    val ativaEstado = remember { mutableStateOf(false) }
    val enviandoEstado = remember { mutableStateOf(false) }
    val recEstado = remember { mutableStateOf<SpeechRecognizer?>(null) }
    val cicloEstado = remember { mutableStateOf(0) }
    var ativa by ativaEstado
    var enviando by enviandoEstado
    var recAtual by recEstado
    var ciclo by cicloEstado
    var tentouIdioma by remember { mutableStateOf(false) }
    var tentouServico by remember { mutableStateOf(false) }

    fun destruir() = destruir(handler, recEstado)

    fun enviarTexto() =
        enviarTexto(inline, ativaEstado, handler, recEstado, enviandoEstado, cicloEstado, conclusaoAtual, avisoAtual)

    fun cancelar() = cancelar(inline, ativaEstado, enviandoEstado, handler, recEstado)

    // Does nothing unless a session is active, not sending, enabled and at least STARTED. destruir
    // runs first, so only one recognizer exists at a time and old timeouts are dropped.
    fun iniciarTrecho(idiomaDefinido: Boolean = false, preferirComponente: Boolean = false) {
        if (!ativa || enviando || !habilitadoAtual.value) return
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        destruir()

        val servicos = buscarServicosReconhecimento(context)
        val reconhecimentoDisponivel = runCatching {
            SpeechRecognizer.isRecognitionAvailable(context)
        }.getOrDefault(false)
        val criado = runCatching {
            // Selection order: 1) the first prioritized service when preferirComponente is set; 2)
            // the default recognizer if one is available; 3) the first listed service; 4) none.
            // For example, with no default recognizer and services [tts], the tts component is
            // used. A creation exception also yields null.
            when {
                preferirComponente && servicos.isNotEmpty() ->
                    SpeechRecognizer.createSpeechRecognizer(context, servicos.first())
                reconhecimentoDisponivel ->
                    SpeechRecognizer.createSpeechRecognizer(context)
                servicos.isNotEmpty() ->
                    SpeechRecognizer.createSpeechRecognizer(context, servicos.first())
                else -> null
            }
        }.getOrNull()
        if (criado == null) {
            avisoAtual.value("Serviço de voz indisponível. Toque em Enviar para conferir o trecho captado ou em Cancelar.")
            return
        }
        // Each segment gets a new cycle id. The id is passed to the listener, and the accumulator
        // uses it to tell segments apart.
        val idCiclo = ciclo + 1
        ciclo = idCiclo
        // Flags shared by the listener and the watchdog below. The watchdog only acts while
        // finalizado is false.
        val finalizado = Ref.BooleanRef()
        val retentou = Ref.BooleanRef()
        val rec = criado
        recAtual = rec

        rec.setRecognitionListener(VozInlineTrechoListener(
            rec,
            handler,
            finalizado,
            inline,
            recEstado,
            enviandoEstado,
            avisoAtual,
            retentou,
            ativaEstado,
            previaAtual,
            idCiclo,
            cicloEstado,
            conclusaoAtual,
        ))

        // Se o microfone não iniciar em 6 s, descarta o reconhecedor,
        // preserva o texto já captado e oferece envio explícito.
        handler.postDelayed({
            // The identity check makes a timeout from an older recognizer leave a newer one alone.
            if (recAtual === rec && !finalizado.element) {
                destruir()
                avisoAtual.value("O microfone não iniciou. Toque em Enviar para conferir o trecho captado ou em Cancelar.")
            }
        }, 6_000)

        try {
            rec.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // When idiomaDefinido is true, the language extras are left out, so the recognizer
                // uses its own default language.
                if (!idiomaDefinido) {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "pt-BR")
                }
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                putExtra("calling_package", context.packageName)
            })
        } catch (_: Exception) {
            // A start failure releases the recognizer but leaves the session active, so Enviar and
            // Cancelar still work.
            destruir()
            avisoAtual.value("Não foi possível iniciar a voz. Toque em Enviar para conferir o trecho captado ou em Cancelar.")
        }
    }

    // Begins a fresh session. It resets the accumulator and both retry flags before the first
    // segment.
    fun iniciar() {
        if (!habilitadoAtual.value) return
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return

        inline.iniciar()
        tentouIdioma = false
        tentouServico = false
        ativa = true
        enviando = false
        avisoAtual.value("Preparando microfone…")
        iniciarTrecho()
    }

    // Marks the session as sending and clears the pending timeouts. With no recognizer, it sends
    // at once. Otherwise it stops listening and waits up to 3.5 s for the final result; a throwing
    // stopListening sends immediately. A later second call to enviarTexto returns at its ativa
    // guard.
    fun solicitarEnvio() {
        if (!ativa || enviando) return
        enviando = true
        handler.removeCallbacksAndMessages(null)
        val rec = recAtual
        if (rec == null) {
            enviarTexto()
            return
        }
        avisoAtual.value("Concluindo sua fala…")
        handler.postDelayed({
            if (ativa && enviando) enviarTexto()
        }, 3_500)
        runCatching { rec.stopListening() }.onFailure { enviarTexto() }
    }

    // Stopping the lifecycle cancels the session. VozInlineLimpeza is the disposal result and
    // receives the observer and the states it needs.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) cancelar()
        }
        lifecycle.addObserver(observer)
        VozInlineLimpeza(lifecycle, observer, inline, ativaEstado, enviandoEstado, handler, recEstado)
    }
    // Turning enabled off cancels any session in progress.
    LaunchedEffect(enabled) {
        if (!enabled) cancelar()
    }

    // O launcher é registrado sempre, antes do retorno antecipado de `controles`.
    val launcherPermissao = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedida ->
        if (concedida) iniciar() else {
            avisoAtual.value("Permissão de microfone negada. Você pode digitar.")
        }
    }

    fun solicitarMicrofone() {
        val tem = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (tem) iniciar() else launcherPermissao.launch(Manifest.permission.RECORD_AUDIO)
    }

    // With custom controls, the built-in Row is not composed. ouvindo is true only while a
    // recognizer exists.
    if (controles != null) {
        controles(ativa, enviando, recAtual != null, ::solicitarMicrofone, ::solicitarEnvio)
        return
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One button starts the session when inactive and sends when active. It is disabled while
        // a send is pending.
        OutlinedButton(
            onClick = {
                if (!ativa) solicitarMicrofone() else solicitarEnvio()
            },
            modifier = Modifier.heightIn(min = 56.dp),
            enabled = enabled && !enviando,
        ) {
            Text(
                if (enviando) "Concluindo…" else if (ativa) "Enviar" else "Falar",
                fontWeight = FontWeight.Bold,
            )
        }
        // Shown between segments, after a recognizer finished or failed, so the user can dictate
        // another segment into the same session.
        if (ativa && recAtual == null && !enviando) {
            TextButton(
                onClick = {
                    iniciarTrecho()
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text("Continuar")
            }
        }
        if (ativa) {
            TextButton(
                onClick = {
                    cancelar()
                    avisoAtual.value("Fala cancelada. O texto anterior foi preservado.")
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text("Cancelar")
            }
        }
    }
}

/**
 * Removes every Handler callback, including the watchdog and the send fallback. The state is set
 * to null before cancel and destroy so that identity checks treat the old recognizer as stale;
 * failures there are ignored.
 */
internal fun destruir(handler: Handler, recAtual: MutableState<SpeechRecognizer?>) {
    handler.removeCallbacksAndMessages(null)
    val antigo = recAtual.value
    recAtual.value = null
    runCatching { antigo?.cancel() }
    runCatching { antigo?.destroy() }
}

internal fun enviarTexto(
    inline: EntregaDitadoInline,
    ativa: MutableState<Boolean>,
    handler: Handler,
    recAtual: MutableState<SpeechRecognizer?>,
    enviando: MutableState<Boolean>,
    ciclo: State<Int>,
    conclusaoAtual: State<((String) -> Unit)?>,
    avisoAtual: State<(String) -> Unit>,
) {
    // Returns if the session already ended, so the fallback timer and a final result cannot both
    // deliver.
    if (!ativa.value) return
    // The preview is captured before destruir and delivery, and aoConcluir receives this earlier
    // value.
    val suporte = inline.previa
    destruir(handler, recAtual)
    ativa.value = false
    enviando.value = false
    // Text presence is evaluated before inline.enviar, so the message matches what was delivered.
    val temTexto = inline.previa.isNotBlank()
    inline.enviar(ciclo.value)
    conclusaoAtual.value?.invoke(suporte)
    avisoAtual.value(
        if (temTexto) "Fala inserida no campo. Confira antes de salvar ou enviar."
        else "Nenhuma palavra foi reconhecida. Você pode tentar novamente ou digitar."
    )
}

internal fun cancelar(
    inline: EntregaDitadoInline,
    ativa: MutableState<Boolean>,
    enviando: MutableState<Boolean>,
    handler: Handler,
    recAtual: MutableState<SpeechRecognizer?>,
) {
    // The flags are cleared first, so any callback that runs during the release sees an inactive
    // session.
    ativa.value = false
    enviando.value = false
    inline.cancelar()
    destruir(handler, recAtual)
}

// Confirma o trecho reconhecido por este reconhecedor e, se o envio
// já foi pedido, conclui o ditado.
internal fun terminarTrecho(
    rec: SpeechRecognizer,
    inline: EntregaDitadoInline,
    idCiclo: Int,
    recAtual: MutableState<SpeechRecognizer?>,
    previaAtual: State<((String) -> Unit)?>,
    handler: Handler,
    enviando: MutableState<Boolean>,
    ativa: MutableState<Boolean>,
    ciclo: State<Int>,
    conclusaoAtual: State<((String) -> Unit)?>,
    avisoAtual: State<(String) -> Unit>,
    texto: String?,
) {
    // Results from a recognizer that is no longer current are ignored.
    if (recAtual.value !== rec) return
    inline.confirmarTrecho(idCiclo, texto)
    previaAtual.value?.invoke(inline.previa)
    destruir(handler, recAtual)
    // If Enviar was pressed while listening, this final result completes the send right away. The
    // 3.5 s fallback was already cleared by destruir.
    if (enviando.value) {
        enviarTexto(inline, ativa, handler, recAtual, enviando, ciclo, conclusaoAtual, avisoAtual)
    } else if (ativa.value) {
        avisoAtual.value(
            "Trecho captado. Toque em Enviar para conferir ou em Continuar para falar mais. Prévia: " +
                inline.previa
        )
    }
}
