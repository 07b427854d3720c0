package com.drasavo.gestao.util

import android.content.Context
import android.content.Intent
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

// Util: geração da mensagem de compartilhamento da viagem para o
// WhatsApp/apps externos via Intent.ACTION_SEND (ACTION_SEND nativo do
// Android). O operador escolhe o app e o destinatário no seletor do sistema.

object CompartilhamentoViagem {

    /**
     * Define o estado possível do fluxo de compartilhamento de comunicação
     * ao cliente. Necessário para distinguir:
     * - mensagem gerada no aplicativo;
     * - compartilhamento iniciado/aberto na plataforma de mensagens;
     * - envio confirmado com evidência operacional.
     */
    enum class EstadoCompartilhamento(val rotulo: String) {
        MENSAGEM_PREPARADA("Mensagem preparada (aguardando conferência do operador)"),
        COMPARTILHAMENTO_INICIADO("Compartilhamento iniciado / WhatsApp aberto"),
        ENVIO_CONFIRMADO_OPERACIONALMENTE("Envio confirmado com evidência operacional")
    }

    // Blacklist conservadora de padrões técnicos que não devem
    // entrar na mensagem ao cliente.
    private val padroesTecnicosBloqueados = listOf(
        "servidor",
        "auditoria",
        "empresa qa-",
        "qa-empresa",
        "versão ",
        "versao ",
        "uuid",
        "idempotency",
        "veículo não liberado",
        "veiculo nao liberado",
        "disponibilidade indeterminada",
        "sincronizada",
        "sincronizado",
        "usuário teste",
        "usuario teste",
        "proprietário",
        "proprietario",
        "firebase",
        "sqlite",
        "token",
        "payload",
        "endpoint",
        "http ",
        "d1",
        "deduplicação",
        "deduplicacao",
        "cloudflare",
        "schema",
        "rollback",
        "batch"
    )

    // Padrão de UUID ou hash longo (16+ caracteres hexadecimais
    // contíguos) considerado técnico.
    private val regexUuidOuHash = Regex(
        "(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b" +
            "|" +
            "\\b[0-9a-f]{16,}\\b"
    )

    /**
     * Decide se uma observação inteligente pode ser incluída na mensagem ao
     * cliente via WhatsApp.
     *
     * Bloqueia origens de registro internas (histórico, sistema,
     * sincronização, auditoria, debug, importação) e categorias de natureza
     * não comercial. Também bloqueia quando o texto contém padrões técnicos
     * ou internos típicos do app (servidor, auditoria, versão, UUID/hash,
     * payload, Firebase, SQLite etc.). Em dúvida, prefere NÃO enviar.
     */
    fun ehObservacaoDestinadaAoCliente(obs: ItemObservacaoInteligente): Boolean {
        // Bloqueia origens internas categoricamente
        if (obs.origemRegistro in listOf("HISTORICO_ALTERACAO", "SISTEMA", "SINCRONIZACAO",
                "AUDITORIA", "DEBUG", "IMPORTACAO_AUDIT")) {
            // The match is exact and case-sensitive, so an origin spelled in lowercase is not
            // caught here and falls through to the category and text checks.
            return false
        }

        val catNorm = obs.categoria.lowercase()

        // Bloqueia categorias que indicam natureza não comercial do item
        if (catNorm.contains("histórico") ||
            catNorm.contains("historico") ||
            catNorm.contains("alteração") ||
            catNorm.contains("alteracao") ||
            catNorm.contains("auditoria") ||
            catNorm.contains("sistema") ||
            catNorm.contains("parceiro") ||
            catNorm.contains("frota")
        ) {
            return false
        }

        val textoNorm = obs.texto.lowercase()

        // Bloqueia textos com padrões técnicos.
        if (padroesTecnicosBloqueados.any { textoNorm.contains(it) }) {
            return false
        }

        // Bloqueia textos que contenham UUID ou hash longo
        // contínuo (16+ caracteres hexadecimais).
        if (regexUuidOuHash.containsMatchIn(obs.texto)) {
            return false
        }

        // Exige texto com ao menos 3 caracteres após remover espaços.
        return obs.texto.trim().length >= 3
    }

