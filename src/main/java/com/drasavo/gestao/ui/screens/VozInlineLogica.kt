/*
 * Holds the decision rules for continuous dictation and keeps no recognizer or UI state of its
 * own. Extraction takes the first non-blank hypothesis, merges it with any unstable text through
 * fundirTrechos and caps the result at 500 characters. resolverResultadoFinal and resolverErro
 * take a final result or an error code plus the caller's flags. Each turns them into a
 * DesfechoVozInline that carries recognized text, a retry request or a message for the user.
 */
package com.drasavo.gestao.ui.screens

import android.os.Bundle
import android.speech.SpeechRecognizer

/** Regras de transcrição contínua. */
object VozInlineLogica {
    private const val ERROR_LANGUAGE_NOT_SUPPORTED = 12

    private const val ERROR_LANGUAGE_UNAVAILABLE = 13

    private const val ERROR_SERVER_DISCONNECTED = 11

    /**
     * Junta trechos mantendo o início da frase (busca por sobreposição em palavras, sem case).
     */
    fun fundirTrechos(base: String, novo: String): String {
        // Both sides are trimmed, so whitespace-only input counts as empty and the other side
        // comes back trimmed.
        val b = base.trim()
        val n = novo.trim()
        if (b.isEmpty()) return n
        if (n.isEmpty()) return b
        // These fast paths ignore case and keep a single copy: equal texts, new text that extends
        // base as a character prefix, or base that already ends with the new text.
        if (b.equals(n, ignoreCase = true)) return b
        if (n.startsWith(b, ignoreCase = true)) return n
        if (b.endsWith(n, ignoreCase = true)) return b

        // Splitting on any run of whitespace means the rejoined result uses single spaces, in the
        // base part as well.
        val palavrasBase = b.split(Regex("\\s+"))
        val palavrasNovo = n.split(Regex("\\s+"))

        // The longest overlap is tried first. For base "marcar consulta para" and new "consulta
        // para amanhã", k=3 fails and k=2 matches, which gives "marcar consulta para amanhã".
        for (k in minOf(palavrasBase.size, palavrasNovo.size) downTo 1) {
            val fimBase = palavrasBase.takeLast(k)
            val inicioNovo = palavrasNovo.take(k)
            if (fimBase.indices.all { i ->
                    fimBase[i].trim().equals(inicioNovo[i].trim(), ignoreCase = true)
                }
            ) {
                // The overlapping words keep the base's casing; only the part of the new text
                // after the overlap is appended.
                return (palavrasBase + palavrasNovo.drop(k)).joinToString(" ")
            }
        }
        return "$b $n"
    }

    fun extrairTextoLista(
        principais: List<String>?,
        instaveis: List<String>? = null
    ): String {
        // Only the first non-blank entry of each list is used, and a null list acts as empty.
        val melhor = principais?.firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        val complemento = instaveis?.firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        val combinado = when {
            melhor.isEmpty() && complemento.isEmpty() -> ""
            melhor.isEmpty() -> complemento
            complemento.isEmpty() -> melhor
            else -> fundirTrechos(melhor, complemento)
        }
        // The merged text is cut to 500 chars, the same cap the resolvers below apply to partials.
        return combinado.take(500)
    }

