package com.drasavo.gestao

import android.util.Log
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthException

/**
 * Logs only the exception class and auth error code, never the message. recuperacao switches to
 * password-recovery wording.
 */
private fun mensagemFalhaAutenticacao(erro: Exception?, recuperacao: Boolean = false): String {
    val codigo = (erro as? FirebaseAuthException)?.errorCode
    val operacao = if (recuperacao) "recuperacao" else "login"
    Log.w("VepcAuth", "operacao=$operacao; tipo=${erro?.javaClass?.simpleName}; codigo=$codigo")
    return when {
        erro is FirebaseNetworkException ->
            "Não foi possível conectar ao Firebase. Verifique a internet do celular e a data e hora automáticas. Depois tente novamente."
        erro is FirebaseTooManyRequestsException ->
            "Muitas tentativas. Aguarde alguns minutos e tente novamente."
        codigo == "ERROR_INVALID_EMAIL" ->
            "Informe um e-mail válido."
        // On recovery these codes share one generic reply, so the message does not show whether
        // the account exists or is disabled.
        codigo in setOf(
            "ERROR_USER_NOT_FOUND",
            "ERROR_WRONG_PASSWORD",
            "ERROR_INVALID_CREDENTIAL",
            "ERROR_INVALID_LOGIN_CREDENTIALS",
            "ERROR_USER_DISABLED"
        ) -> if (recuperacao) {
            "Não foi possível concluir a solicitação. Tente novamente mais tarde."
        } else {
            "Não foi possível entrar com esses dados. Confira e-mail e senha ou use Esqueci minha senha."
        }
        codigo == "ERROR_OPERATION_NOT_ALLOWED" ->
            "O acesso por e-mail e senha precisa ser verificado pelo suporte."
        recuperacao ->
            "Não foi possível solicitar a recuperação. Tente novamente mais tarde."
        else ->
            "Não foi possível entrar. Tente novamente; se persistir, informe o erro ao suporte."
    }
}
