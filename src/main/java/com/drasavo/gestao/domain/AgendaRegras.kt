/*
 * Validates, classifies and flags trip summaries (ResumoViagem) for a scheduling agenda. validar
 * stops at the first hard error and returns its message; identificarPendencias keeps going and
 * collects every soft warning, and obterAvisoCartao shows only the first of them. historico and
 * the functions built on it use a date from dataReferenciaEncerramento to decide when a concluded
 * trip leaves the main agenda. All date and time text goes through data and horario, which return
 * null instead of throwing, so every rule treats unreadable input the same as missing input.
 */
package com.drasavo.gestao.domain

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

object AgendaRegras {
    /**
     * Only used to compute the default "today" for historico and visivelNaAgendaPrincipal.
     */
    private val fuso = ZoneId.of("America/Sao_Paulo")
    private val veiculosValidos = setOf("van", "onibus", "ambos")
    private val operacoesValidas = setOf("propria", "recebida_parceiro", "repassada_parceiro")

    // Retorna a mensagem do primeiro problema encontrado, ou null quando a viagem pode ser salva.
    fun validar(v: ResumoViagem, permitirDadosIncompletos: Boolean = false): String? {
        // The relaxation applies only when the caller allows it and the trip is in one of these
        // states. It then waives only a missing departure time and a vehicle of "a_definir"; every
        // other rule still applies.
        val rascunhoLiberado = permitirDadosIncompletos && v.situacao in setOf("rascunho", "a_conferir", "cancelada")
        val saida = data(v.dataSaida) ?: return "Informe a data de saída em AAAA-MM-DD."
        // A null or blank time gives null here, while non-blank text that does not parse leaves
        // validar at once through the non-local return inside let.
        val horaSaida = v.horaSaida?.takeIf { it.isNotBlank() }?.let { horario(it) ?: return "Informe a hora da saída em HH:MM." }
        if (horaSaida == null && !rascunhoLiberado) return "Informe a hora da saída em HH:MM."
        if (v.veiculo !in veiculosValidos && !(rascunhoLiberado && v.veiculo == "a_definir")) return "Selecione van ou ônibus."
        if (v.tipoOperacao !in operacoesValidas) return "Escolha como a viagem será executada."
        val retorno = v.dataRetorno?.takeIf { it.isNotBlank() }?.let { data(it) ?: return "Data do retorno inválida." }
        if (retorno != null && retorno.isBefore(saida)) return "O retorno não pode ocorrer antes da saída."
        if (!v.horaRetorno.isNullOrBlank() && retorno == null) return "Informe a data do retorno para usar o horário."
        if (!v.horaRetorno.isNullOrBlank() && horario(v.horaRetorno) == null) return "Hora do retorno inválida."
        // The !! cannot fail because the previous line already returned on an unparseable return
        // time. Example: same day, departure 14:00, return 09:30 gives this error, while equal
        // times pass.
        if (retorno != null && retorno == saida && horaSaida != null && !v.horaRetorno.isNullOrBlank() && horario(v.horaRetorno)!!.isBefore(horaSaida)) {
            return "O horário do retorno está antes da saída no mesmo dia."
        }

        val fimData = v.dataFimServico?.takeIf { it.isNotBlank() }
        val fimHora = v.horaFimServico?.takeIf { it.isNotBlank() }
        // Exactly one of the two filled is an error; both empty skips the whole end-of-service
        // block.
        if ((fimData == null) != (fimHora == null)) return "Informe juntos a data e a hora do FIM REAL do servico."
        if (fimData != null && fimHora != null) {
            val fimDia = data(fimData) ?: return "Data do fim real do servico invalida."
            val fimHorario = horario(fimHora) ?: return "Hora do fim real do servico invalida."
            val inicio = horaSaida?.let { saida.atTime(it) }
            val fim = fimDia.atTime(fimHorario)
            // With a departure time, the end must be strictly after departure. Without one, only
            // dates are compared, so an end on the departure day passes.
            if (fimDia.isBefore(saida) || (inicio != null && !fim.isAfter(inicio))) return "O fim do servico deve ocorrer depois da saida."
            if (retorno != null && fimDia.isBefore(retorno)) return "O fim do servico nao pode ser antes da data do retorno."
            if (retorno != null && !v.horaRetorno.isNullOrBlank()) {
                val partidaRetorno = retorno.atTime(horario(v.horaRetorno)!!)
                if (fim.isBefore(partidaRetorno)) return "O fim do servico nao pode ocorrer antes da partida do retorno."
            }
        }
        return null
    }