    fun extrairTextoBundle(bundle: Bundle?): String {
        if (bundle == null) return ""
        return extrairTextoLista(
            principais = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION),
            instaveis = bundle.getStringArrayList(EXTRA_UNSTABLE_TEXT)
        )
    }

    fun resolverResultadoFinal(
        textosFinais: List<String>?,
        ultimoParcial: String,
        microfoneAtivo: Boolean,
        audioCaptado: Boolean
    ): DesfechoVozInline {
        // The last partial is used only when no final hypothesis is non-blank, and it gets the
        // same 500-char cap.
        val texto = extrairTextoLista(textosFinais).ifBlank { ultimoParcial.trim().take(500) }
        // Case order matters: any text wins, then captured audio, then an active microphone, and
        // the generic failure message is left for last.
        return when {
            texto.isNotBlank() -> DesfechoVozInline(
                textoReconhecido = texto,
                mensagem = "Transcrição inserida no campo. Confira o texto antes de enviar."
            )
            audioCaptado -> DesfechoVozInline(
                textoReconhecido = null,
                mensagem = "O microfone captou áudio, mas nenhuma palavra foi reconhecida. Fale mais perto ou digite."
            )
            microfoneAtivo -> DesfechoVozInline(
                textoReconhecido = null,
                mensagem = "Microfone ativado, mas nenhuma fala foi detectada. Toque em Falar novamente ou digite."
            )
            else -> DesfechoVozInline(
                textoReconhecido = null,
                mensagem = "Não foi possível obter a transcrição. Tente novamente ou digite."
            )
        }
    }

    fun resolverErro(
        error: Int,
        ultimoParcial: String,
        microfoneAtivo: Boolean,
        audioCaptado: Boolean,
        jaTentouOutroIdioma: Boolean,
        jaTentouOutroServico: Boolean
    ): DesfechoVozInline {
        // A non-blank partial is returned as recognized text for no-match, speech-timeout and
        // client errors, before any retry rule is checked.
        val parcial = ultimoParcial.trim().take(500)
        if (parcial.isNotBlank() && (error == SpeechRecognizer.ERROR_NO_MATCH ||
                error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                error == SpeechRecognizer.ERROR_CLIENT)
        ) {
            return DesfechoVozInline(
                textoReconhecido = parcial,
                mensagem = "Transcrição inserida no campo. Confira o texto antes de enviar."
            )
        }
        // A language error asks for one switch to a fallback language. Once jaTentouOutroIdioma is
        // true, it falls through to the fixed pt-BR message.
        if ((error == ERROR_LANGUAGE_NOT_SUPPORTED || error == ERROR_LANGUAGE_UNAVAILABLE) &&
            !jaTentouOutroIdioma
        ) {
            return DesfechoVozInline(
                textoReconhecido = null,
                trocarParaFallbackIdioma = true,
                mensagem = "Ajustando idioma do reconhecimento de voz…"
            )
        }
        // A service switch is requested only if the microphone never became ready and no other
        // service was tried. For example, ERROR_RECOGNIZER_BUSY after onReadyForSpeech falls
        // through to the busy message.
        if ((error == SpeechRecognizer.ERROR_CLIENT ||
                error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ||
                error == ERROR_SERVER_DISCONNECTED) &&
            !microfoneAtivo &&
            !jaTentouOutroServico
        ) {
            return DesfechoVozInline(
                textoReconhecido = null,
                usarProximoComponente = true,
                mensagem = "Reconectando ao serviço de reconhecimento de voz…"
            )
        }
        // Every remaining case ends here with null text and no retry flag, and an unknown code is
        // shown as a number in the message.
        val mensagem = when (error) {
            SpeechRecognizer.ERROR_AUDIO ->
                "Falha ao capturar áudio do microfone. Verifique se outro app está usando o microfone ou digite."
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_NETWORK ->
                "O microfone funcionou, mas faltou conexão de rede para transcrever a fala. " +
                    "Verifique a internet ou digite."
            SpeechRecognizer.ERROR_NO_MATCH -> if (audioCaptado) {
                "O microfone captou som, mas a fala não foi compreendida. Fale mais pausadamente ou digite."
            } else {
                "Nenhuma palavra foi reconhecida. Toque em Falar para tentar novamente ou digite."
            }
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                "O serviço de voz está ocupado. Aguarde um instante e toque em Falar novamente, ou digite."
            SpeechRecognizer.ERROR_SERVER ->
                "Serviço de transcrição indisponível no momento. Tente novamente ou digite."
            ERROR_SERVER_DISCONNECTED ->
                "Serviço de transcrição indisponível no momento. Tente novamente ou digite."
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                "Tempo esgotado sem detectar fala no microfone. Toque em Falar e fale logo em seguida, ou digite."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                "Permissão de microfone negada. Autorize o microfone nas configurações ou digite."
            ERROR_LANGUAGE_NOT_SUPPORTED,
            ERROR_LANGUAGE_UNAVAILABLE ->
                "Idioma português (pt-BR) indisponível no serviço de voz deste aparelho. Digite sua mensagem."
            else -> "Reconhecimento de voz não concluído (código $error). Você pode tentar novamente ou digitar."
        }
        return DesfechoVozInline(textoReconhecido = null, mensagem = mensagem)
    }

    /**
     * Extra key that extrairTextoBundle reads for hypothesis text that is not yet stable.
     */
    private const val EXTRA_UNSTABLE_TEXT = "android.speech.extra.UNSTABLE_TEXT"
}
