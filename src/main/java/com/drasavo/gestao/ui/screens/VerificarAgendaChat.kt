/*
 * Answers a chat question about the agenda by gathering three things: the session's company id, a
 * Firebase ID token and this device's stored trips. It returns only the mensagemVerificavel of
 * SinalizacaoAgendaFrota's reply, and verificarAgendaChat just delegates to
 * consultarAgendaChatVerificada.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import com.google.firebase.auth.FirebaseUser
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.remote.ServidorMelTur
import com.drasavo.gestao.domain.SinalizacaoAgendaFrota
import com.drasavo.gestao.security.AuthSessionManager
import kotlinx.coroutines.tasks.await

internal suspend fun verificarAgendaChat(
    usuarioFirebase: FirebaseUser,
    ctx: Context,
    contaLocal: String,
    db: AppDatabase,
    mensagem: String
): String {
    return consultarAgendaChatVerificada(
        usuarioFirebase = usuarioFirebase,
        ctx = ctx,
        contaLocal = contaLocal,
        db = db,
        mensagem = mensagem
    )
}

/**
 * Consulta verificada da agenda pelo chat: a empresa da sessão, o token do usuário e a agenda deste
 * aparelho vão para SinalizacaoAgendaFrota.consultarAgendaChatIa, que prefere o servidor.
 */
internal suspend fun consultarAgendaChatVerificada(
    usuarioFirebase: FirebaseUser,
    ctx: Context,
    contaLocal: String,
    db: AppDatabase,
    mensagem: String
): String {
    // A missing company id becomes an empty string. That same value is used both to authenticate
    // and to select which local trips are listed.
    val empresa = AuthSessionManager.getEmpresaIdAtual(ctx).orEmpty()
    // getIdToken(false) does not force a refresh, so Firebase can return a cached token that is
    // still valid. A null token becomes an empty string rather than an error.
    val token = usuarioFirebase.getIdToken(false).await().token.orEmpty()
    val repositorio = RepositorioViagensRoomApp(ctx, contaLocal, db)
    return SinalizacaoAgendaFrota.consultarAgendaChatIa(
        perguntaUsuario = mensagem,
        empresaIdAutenticada = empresa,
        tokenBearer = token,
        viagensLocaisRoom = repositorio.listarViagensPorEmpresa(empresa),
        sincronizacaoLocalCompleta = repositorio.sincronizacaoLocalConcluida(empresa),
        baseUrl = ServidorMelTur.BASE_API_URL
    ).mensagemVerificavel
}
