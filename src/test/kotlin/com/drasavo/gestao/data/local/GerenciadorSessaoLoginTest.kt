package com.drasavo.gestao.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GerenciadorSessaoLoginTest {
    private fun gerenciador() = GerenciadorSessaoLogin(
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("vepc_acesso", Context.MODE_PRIVATE)
    )

    @Test
    fun fecharSemLembrarEncerraASessaoNaProximaAbertura() {
        gerenciador().registrarLoginSucesso("uid-1", "ana@empresa.example", lembrar = false)
        gerenciador().registrarFechamentoNormal()

        val estado = gerenciador().avaliarSessaoNaAbertura(aberturaNovaSessaoDeApp = true, possuiUsuarioFirebase = true)

        assertFalse(estado.deveManterSessaoFirebase)
        assertEquals(MotivoEncerramentoSessao.FECHAMENTO_SEM_LEMBRAR, estado.motivoEncerramento)
        assertEquals("", estado.emailLembrado)
    }

    @Test
    fun logoutComLembrarGuardaOEmailParaOFormulario() {
        gerenciador().registrarLoginSucesso("uid-1", " ana@empresa.example ", lembrar = true)
        gerenciador().registrarLogoutExplicito()

        val estado = gerenciador().avaliarSessaoNaAbertura(aberturaNovaSessaoDeApp = true, possuiUsuarioFirebase = false)

        assertFalse(estado.deveManterSessaoFirebase)
        assertTrue(estado.lembrarMarcado)
        assertEquals("ana@empresa.example", estado.emailLembrado)
        assertEquals(MotivoEncerramentoSessao.LOGOUT_EXPLICITO, estado.motivoEncerramento)
    }
}
