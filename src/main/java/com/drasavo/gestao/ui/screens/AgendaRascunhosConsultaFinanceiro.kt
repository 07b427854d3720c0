package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseUser
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.data.remote.IdentidadeOficial

/**
 * Wraps the financial chat query as a suspend function of the typed text. The flag, user and
 * context are fixed when this object is built. The identity and company data are passed as state
 * holders, not snapshots, so the callee receives the holders themselves.
 */
internal class AgendaRascunhosConsultaFinanceiro(
    private val podeFinanceiroBeta: Boolean,
    private val usuarioFirebase: FirebaseUser?,
    private val ctx: Context,
    private val contaLocal: String,
    private val identidadeOficial: MutableState<IdentidadeOficial?>,
    private val dadosEmpresa: MutableState<DadosEmpresaConfig>,
    private val db: AppDatabase
) : suspend (String) -> String {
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
