// Stand-in of Firebase Auth (not served here): the exceptions the app maps by errorCode.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, mensagem: String) : FirebaseException(mensagem)

class FirebaseAuthInvalidUserException(errorCode: String, mensagem: String) :
    FirebaseAuthException(errorCode, mensagem)

class FirebaseAuthInvalidCredentialsException(errorCode: String, mensagem: String) :
    FirebaseAuthException(errorCode, mensagem)
