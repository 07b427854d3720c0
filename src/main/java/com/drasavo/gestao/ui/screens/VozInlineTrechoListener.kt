/*
 * Handles recognition callbacks for one recognizer instance. Each callback except the empty ones
 * first checks that recAtual still holds this instance, so events from a replaced recognizer are
 * ignored. Partials feed EntregaDitadoInline and the preview, and end of speech arms a 5-second
 * fallback on the shared handler. Results and errors then either finish the segment through
 * terminarTrecho, send through enviarTexto while enviando is set, or keep the last partial and
 * call destruir.
 */
package com.drasavo.gestao.ui.screens

import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

/**
 * The BooleanRef flags are set here and read in onResults. cicloAtual is the cycle number fixed
 * when this listener is built, and ciclo is the live counter passed to the helpers.
 */
class VozInlineTrechoListener internal constructor(
    private val novo: SpeechRecognizer,
    private val handler: Handler,
    private val microfoneAtivo: Ref.BooleanRef,
    private val entrega: EntregaDitadoInline,
    private val recAtual: MutableState<SpeechRecognizer?>,
    private val enviando: MutableState<Boolean>,
    private val avisoAtual: State<(String) -> Unit>,
    private val audioCaptado: Ref.BooleanRef,
    private val ativa: MutableState<Boolean>,
    private val previaAtual: State<((String) -> Unit)?>,
    private val cicloAtual: Int,
    private val ciclo: MutableState<Int>,
    private val conclusaoAtual: State<((String) -> Unit)?>
) : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            if (recAtual.value !== novo || enviando.value) return
            // A null token removes every pending callback on the shared handler, including an
            // earlier end-of-speech fallback.
            handler.removeCallbacksAndMessages(null)
            microfoneAtivo.element = true
            avisoAtual.value(
                "Microfone ativo. Pode falar com pausas e tocar em Enviar ao terminar. Prévia: ${entrega.previa}"
            )
        }

        override fun onBeginningOfSpeech() {
            if (recAtual.value !== novo) return
            microfoneAtivo.element = true
            audioCaptado.element = true
        }

        override fun onRmsChanged(rmsdB: Float) {
            if (recAtual.value !== novo) return
            // Any level above 2 dB marks audio as captured, and this listener never clears the
            // flag.
            if (rmsdB > 2f) audioCaptado.element = true
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            if (recAtual.value !== novo || !ativa.value) return
            // The preview is read from entrega after the new partial is merged in, then pushed to
            // the optional preview callback and to the notice.
            entrega.receberParcial(VozInlineLogica.extrairTextoBundle(partialResults))
            previaAtual.value?.invoke(entrega.previa)
            avisoAtual.value("Prévia da fala: ${entrega.previa}")
        }

        override fun onEndOfSpeech() {
            if (recAtual.value !== novo) return
            // Pending callbacks are cleared before the timer is posted, so only one fallback is
            // waiting at a time.
            handler.removeCallbacksAndMessages(null)
            // Se o serviço não entregar resultado em 5 s, encerra o trecho com o último parcial.
            handler.postDelayed({
                // This is checked again when the timer fires, because the recognizer may have been
                // replaced during the delay.
                if (recAtual.value !== novo) return@postDelayed
                if (enviando.value) {
                    enviarTexto(entrega, ativa, handler, recAtual, enviando, ciclo, conclusaoAtual, avisoAtual)
                } else {
                    // When not sending, the last partial is confirmed for this cycle, the preview
                    // is refreshed, and destruir runs, leaving Enviar or Cancelar to the user.
                    entrega.confirmarTrecho(cicloAtual, entrega.ultimoParcial)
                    previaAtual.value?.invoke(entrega.previa)
                    destruir(handler, recAtual)
                    avisoAtual.value(
                        "O serviço de voz parou de responder. Toque em Enviar para conferir o trecho captado ou em Cancelar."
                    )
                }
            }, 5_000L)
        }

        override fun onResults(results: Bundle?) {
            if (recAtual.value !== novo) return
            // Final hypotheses take priority over the last partial. The flags only affect the
            // message, and terminarTrecho receives textoReconhecido alone.
            val desfecho = VozInlineLogica.resolverResultadoFinal(
                textosFinais = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION),
                ultimoParcial = entrega.ultimoParcial,
                microfoneAtivo = microfoneAtivo.element,
                audioCaptado = audioCaptado.element
            )
            terminarTrecho(
                novo,
                entrega,
                cicloAtual,
                recAtual,
                previaAtual,
                handler,
                enviando,
                ativa,
                ciclo,
                conclusaoAtual,
                avisoAtual,
                desfecho.textoReconhecido
            )
        }

        override fun onError(error: Int) {
            if (recAtual.value !== novo) return
            // While a send is in progress, every error code takes the send path.
            if (enviando.value) {
                enviarTexto(entrega, ativa, handler, recAtual, enviando, ciclo, conclusaoAtual, avisoAtual)
                return
            }
            // No-match and speech-timeout end the segment normally, with the last partial as its
            // text even if that is blank.
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                terminarTrecho(
                    novo,
                    entrega,
                    cicloAtual,
                    recAtual,
                    previaAtual,
                    handler,
                    enviando,
                    ativa,
                    ciclo,
                    conclusaoAtual,
                    avisoAtual,
                    entrega.ultimoParcial
                )
            } else {
                // Other errors skip resolverErro: what was heard is kept, destruir runs, and the
                // next step is left to the user.
                entrega.confirmarTrecho(cicloAtual, entrega.ultimoParcial)
                previaAtual.value?.invoke(entrega.previa)
                destruir(handler, recAtual)
                avisoAtual.value(
                    "Reconhecimento interrompido. Toque em Enviar para conferir ou em Continuar para tentar novamente."
                )
            }
        }

        override fun onBufferReceived(buffer: ByteArray?) {}
    }