    /**
     * Formata um PontoItinerarioEntity como "Nome Local — Endereço".
     * Se algum dos campos estiver nulo/vazio, usa apenas o outro.
     */
    private fun formatarPonto(p: com.drasavo.gestao.data.model.PontoItinerarioEntity): String {
        // Blank fields become empty after trimming. If both are empty the result is "", and
        // callers filter it out or fall back to the trip's own origin or destination.
        val nome = p.nomeLocal?.trim().orEmpty()
        val enderecoRaw = p.endereco?.trim().orEmpty()

        return when {
            nome.isNotEmpty() && enderecoRaw.isNotEmpty() -> "$nome — $enderecoRaw"
            nome.isNotEmpty() -> nome
            enderecoRaw.isNotEmpty() -> enderecoRaw
            else -> ""
        }
    }

    /**
     * Gera a mensagem profissional, curta e organizada para envio ao cliente.
     *
     * Campos suportados:
     * - Empresa, tipo, data, hora, cliente
     * - Embarque/ponto inicial (itinerário ida)
     * - Paradas adicionais na ida
     * - Data/hora de retorno
     * - Itinerário de volta
     * - Veículo (se cadastrado na viagem ou na ficha complementar)
     * - Passageiros, Responsável do grupo
     * - Valor acordado (se lançado)
     * - Observações/solicitações relevantes ao cliente
     *
     * @param pontosItinerario Lista completa de pontos (ida + retorno). Usa
     *        ordem e sentido para segmentar.
     * @param observacoes Observações inteligentes; aqui aplicamos o filtro de
     *        segurança defensivamente.
     * @param nomeEmpresa Opcional: se fornecido, usado no cabeçalho;
     *        caso contrário usa a viagem.empresaId como fallback.
     */
    fun formatarMensagemCompartilhamento(
        viagem: ViagemEntity,
        ficha: FichaComplementarViagem? = null,
        pontosItinerario: List<PontoItinerarioEntity> = emptyList(),
        observacoes: List<ItemObservacaoInteligente> = emptyList(),
        nomeEmpresa: String? = null
    ): String {
        // Matching is done after trim and lowercase. Any unknown status reads as scheduled. Keep
        // this mapping in step with statusLi below.
        val tipoLabel = when (viagem.situacao.trim().lowercase()) {
            "rascunho" -> "VIAGEM AGENDADA (RASCUNHO)"
            "a_conferir" -> "VIAGEM AGENDADA (A CONFERIR)"
            "confirmada", "confirmado" -> "VIAGEM CONFIRMADA"
            "cancelada", "cancelado" -> "VIAGEM CANCELADA"
            "concluida", "realizada", "finalizada" -> "VIAGEM REALIZADA"
            else -> "VIAGEM AGENDADA"
        }

        // Cabeçalho usa nomeEmpresa quando informado. Se ausente, tenta usar
        // empresaId se ele NÃO for um ID técnico conhecido (empresa-teste etc.).
        // Fallback final: nome padrão da empresa.
        val empresa: String = when {
            // isNullOrBlank lets the compiler treat nomeEmpresa as non-null here.
            !nomeEmpresa.isNullOrBlank() -> nomeEmpresa.trim()
            // Known internal or test ids are replaced by the default display name, so a raw id
            // never reaches the client.
            viagem.empresaId.contains("mel-tur", ignoreCase = true) ||
                viagem.empresaId.contains("meltur", ignoreCase = true) ||
                viagem.empresaId.startsWith("empresa-teste") -> "Aurora Viagens"
            viagem.empresaId.isNotBlank() -> viagem.empresaId.trim()
            else -> "Aurora Viagens"
        }
        val empresaCabecalho = empresa.uppercase()

        val dataFormatada = formatarDataBr(viagem.dataSaida)
        // "A conferir" is the placeholder that identificarAlertasPreviaOperador also treats as an
        // undefined departure time.
        val horaFormatada = viagem.horaSaida?.trim().takeIf { !it.isNullOrBlank() } ?: "A conferir"

        // Segmenta os pontos da viagem.
        val pontosIda = pontosItinerario
            .filter { it.sentido.equals("ida", ignoreCase = true) }
            .sortedBy { it.ordem }
        // Points whose sentido is neither "ida" nor "retorno" never appear in the message.
        val pontosRetorno = pontosItinerario
            .filter { it.sentido.equals("retorno", ignoreCase = true) }
            .sortedBy { it.ordem }

        // Identifica embarque e desembarque na IDA
        val pontoEmbarque = pontosIda.firstOrNull { it.tipo.equals("embarque", ignoreCase = true) || it.ordem == 1 }
        // Only an explicit drop-off type counts. Otherwise the destination comes from
        // viagem.destino and every other outbound point is listed as a stop.
        val pontoDesembarque = pontosIda.lastOrNull { it.tipo.equals("desembarque", ignoreCase = true) }

        val embarqueLabel = pontoEmbarque?.let { formatarPonto(it) }?.takeIf { it.isNotEmpty() }
            ?: viagem.origem.trim()
        val destinoLabel = pontoDesembarque?.let { formatarPonto(it) }?.takeIf { it.isNotEmpty() }
            ?: viagem.destino.trim()

        // Paradas adicionais da IDA (excluindo embarque e desembarque explícitos)
        val paradasIda = pontosIda
            .filter { it != pontoEmbarque && it != pontoDesembarque }
            .map { formatarPonto(it) }
            .filter { it.isNotBlank() }

        // Retorno: data e hora. Sem linha de "Retorno: ..." quando não houver
        // dataRetorno nem horaRetorno cadastradas.
        val dataRetorno = viagem.dataRetorno?.trim().takeIf { !it.isNullOrBlank() }
            ?.let { formatarDataBr(it) }
        val horaRetorno = viagem.horaRetorno?.trim().takeIf { !it.isNullOrBlank() }
        // Both dates are already in dd/MM/yyyy form, so they compare directly. A same-day return
        // shows only the time, for example "Retorno: 18:00".
        val retornoLabel = if (dataRetorno != null && horaRetorno != null && dataRetorno != dataFormatada) {
            "Retorno: $dataRetorno às $horaRetorno"
        } else if (dataRetorno != null && horaRetorno != null) {
            "Retorno: $horaRetorno"
        } else if (dataRetorno != null) {
            "Retorno: $dataRetorno"
        } else if (horaRetorno != null) {
            "Retorno: $horaRetorno"
        } else {
            null
        }

        // Itinerário de retorno (pontos do sentido "retorno")
        val paradasRetorno = pontosRetorno
            .map { formatarPonto(it) }
            .filter { it.isNotBlank() }

        // Preferência por descricaoVeiculosCustom quando preenchido;
        // senão fallback para viagem.veiculo (filtrando "a_definir" e vazios).
        val veiculoCustomizado = ficha?.descricaoVeiculosCustom?.takeIf { it.isNotBlank() }
        // A custom description from the supplementary sheet wins even when viagem.veiculo holds a
        // defined vehicle.
        val veiculoFinal: String? = if (!veiculoCustomizado.isNullOrBlank()) {
            veiculoCustomizado.trim()
        } else if (viagem.veiculo.isNotBlank() &&
            viagem.veiculo.trim().lowercase() !in setOf("a_definir", "a definir", "não definido", "nao definido")
        ) {
            nomeVeiculoLimpo(viagem.veiculo)
        } else {
            null
        }

        // Contato e grupo: da ficha complementar (se existir)
        val contatoTexto = ficha?.contatoCliente?.trim().takeIf { !it.isNullOrBlank() }
        // A passenger count of zero or below is omitted rather than printed.
        val quantidadePax = ficha?.quantidadePassageiros?.takeIf { it > 0 }
        val responsavelGrupo = ficha?.responsavelGrupo?.trim().takeIf { !it.isNullOrBlank() }

        // Valor acordado
        val valorCentavos = viagem.valorCentavos
        // Only null hides the value. Zero cents still prints "Valor combinado: R$ 0,00".
        val valorFormatado = valorCentavos?.let { "Valor combinado: ${formatarMoedaReais(it)}" }

        // Observações relevantes ao cliente
        val observacoesCliente = observacoes
            .filter { ehObservacaoDestinadaAoCliente(it) }
            .map { it.texto.trim() }

        // Status complementar
        val statusLi = when (viagem.situacao.trim().lowercase()) {
            "confirmada", "confirmado" -> "Sua viagem está confirmada com a $empresa."
            "cancelada", "cancelado" -> "Esta viagem foi cancelada."
            "concluida", "realizada", "finalizada" -> "Viagem realizada com a $empresa."
            else -> "Sua viagem está agendada com a $empresa."
        }

        // Montagem da mensagem
        val sb = StringBuilder()
        // WhatsApp renders text between asterisks as bold.
        sb.appendLine("*$empresaCabecalho — $tipoLabel*")
        sb.appendLine()
        sb.appendLine("Cliente: ${viagem.clienteNome.trim()}")
        if (contatoTexto != null) sb.appendLine("Contato: $contatoTexto")
        sb.appendLine("Data: $dataFormatada")
        sb.appendLine("Saída: $horaFormatada")

        // Ida — embarque e destino
        if (embarqueLabel.isNotBlank()) sb.appendLine("Embarque: $embarqueLabel")
        sb.appendLine("Destino: $destinoLabel")

        // Paradas adicionais na ida
        if (paradasIda.isNotEmpty()) {
            // Each optional section opens with a blank line, but only when it has content, so no
            // double gaps appear.
            sb.appendLine()
            sb.appendLine("Paradas na ida:")
            paradasIda.forEach { parada ->
                sb.appendLine("• $parada")
            }
        }

        // Data/hora de retorno (apenas se houver algo definido)
        if (retornoLabel != null) {
            sb.appendLine()
            sb.appendLine(retornoLabel)
        }

        // Itinerário de volta
        if (paradasRetorno.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("Itinerário de volta:")
            paradasRetorno.forEach { parada ->
                sb.appendLine("• $parada")
            }
        }

        // Veículo
        if (veiculoFinal != null) sb.appendLine()
        if (veiculoFinal != null) sb.appendLine("Veículo: $veiculoFinal")
        if (quantidadePax != null) sb.appendLine("Passageiros: $quantidadePax")
        if (responsavelGrupo != null) sb.appendLine("Responsável do grupo: $responsavelGrupo")
        if (valorFormatado != null) {
            sb.appendLine()
            sb.appendLine(valorFormatado)
        }
        // Observações relevantes ao cliente
        if (observacoesCliente.isNotEmpty()) {
            sb.appendLine()
            // All client notes are joined into one line, for example "A; B".
            sb.appendLine("Observações: ${observacoesCliente.joinToString("; ")}")
        }
        sb.appendLine()
        sb.appendLine(statusLi)

        // Trimming removes the final newline left by appendLine.
        return sb.toString().trim()
    }