    private val SITUACOES_CONCLUIDAS = setOf("realizada", "concluida", "finalizada")

    /**
     * Trims and lowercases first; a null status is not in the set, so it yields false.
     */
    fun ehConcluida(situacao: String?): Boolean = situacao?.trim()?.lowercase() in SITUACOES_CONCLUIDAS

    // Data-âncora do Histórico: fim do serviço real quando existe;
    // senão o retorno; senão a saída.
    fun dataReferenciaEncerramento(v: ResumoViagem): LocalDate? {
        val fimDia = v.dataFimServico?.takeIf { it.isNotBlank() }
        // data("") is null because an empty string matches neither accepted format. A missing or
        // unparseable end date therefore falls through to the return date, and then to the
        // departure date.
        return data(fimDia ?: "") ?: data(v.dataRetorno?.takeIf { it.isNotBlank() } ?: "") ?: data(v.dataSaida)
    }

    // Viagem concluída há mais de 7 dias da data-âncora vai para o Histórico.
    fun historico(v: ResumoViagem, hoje: LocalDate = LocalDate.now(fuso)): Boolean {
        // Só viagens concluídas entram no histórico.
        if (!ehConcluida(v.situacao)) return false
        val referencia = dataReferenciaEncerramento(v) ?: return false
        // Strictly after reference + 7: with reference day D, the trip stays visible on D+7 and
        // moves to history on D+8.
        return hoje.isAfter(referencia.plusDays(7))
    }

    // Independe da janela de 7 dias: decide só se a viagem
    // PERTENCE ao Histórico (situação concluída).
    fun pertenceAoHistorico(v: ResumoViagem): Boolean = ehConcluida(v.situacao)

    // Visibilidade na agenda principal derivada da mesma regra de histórico.
    fun visivelNaAgendaPrincipal(v: ResumoViagem, hoje: LocalDate = LocalDate.now(fuso)): Boolean = !historico(v, hoje)

    // Viagens repassadas a parceiro, canceladas, cotações, orçamentos e rascunhos
    // não reservam veículo.
    fun contaDisponibilidade(v: ResumoViagem): Boolean = v.tipoOperacao != "repassada_parceiro" && v.situacao !in setOf("cancelada", "cancelado", "cotacao", "orcamento", "rascunho")

    /**
     * Keeps only the confirmed conflicts from the full check and drops the rest of the result.
     */
    fun conflitos(nova: ResumoViagem, existentes: List<ResumoViagem>): List<String> = verificarDisponibilidade(nova, existentes).conflitosConfirmados

    fun verificarDisponibilidade(nova: ResumoViagem, existentes: List<ResumoViagem>): VerificacaoDisponibilidade = DisponibilidadeSegura.verificar(nova, existentes)

