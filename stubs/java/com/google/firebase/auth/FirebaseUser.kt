// Stand-in of Firebase Auth (not served here): the signed-in account, its uid, e-mail and ID token.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    /**
     * An unsigned JWT (alg none) with the claims a server reads: user_id, email, iat, exp.
     * The account must still exist in the accounts file; otherwise it fails as Firebase does.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val conta = ContasFirebase.porEmail(email.orEmpty())
        if (conta == null || conta.uid != uid) {
            return Tasks.forException(
                FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
            )
        }
        val agora = System.currentTimeMillis() / 1000
        fun b64(texto: String) = Base64.encodeToString(
            texto.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        val token = b64("""{"alg":"none","typ":"JWT"}""") + "." +
            b64("""{"user_id":"$uid","email":"$email","iat":$agora,"exp":${agora + 3600}}""") + "."
        return Tasks.forResult(GetTokenResult(token))
    }
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)
