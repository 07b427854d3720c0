/*
 * Adapts enviarSugestao into a no-argument click handler. Each call launches a new coroutine in
 * the given scope and forwards the form record, the registration result and every shared form,
 * attachment, message and tab state by name. The class only holds references, so enviarSugestao
 * updates the same MutableState objects the screen reads. Because the class is private, only code
 * in this file can use it.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import com.drasavo.gestao.data.local.RegistroFormularioSuporteDuravel
import com.drasavo.gestao.data.local.ResultadoOperacaoSuporte
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class EnviarSugestaoAcao(
    private val scope: CoroutineScope,
    private val registroFormulario: RegistroFormularioSuporteDuravel,
    private val registrado: ResultadoOperacaoSuporte,
    private val enviando: MutableState<Boolean>,
    private val assunto: MutableState<String>,
    private val descricao: MutableState<String>,
    private val anexosPendentes: MutableState<List<AnexoChamadoSuporte>>,
    private val arquivoGravadoAtual: MutableState<File?>,
    private val mensagemErro: MutableState<String?>,
    private val mensagemPendenteLocal: MutableState<String?>,
    private val mensagemSucessoServidor: MutableState<String?>,
    private val abaSelecionada: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The coroutine is tied to the scope's lifetime, so cancelling that scope also cancels a
        // send that is still running.
        scope.launch {
            enviarSugestao(
                registroFormulario = registroFormulario,
                registrado = registrado,
                enviando = enviando,
                assunto = assunto,
                descricao = descricao,
                anexosPendentes = anexosPendentes,
                arquivoGravadoAtual = arquivoGravadoAtual,
                mensagemErro = mensagemErro,
                mensagemPendenteLocal = mensagemPendenteLocal,
                mensagemSucessoServidor = mensagemSucessoServidor,
                abaSelecionada = abaSelecionada
            )
        }
    }
}