    /**
     * Alertas locais para a prévia operativa.
     *
     * Lista de avisos gerados localmente (não bloqueantes) sobre dados
     * ausentes que o operador deveria considerar antes de compartilhar
     * a viagem com o cliente. Não há persistência: ao mudar a viagem os
     * alertas são recalculados.
     */
    fun identificarAlertasPreviaOperador(
        viagem: ViagemEntity,
        ficha: FichaComplementarViagem? = null,
        pontosItinerario: List<PontoItinerarioEntity> = emptyList()
    ): List<String> {
        val alertas = mutableListOf<String>()

        // Endereço de embarque curto / sem rua+número (heurística simples).
        val pontosIda = pontosItinerario.filter { it.sentido.equals("ida", ignoreCase = true) }
        // This list is not sorted by ordem, so the boarding point is the first match in input
        // order.
        val pontoEmbarque = pontosIda.firstOrNull { it.tipo.equals("embarque", ignoreCase = true) || it.ordem == 1 }
        val enderecoEmbarque = pontoEmbarque?.endereco
        // && binds tighter than ||. The alert fires when the boarding point has no address and the
        // origin is either 5 characters or shorter, or contains no comma or dash. For example,
        // "Centro" triggers it, while "Rua A, 10" does not.
        if (enderecoEmbarque.isNullOrBlank() && viagem.origem.length <= 5 ||
            (enderecoEmbarque.isNullOrBlank() &&
                !viagem.origem.contains(",") && !viagem.origem.contains("—") && !viagem.origem.contains("-"))
        ) {
            alertas += "Endereço exato de embarque (rua/número) não informado. Se desejar, complete antes de compartilhar."
        }

        // Horário de saída
        val horaSaida = viagem.horaSaida
        if (horaSaida.isNullOrBlank() || horaSaida.equals("A conferir", ignoreCase = true)) {
            alertas += "Horário de saída não definido."
        }

        // Veículo
        val veiculoFich = ficha?.descricaoVeiculosCustom
        // The alert mirrors the vehicle fallback in the message. It fires only when neither the
        // sheet description nor a defined vehicle code exists.
        if (veiculoFich.isNullOrBlank() &&
            (viagem.veiculo.isBlank() || viagem.veiculo.lowercase() in setOf("a_definir", "a definir", "não definido", "nao definido"))
        ) {
            alertas += "Veículo ainda não selecionado."
        }

        // Valor combinado (não bloqueia, mas avisa)
        if (viagem.valorCentavos == null) {
            alertas += "Valor combinado da viagem não informado. Se desejar, informe na prévia antes de compartilhar."
        }

        return alertas
    }

