package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts the hub's salvar to a five-argument function type, so it can be passed where
 * a (ViagemEntity, FichaComplementarViagem, String?, List<ParadaForm>, Boolean) -> Unit callback
 * is expected. It holds MutableState holders rather than their values, so salvar reads them as
 * they are when invoked, and its writes reach the same screen state.
 */
internal class AgendaRascunhosSalvarComFicha(
    private val contaLocal: String,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val gravando: MutableState<Boolean>,
    private val confirmandoViagem: MutableState<Boolean>,
    private val registros: MutableState<List<ViagemEntity>>,
    private val erro: MutableState<String?>,
    private val identidadeOficial: MutableState<IdentidadeOficial?>,
    private val dadosEmpresa: MutableState<DadosEmpresaConfig?>,
    private val emailAutenticado: String,
    private val db: AppDatabase,
    private val uid: String?,
    private val ultimoLote: MutableState<LoteImportacaoEntity?>,
    private val resumoSincronizacao: MutableState<String?>,
    private val sincronizandoServidor: MutableState<Boolean>,
    private val autorizarFilaDialog: MutableState<Boolean>,
    private val avisoFinanceiroSync: MutableState<String?>,
    private val mensagemSucesso: MutableState<String?>,
    private val selecionado: MutableState<ViagemEntity?>,
    private val formAberto: MutableState<Boolean>,
    private val confirmarSaidaFormulario: MutableState<Boolean>,
    private val busca: MutableState<String>,
    private val periodo: MutableState<String>,
    private val dataFiltro: MutableState<String?>,
    private val historico: MutableState<Boolean>,
    private val chatAberto: MutableState<Boolean>,
    private val telaAgenda: MutableState<Boolean>,
    private val detalhes: MutableState<ViagemEntity?>,
    private val ultimaViagemNotificada: MutableState<ViagemEntity?>,
    private val recuperacaoVerificada: MutableState<Boolean>,
    private val falhaRecuperacao: MutableState<String?>
) : Function5<ViagemEntity, FichaComplementarViagem, String?, List<ParadaForm>, Boolean, Unit> {
    // The ficha, telefone, paradasNovas and pendente arguments go to salvar unchanged.
    override fun invoke(v: ViagemEntity, ficha: FichaComplementarViagem, telefone: String?, paradasNovas: List<ParadaForm>, pendente: Boolean) {
        // v is replaced by a copy whose empresaId is this instance's account, so the saved record
        // always belongs to contaLocal, whatever account the caller's object carried. The caller's
        // own v is left as it was.
        return salvar(
            contaLocal = contaLocal,
            ctx = ctx,
            scope = scope,
            gravando = gravando,
            confirmandoViagem = confirmandoViagem,
            registros = registros,
            erro = erro,
            identidadeOficial = identidadeOficial,
            dadosEmpresa = dadosEmpresa,
            emailAutenticado = emailAutenticado,
            db = db,
            uid = uid,
            ultimoLote = ultimoLote,
            resumoSincronizacao = resumoSincronizacao,
            sincronizandoServidor = sincronizandoServidor,
            autorizarFilaDialog = autorizarFilaDialog,
            avisoFinanceiroSync = avisoFinanceiroSync,
            mensagemSucesso = mensagemSucesso,
            selecionado = selecionado,
            formAberto = formAberto,
            confirmarSaidaFormulario = confirmarSaidaFormulario,
            busca = busca,
            periodo = periodo,
            dataFiltro = dataFiltro,
            historico = historico,
            chatAberto = chatAberto,
            telaAgenda = telaAgenda,
            detalhes = detalhes,
            ultimaViagemNotificada = ultimaViagemNotificada,
            recuperacaoVerificada = recuperacaoVerificada,
            falhaRecuperacao = falhaRecuperacao,
            v = v.copy(empresaId = contaLocal),
            ficha = ficha,
            telefone = telefone,
            paradasNovas = paradasNovas,
            pendente = pendente
        )
    }
}