    fun identificarPendencias(
        v: ResumoViagem,
        clienteNome: String = "Cliente",
        origem: String = "Origem",
        destino: String = "Destino",
        avisoSinalizacao: SinalizacaoViagem? = null,
        pendenciaConferenciaManual: String? = null,
        alertaCapacidadePassageiros: String? = null,
    ): List<String> {
        val status = v.situacao.trim().lowercase()
        // Cancelled or concluded trips get no warnings at all, not even the capacity alert.
        if (status in setOf("cancelada", "cancelado") || ehConcluida(status)) return emptyList()

        // Insertion order is the priority order, because obterAvisoCartao shows only the first
        // entry.
        val p = mutableListOf<String>()

        // O alerta de capacidade vem primeiro na lista.
        alertaCapacidadePassageiros?.trim()?.takeIf { it.isNotEmpty() }?.let { p.add(it) }
        avisoSinalizacao?.aviso?.let { p.add(it) }

        // Viagens confirmadas não recebem a pendência de conferência manual.
        val confirmada = status in setOf("confirmada", "agendada", "confirmado")
        if (!confirmada) {
            pendenciaConferenciaManual?.trim()?.takeIf { it.isNotEmpty() }?.let { p.add("Conferir: $it") }
        }

        if (status == "a_conferir") p.add("Situação a conferir")
        if (clienteNome.trim().isBlank()) p.add("Nome do cliente ausente")
        if (origem.trim().isBlank()) p.add("Origem ausente")
        if (destino.trim().isBlank()) p.add("Destino ausente")
        if (v.dataSaida.trim().isBlank() || data(v.dataSaida) == null) p.add("Data de saída ausente ou inválida")
        // Null, blank and unparseable times all produce the same warning.
        if (v.horaSaida.isNullOrBlank() || horario(v.horaSaida) == null) p.add("Hora de saída a conferir")

        val veiculo = v.veiculo.trim().lowercase()
        if (veiculo.isBlank() || veiculo in setOf("a_definir", "indefinido")) p.add("Veículo a definir")
        if (v.tipoOperacao.trim().lowercase() == "a_conferir") p.add("Tipo de operação a conferir")

        val saidaData = data(v.dataSaida)
        // No blank filter is needed here, because horario("") splits into one part and returns
        // null.
        val saidaHora = v.horaSaida?.let { horario(it) }
        val retornoData = v.dataRetorno?.takeIf { it.isNotBlank() }?.let { data(it) }
        val retornoHora = v.horaRetorno?.takeIf { it.isNotBlank() }?.let { horario(it) }

        if (!v.horaRetorno.isNullOrBlank() && retornoData == null) p.add("Data do retorno ausente para o horário informado")
        if (retornoData != null && saidaData != null && retornoData.isBefore(saidaData)) p.add("Data do retorno anterior à saída")
        if (retornoData != null && saidaData != null && retornoData == saidaData && retornoHora != null && saidaHora != null && retornoHora.isBefore(saidaHora)) p.add("Hora do retorno anterior à saída no mesmo dia")

        val fimData = v.dataFimServico?.takeIf { it.isNotBlank() }
        val fimHora = v.horaFimServico?.takeIf { it.isNotBlank() }
        // This is the same both-or-neither rule as in validar, but here it adds a warning and the
        // remaining checks still run.
        if ((fimData == null) != (fimHora == null)) p.add("Informe data e hora de fim do serviço juntas")
        else if (fimData != null && fimHora != null) {
            val fimDia = data(fimData)
            val fimHorario = horario(fimHora)
            if (fimDia == null || fimHorario == null) p.add("Data ou hora do fim do serviço inválida")
            else if (saidaData != null && saidaHora != null && !fimDia.atTime(fimHorario).isAfter(saidaData.atTime(saidaHora))) p.add("Fim do serviço anterior ao início da viagem")
        }
        return p
    }

    /**
     * Returns null when the list is empty, so a card shows at most one message.
     */
    fun obterAvisoCartao(
        v: ResumoViagem,
        clienteNome: String = "Cliente",
        origem: String = "Origem",
        destino: String = "Destino",
        avisoSinalizacao: SinalizacaoViagem? = null,
        pendenciaConferenciaManual: String? = null,
        alertaCapacidadePassageiros: String? = null,
    ): String? = identificarPendencias(v, clienteNome, origem, destino, avisoSinalizacao, pendenciaConferenciaManual, alertaCapacidadePassageiros).firstOrNull()

    /**
     * Reads hours and minutes from the first two colon-separated parts and ignores any later ones.
     * For example, "8:5" becomes 08:05 and "08:30:00" becomes 08:30. Text without a colon, with
     * non-numeric parts or out of range becomes null.
     */
    internal fun horario(valor: String): LocalTime? = runCatching {
        val p = valor.trim().split(":")
        if (p.size < 2) return@runCatching null
        val h = p[0].toIntOrNull() ?: return@runCatching null
        val m = p[1].toIntOrNull() ?: return@runCatching null
        if (h !in 0..23 || m !in 0..59) null else LocalTime.of(h, m)
    }.getOrNull()

    /**
     * Accepts yyyy-MM-dd or dd/MM/yyyy. An impossible calendar date such as 31/02/2024 makes
     * LocalDate throw, and runCatching turns that into null.
     */
    internal fun data(valor: String): LocalDate? =
        runCatching {
            val t = valor.trim()
            when {
                t.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> LocalDate.parse(t)
                t.matches(Regex("\\d{2}/\\d{2}/\\d{4}")) -> {
                    val p = t.split("/")
                    LocalDate.of(p[2].toInt(), p[1].toInt(), p[0].toInt())
                }
                else -> null
            }
        }.getOrNull()
}