    /**
     * Cria um Intent ACTION_SEND com a mensagem de compartilhamento,
     * envolvido no seletor de apps do sistema.
     * Funciona com WhatsApp, Telegram, SMS e qualquer app de texto.
     */
    fun criarIntentCompartilhamento(textoMensagem: String): Intent {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, textoMensagem)
            type = "text/plain"
        }
        // The chooser shows the app picker every time instead of reusing a remembered default app.
        return Intent.createChooser(intent, "Compartilhar viagem com o cliente").apply {
            // The flag is needed because compartilhar may receive a non-Activity context, and
            // starting an activity from one requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * Atalho: formata e dispara o compartilhamento diretamente.
     * Equivale a formatarMensagemCompartilhamento + criarIntentCompartilhamento + startActivity.
     */
    fun compartilhar(
        context: Context,
        viagem: ViagemEntity,
        ficha: FichaComplementarViagem? = null,
        pontosItinerario: List<PontoItinerarioEntity> = emptyList(),
        observacoes: List<ItemObservacaoInteligente> = emptyList(),
        nomeEmpresa: String? = null
    ) {
        val texto = formatarMensagemCompartilhamento(viagem, ficha, pontosItinerario, observacoes, nomeEmpresa)
        val intent = criarIntentCompartilhamento(texto)
        context.startActivity(intent)
    }

    /** Formata centavos como "R$ 1.250,00". */
    fun formatarMoedaReais(centavos: Long): String {
        val formatter = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale("pt", "BR")))
        // Cents are scaled by two decimals. For example, 125000 becomes 1250.00 and is shown as
        // "R$ 1.250,00" with pt-BR grouping and decimal comma.
        return "R$ " + formatter.format(BigDecimal.valueOf(centavos, 2))
    }

    /** Normaliza código interno do veículo para rótulo amigável. */
    private fun nomeVeiculoLimpo(codigo: String): String = when (codigo.trim().lowercase()) {
        "onibus",
        "ônibus" -> "Ônibus"
        "van" -> "Van"
        "ambos" -> "Ônibus + Van"
        "a_definir",
        "" -> "A definir"
        else -> codigo.trim()
    }

    /** Converte "yyyy-MM-dd" para "dd/MM/yyyy". Devolve o original em caso de erro. */
    fun formatarDataBr(isoDate: String): String {
        return try {
            val partes = isoDate.trim().split("-")
            // Any input without exactly three hyphen-separated parts is returned unchanged. A time
            // suffix would stay attached to the day part.
            if (partes.size == 3) "${partes[2]}/${partes[1]}/${partes[0]}" else isoDate
        } catch (_: Throwable) {
            isoDate
        }
    }
}
