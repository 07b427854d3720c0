/*
 * Click handler that submits a support ticket. It first resets the feedback state synchronously,
 * then launches a coroutine that passes the whole form and screen state to enviarChamado. The
 * constructor captures every piece of shared Compose state that the submission reads or writes:
 * subject, description, pending attachments, recorded file, ticket list, selected tab, the sending
 * flag and the three message slots. Because the class is a () -> Unit, it can be passed directly
 * as an onClick.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import com.drasavo.gestao.data.local.CategoriaAtendimentoSuporte
import com.drasavo.gestao.data.local.ChamadoSuporteVepc
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import com.drasavo.gestao.data.local.RegistroFormularioSuporteDuravel
import com.drasavo.gestao.data.local.TipoManifestacaoSuporte
import com.drasavo.gestao.data.local.TransporteSuporteRemoto
import java.io.File
import kotlinx.coroutines.launch

internal class EnviarChamadoAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val mensagemErro: androidx.compose.runtime.MutableState<String?>,
    private val mensagemSucessoServidor: androidx.compose.runtime.MutableState<String?>,
    private val mensagemPendenteLocal: androidx.compose.runtime.MutableState<String?>,
    private val enviando: androidx.compose.runtime.MutableState<Boolean>,
    private val ctx: android.content.Context,
    private val identificacao: IdentificacaoEmpresaSuporte,
    private val tipoAtivo: TipoManifestacaoSuporte,
    private val registroFormulario: RegistroFormularioSuporteDuravel,
    private val categoriaUnificada: CategoriaAtendimentoSuporte,
    private val transporte: TransporteSuporteRemoto?,
    private val anexosPendentes: androidx.compose.runtime.MutableState<List<AnexoChamadoSuporte>>,
    private val arquivoGravadoAtual: androidx.compose.runtime.MutableState<File?>,
    private val assunto: androidx.compose.runtime.MutableState<String>,
    private val descricao: androidx.compose.runtime.MutableState<String>,
    private val prefs: android.content.SharedPreferences,
    private val chamados: androidx.compose.runtime.MutableState<List<ChamadoSuporteVepc>>,
    private val abaSelecionada: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // All three message slots are cleared before sending, so an error or success notice from
        // an earlier attempt is not shown next to the new result.
        setMensagemErro(mensagemErro, null)
        setMensagemSucessoServidor(mensagemSucessoServidor, null)
        setMensagemPendenteLocal(mensagemPendenteLocal, null)
        // The sending flag is raised before the launch, so the button label changes to its
        // in-progress text at once.
        setEnviando(enviando, true)
        scope.launch {
            enviarChamado(ctx, identificacao, tipoAtivo, registroFormulario, categoriaUnificada, transporte, anexosPendentes, arquivoGravadoAtual, assunto, descricao, mensagemErro, prefs, chamados, abaSelecionada, mensagemPendenteLocal, mensagemSucessoServidor, enviando)
        }
    }
}
