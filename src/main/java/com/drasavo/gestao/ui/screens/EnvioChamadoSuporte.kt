/*
 * Submits the support-ticket form held in Compose state. When invoked, it may add a recorded audio
 * file to the attachments, derives a subject and description with text or audio fallbacks, and
 * passes everything to the durable form record's obterOuRegistrar. The result leads to one of
 * three outcomes. Invalid input shows an error and keeps the form; a ticket saved only locally
 * opens the history tab with a pending message; a server-confirmed ticket concludes the draft
 * before the form is cleared. The enviando flag returns to false on every exit, including errors
 * and cancellation.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import com.drasavo.gestao.data.local.CategoriaAtendimentoSuporte
import com.drasavo.gestao.data.local.CentralAjudaRepository
import com.drasavo.gestao.data.local.ChamadoSuporteVepc
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import com.drasavo.gestao.data.local.RegistroFormularioSuporteDuravel
import com.drasavo.gestao.data.local.TipoAnexoSuporte
import com.drasavo.gestao.data.local.TipoManifestacaoSuporte
import com.drasavo.gestao.data.local.TransporteSuporteRemoto
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Holds no state of its own; every input and output is a shared MutableState or a collaborator
 * passed in, so one call reads and writes the screen's state directly.
 */
internal class EnvioChamadoSuporte(
    private val ctx: Context,
    private val identificacao: IdentificacaoEmpresaSuporte,
    private val tipoAtivo: TipoManifestacaoSuporte,
    private val registroFormulario: RegistroFormularioSuporteDuravel,
    private val categoriaUnificada: CategoriaAtendimentoSuporte,
    private val transporte: TransporteSuporteRemoto?,
    private val anexosPendentes: MutableState<List<AnexoChamadoSuporte>>,
    private val arquivoGravadoAtual: MutableState<File?>,
    private val assunto: MutableState<String>,
    private val descricao: MutableState<String>,
    private val mensagemErro: MutableState<String?>,
    private val prefs: SharedPreferences,
    private val chamados: MutableState<List<ChamadoSuporteVepc>>,
    private val abaSelecionada: MutableState<String>,
    private val mensagemPendenteLocal: MutableState<String?>,
    private val mensagemSucessoServidor: MutableState<String?>,
    private val enviando: MutableState<Boolean>
) {

    /**
     * As a suspend operator, the instance is called like a function from a coroutine.
     */
    suspend operator fun invoke() {
        // O try/finally libera o botão mesmo em saída antecipada.
        try {
            // A local copy, so adding the audio does not change anexosPendentes unless the form is
            // later cleared.
            var anexosParaEnvio = anexosPendentes.value

            // Um áudio gravado e ainda não anexado entra no envio, se houver
            // espaço para mais um anexo.
            arquivoGravadoAtual.value?.takeIf(File::exists)?.takeIf { it.length() > 0 }?.let { audio ->
                if (anexosParaEnvio.size < 3) {
                    // A failed Result is dropped by getOrNull, leaving the file and the list
                    // unchanged. With three attachments already pending, the audio is skipped and
                    // stays in arquivoGravadoAtual.
                    CentralAjudaRepository
                        .prepararAnexoDeArquivoGravado(
                            context = ctx,
                            contaLocal = identificacao.contaLocal,
                            arquivoGravado = audio,
                            mimeType = "audio/mp4"
                        )
                        .getOrNull()
                        ?.let { anexoAudio ->
                            anexosParaEnvio = anexosParaEnvio + anexoAudio
                            // The recording is deleted only after conversion succeeded, and any
                            // delete failure is swallowed. Clearing the state keeps the same audio
                            // from being attached twice.
                            runCatching { audio.delete() }
                            arquivoGravadoAtual.value = null
                        }
                }
            }

            // Example: subject "Oi" (2 chars after trim) with an 80-char description sends the
            // first 50 chars of the trimmed description. A subject that qualifies is sent
            // untrimmed.
            val assuntoParaEnvio = when {
                assunto.value.trim().length >= 4 -> assunto.value
                descricao.value.trim().length >= 10 -> descricao.value.trim().take(50)
                anexosParaEnvio.any { it.tipo == TipoAnexoSuporte.AUDIO } ->
                    "Relato por áudio (${tipoAtivo.rotulo})"
                else -> assunto.value
            }

            // Example: description "falha" with an audio attachment becomes "falha [Áudio gravado
            // anexado pelo usuário]".
            val descricaoParaEnvio = when {
                descricao.value.trim().length >= 10 -> descricao.value
                anexosParaEnvio.any { it.tipo == TipoAnexoSuporte.AUDIO } -> {
                    val base = descricao.value.trim()
                    if (base.isBlank()) {
                        "Relato gravado em áudio pelo usuário na Central de Ajuda."
                    } else {
                        "$base [Áudio gravado anexado pelo usuário]"
                    }.trim()
                }
                else -> descricao.value
            }

            // Short text still reaches this call through the else branches, so validity is decided
            // by the returned result, not here.
            val resultado = registroFormulario.obterOuRegistrar(
                tipo = tipoAtivo,
                categoria = categoriaUnificada,
                assunto = assuntoParaEnvio,
                descricao = descricaoParaEnvio,
                anexos = anexosParaEnvio,
                transporte = transporte
            )
            if (!resultado.valido) {
                // Campo inválido: o formulário fica como está e a mensagem é exibida.
                mensagemErro.value = resultado.mensagemUsuario
            } else if (!resultado.recebidoPeloServidor) {
                // Registro salvo só neste aparelho, sem confirmação do servidor.
                recarregarHistorico(
                    prefs,
                    identificacao,
                    chamados
                )
                // The tab is selected by this string key.
                abaSelecionada.value = "HISTORICO"
                mensagemPendenteLocal.value = resultado.mensagemUsuario
            } else {
                // Confirmado pelo servidor: conclui o rascunho antes de limpar o formulário.
                val rascunhoConcluido = try {
                    // concluir may throw; only the case where it returns normally counts as
                    // concluded.
                    registroFormulario.concluir()
                    true
                } catch (erro: CancellationException) {
                    // Rethrown so coroutine cancellation propagates instead of being treated as a
                    // failed conclusion.
                    throw erro
                } catch (erro: Exception) {
                    false
                }
                if (rascunhoConcluido) {
                    // The form is cleared only after the draft is concluded, so a failure leaves
                    // the user's text in place.
                    assunto.value = ""; descricao.value = ""; anexosPendentes.value = emptyList()
                    arquivoGravadoAtual.value = null
                    recarregarHistorico(
                        prefs,
                        identificacao,
                        chamados
                    )
                    if (resultado.recebidoPeloServidor) {
                        mensagemSucessoServidor.value = resultado.mensagemUsuario
                    } else {
                        mensagemPendenteLocal.value = resultado.mensagemUsuario
                    }
                    abaSelecionada.value = "HISTORICO"
                } else {
                    // O chamado foi salvo, mas a conclusão do rascunho falhou; o formulário
                    // é mantido e o histórico é atualizado.
                    recarregarHistorico(prefs, identificacao, chamados)
                    abaSelecionada.value = "HISTORICO"
                    if (resultado.recebidoPeloServidor) {
                        mensagemSucessoServidor.value = resultado.mensagemUsuario
                    } else {
                        mensagemPendenteLocal.value = resultado.mensagemUsuario
                    }
                    mensagemErro.value = "O chamado já foi salvo. A conclusão do rascunho ficou pendente; consulte o histórico. A reentrada recupera o mesmo ID e a confirmação gravados no diário local."
                }
            }
        } catch (erro: CancellationException) {
            // Cancellation is propagated, and the finally block still resets enviando.
            throw erro
        } catch (erro: Exception) {
            // Any other exception, such as one from obterOuRegistrar or recarregarHistorico,
            // replaces the shown error and leaves the form fields untouched.
            mensagemErro.value =
                "Não foi possível registrar o chamado com segurança. Os registros anteriores foram preservados; não há confirmação do servidor."
        } finally {
            // Runs on every path, so the send button never stays disabled.
            enviando.value = false
        }
    }
}
