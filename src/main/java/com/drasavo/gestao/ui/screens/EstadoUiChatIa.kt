/*
 * Immutable screen state for the assistant chat: it carries the loading flag, the active company
 * and user display data, and the latest agenda and financial answers.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.domain.RespostaChatIaAgenda
import com.drasavo.gestao.domain.RespostaChatIaFinanceiro

/**
 * The defaults let a fresh instance render the welcome message before any question is asked. Both
 * answer fields stay null until a response arrives, and changes are made by copying with new
 * values.
 */
data class EstadoUiChatIa(
    val carregando: Boolean = false,
    val empresaIdAtiva: String? = null,
    val nomeEmpresaExibicao: String = "Painel Exemplo",
    val nomeUsuarioExibicao: String = "",
    val perfilUsuario: String = "proprietario",
    val sincronizacaoEscopoAtiva: Boolean = false,
    // Mensagem inicial de boas-vindas com exemplos de perguntas.
    val mensagens: List<MensagemChatIaUi> = listOf(
        MensagemChatIaUi(
            "msg-boas-vindas",
            false,
            "Digite ou fale uma pergunta sobre a agenda (ex: \"Tem viagem dia 15/11?\") " +
                "ou sobre o financeiro por período (ex: \"Qual o resumo financeiro de outubro/2026?\"). " +
                "O assistente consulta apenas dados reais da sua empresa e nunca confirma viagens sem sua ação explícita."
        )
    ),
    val ultimaResposta: RespostaChatIaAgenda? = null,
    // Última resposta financeira da IA.
    val ultimaRespostaFinanceira: RespostaChatIaFinanceiro? = null
)
