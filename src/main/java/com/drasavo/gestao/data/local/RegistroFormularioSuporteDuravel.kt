package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Registro durável dos chamados enviados pelo formulário de suporte.
 *
 * O chamado passa por um diário em arquivo, separado por conta, para que uma
 * operação interrompida possa ser recuperada. Concluir a operação limpa o
 * rascunho do formulário.
 */
class RegistroFormularioSuporteDuravel(
    context: Context,
    private val prefs: SharedPreferences,
    private val identificacao: IdentificacaoEmpresaSuporte
) {
    /**
     * Trimmed once so the diary file path and the ticket lookup use the same account key.
     */
    private val conta = identificacao.contaLocal.trim()
    /**
     * A blank or whitespace-only server company id becomes null, never an empty string.
     */
    private val empresa = identificacao.empresaIdServidor?.trim()?.takeIf { it.isNotEmpty() }
    private val motor = OperacaoSuporteDuravel(
        conta = conta,
        empresa = empresa,
        diario = DiarioSuporteArquivo(DiarioSuporteArquivo.caminho(context.filesDir, conta))
    )
    /**
     * Read from the motor on every access, so it reflects the latest recovery or registration.
     */
    val resultadoRegistrado: ResultadoOperacaoSuporte? get() = motor.resultadoRegistrado

    /**
     * Runs on the IO dispatcher because the diary file and the preferences are read and written.
     */
    suspend fun recuperar() = withContext(Dispatchers.IO) {
        motor.recuperar(
            projetar = { CentralAjudaRepository.atualizarChamadoLocal(prefs, it) },
            // Só chamados já confirmados pelo servidor contam como encontrados.
            consultarConfirmado = { id -> CentralAjudaRepository.listarChamados(prefs, conta, empresa).firstOrNull { it.id == id && it.confirmadoPeloServidor } }
        )
    }

    suspend fun obterOuRegistrar(
        tipo: TipoManifestacaoSuporte,
        categoria: CategoriaAtendimentoSuporte,
        assunto: String,
        descricao: String,
        anexos: List<AnexoChamadoSuporte>,
        transporte: TransporteSuporteRemoto?
    ) = withContext(Dispatchers.IO) {
        // Campo inválido: nada é registrado e a mensagem da validação volta ao formulário.
        CentralAjudaRepository.validarFormulario(identificacao, assunto, descricao, anexos)?.let {
            return@withContext ResultadoOperacaoSuporte(false, false, false, null, it)
        }
        motor.obterOuRegistrar(
            criar = { CentralAjudaRepository.prepararChamado(identificacao, tipo, categoria, assunto, descricao, anexos) },
            enviar = { chamado, enviar -> CentralAjudaRepository.registrarPreparado(prefs, chamado, transporte, confirmacaoDuravel = enviar) }
        )
    }

    /**
     * The form draft is cleared from inside the motor's conclusion step, not directly here.
     */
    suspend fun concluir(): Unit = withContext(Dispatchers.IO) { motor.concluir { CentralAjudaRepository.limparRascunhoFormulario(prefs) } }
}
