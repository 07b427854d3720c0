/*
 * Answers a chat text with a financial query. The callable object forwards the text and its
 * captured context to consultarFinanceiroChatVerificado. That function returns a fixed refusal
 * when the plan flag is off. Otherwise it gathers the company id, user profile, a bearer token and
 * this device's local trips, entries and sync status, then calls
 * consultarFinanceiroPorPeriodoChatIa. Only the result's mensagemVerificavel reaches the caller.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseUser
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.data.remote.ServidorMelTur
import com.drasavo.gestao.domain.consultarFinanceiroPorPeriodoChatIa
import java.time.LocalDate
import kotlinx.coroutines.tasks.await

internal class AgendaRascunhosConsultaFinanceiro(
    private val podeFinanceiroBeta: Boolean,
    private val usuarioFirebase: FirebaseUser?,
    private val ctx: Context,
    private val contaLocal: String,
    private val identidadeOficial: MutableState<IdentidadeOficial?>,
    private val dadosEmpresa: MutableState<DadosEmpresaConfig?>,
    private val db: AppDatabase
) : suspend (String) -> String {
    /**
     * Suspends until the whole query finishes, including the token fetch and the local reads.
     */
    override suspend fun invoke(valor: String): String =
        consultarFinanceiroChatVerificado(
                            ativo = podeFinanceiroBeta,
                            usuario = usuarioFirebase,
                            context = ctx,
                            contaLocal = contaLocal,
                            identidadeAtual = identidadeOficial,
                            dadosEmpresa = dadosEmpresa,
                            db = db,
                            texto = valor
                        )
}

/**
 * Consulta financeira verificada pelo chat, só com o Financeiro no plano: a empresa e o perfil da
 * identidade oficial, o token do usuário e os dados deste aparelho vão para a consulta por período,
 * que prefere o resumo do servidor.
 */
internal suspend fun consultarFinanceiroChatVerificado(
    ativo: Boolean,
    usuario: FirebaseUser?,
    context: Context,
    contaLocal: String,
    identidadeAtual: MutableState<IdentidadeOficial?>,
    dadosEmpresa: MutableState<DadosEmpresaConfig?>,
    db: AppDatabase,
    texto: String
): String {
    // Returns here, before any token request or database read, when the plan flag is false.
    if (!ativo) return "Financeiro não incluído no plano desta empresa."
    // A missing identity or company gives an empty id. That id is still passed as the
    // authenticated company and used as the filter for every local read below.
    val empresa = identidadeAtual.value?.empresa?.id.orEmpty()
    val repositorio = RepositorioViagensRoomApp(context, contaLocal, db)
    // The token is fetched without forcing a refresh and is awaited, so a failed token task throws
    // here. With no signed-in user the token is null. The reference date is today on the device
    // clock.
    return consultarFinanceiroPorPeriodoChatIa(
        perguntaUsuario = texto,
        empresaIdAutenticada = empresa,
        tokenBearer = usuario?.getIdToken(false)?.await()?.token,
        perfilUsuario = identidadeAtual.value?.usuario?.perfil.orEmpty(),
        dataReferencia = LocalDate.now(),
        baseUrl = ServidorMelTur.BASE_API_URL,
        viagensLocais = repositorio.listarViagensPorEmpresa(empresa),
        lancamentosLocais = repositorio.listarLancamentosFinanceirosPorEmpresa(empresa),
        sincronizacaoLocalCompleta = repositorio.sincronizacaoLocalConcluida(empresa)
    ).mensagemVerificavel
}
