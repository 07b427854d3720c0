package com.drasavo.gestao.ui.screens

import android.content.Context
import com.google.firebase.auth.FirebaseUser
import com.drasavo.gestao.data.local.AppDatabase

/**
 * Suspending wrapper that returns the text from consultarAgendaChatVerificada unchanged, for this
 * FirebaseUser, account and message.
 */
internal suspend fun verificarAgendaChat(
    usuarioFirebase: FirebaseUser,
    ctx: Context,
    contaLocal: String,
    db: AppDatabase,
    mensagem: String
): String {
    return AgendaRascunhosScreen.consultarAgendaChatVerificada(
        usuarioFirebase = usuarioFirebase,
        ctx = ctx,
        contaLocal = contaLocal,
        db = db,
        mensagem = mensagem
    )
}
