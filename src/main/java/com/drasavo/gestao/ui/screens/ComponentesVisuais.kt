/*
 * Shared Compose building blocks for the app's screens: a circular company avatar, a bottom
 * navigation bar, a top header bar and a clickable trip card, plus the colors and vector icon they
 * share. The avatar decodes a logo file and falls back to drawn initials when no image can be
 * produced. The navigation bar reports the tapped route string to its caller and highlights the
 * item whose route equals the current one. The trip card styles itself from the entity's situacao
 * and from an optional warning, and uses nomeVeiculoVisual to turn stored vehicle codes into
 * display text.
 */
package com.drasavo.gestao.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.model.ViagemEntity
import java.io.File

/**
 * Colors reused across the composables here: AzulAcao marks selected navigation items and is the
 * card's default status color, and AlertaVermelho colors the schedule-conflict warning.
 */
val AzulAcao = Color(0xFF0864C4)
val FundoTela = Color(0xFFF5F7FB)
val AlertaVermelho = Color(0xFFD32F2F)

/**
 * Draws a circle of tamanhoDp dp showing the logo cropped to fit, or the company initials on a
 * bordered circle when there is no usable image.
 */
@Composable
fun AvatarEmpresaView(
    arquivoLogo: File?,
    nomeEmpresa: String,
    tamanhoDp: Int = 56
) {
    // Keyed on path and last-modified time, so replacing the logo file at the same path decodes it
    // again, while recompositions with the same file reuse the cached bitmap.
    val bitmap = remember(arquivoLogo?.absolutePath, arquivoLogo?.lastModified()) {
        // Any exception from the file checks or the decode becomes null, so a broken logo falls
        // through to the initials instead of failing the screen.
        runCatching {
            // Missing or zero-length files are skipped without decoding, and a file BitmapFactory
            // cannot decode also yields null through the safe call.
            if (arquivoLogo != null && arquivoLogo.exists() && arquivoLogo.length() > 0L) {
                BitmapFactory.decodeFile(arquivoLogo.absolutePath)?.asImageBitmap()
            } else {
                null
            }
        }.getOrNull()
    }

    val iniciais = remember(nomeEmpresa) {
        // Splitting on runs of whitespace after trimming, then dropping blanks, leaves only
        // non-empty words, so first() below cannot fail.
        val partes = nomeEmpresa.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        when {
            // Two or more words give the first letter of the first two words, for example
            // "Transportes Rapidos Norte" gives "TR".
            partes.size >= 2 -> "${partes[0].first().uppercaseChar()}${partes[1].first().uppercaseChar()}"
            // A single word of two or more letters gives its first two letters uppercased, for
            // example "Alfa" gives "AL"; a one-letter name or a blank name, which leaves no parts,
            // falls to "VG".
            partes.size == 1 && partes[0].length >= 2 -> partes[0].take(2).uppercase()
            else -> "VG"
        }
    }

    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "Logotipo da empresa $nomeEmpresa",
            modifier = Modifier
                .size(tamanhoDp.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        Surface(
            modifier = Modifier.size(tamanhoDp.dp),
            shape = CircleShape,
            color = Color(0xFF0B2039),
            contentColor = Color.White,
            border = BorderStroke(2.dp, Color(0xFFD5A021))
        ) {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                // Font size scales with the avatar: the default 56 gives 56 / 2.6, about 21.5 sp.
                Text(
                    text = iniciais,
                    fontSize = (tamanhoDp / 2.6f).sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
            }
        }
    }
}

/**
 * Shows four fixed destinations and calls aoAbrir with the route string of the tapped item; when
 * habilitada is false every item is disabled.
 */
@Composable
fun NavegacaoInferior(atual: String, aoAbrir: (String) -> Unit, habilitada: Boolean) {
    val fontScale = LocalDensity.current.fontScale
    // At font scales above 1.20 the minimum bar height grows from 80 dp to 104 dp so enlarged
    // labels still fit under the icons.
    val altura = if (fontScale > 1.20f) 104.dp else 80.dp

    NavigationBar(
        modifier = Modifier.heightIn(min = altura),
        containerColor = Color.White,
        tonalElevation = 2.dp
    ) {
        val itens = listOf(
            Triple("inicio", "Início", Icons.Default.Home),
            Triple("agenda", "Agenda", Icons.AutoMirrored.Filled.List),
            Triple("financeiro", "Caixa", iconeFinanceiro),
            Triple("mais", "Mais", Icons.Default.MoreVert)
        )
        // An item is selected only when atual equals its route exactly, so a route outside these
        // four leaves no item highlighted.
        itens.forEach { (rota, rotulo, icone) ->
            val selecionado = atual == rota
            val colors = NavigationBarItemDefaults.colors(
                selectedIconColor = AzulAcao,
                selectedTextColor = AzulAcao,
                indicatorColor = Color(0xFFEAF2FF),
                unselectedIconColor = Color(0xFF42516A),
                unselectedTextColor = Color.Black
            )

            // The click lambda is remembered per callback and route, so recompositions keep the
            // same instance as long as neither changes.
            NavigationBarItem(
                selected = selecionado,
                onClick = remember(aoAbrir, rota) { { aoAbrir(rota) } },
                icon = { Icon(icone, contentDescription = rotulo) },
                label = {
                    Text(
                        text = rotulo,
                        fontWeight = if (atual == rota) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1
                    )
                },
                enabled = habilitada,
                colors = colors
            )
        }
    }
}

/**
 * Top bar whose leading button and trailing buttons appear only for the callbacks that are
 * non-null.
 */
@Composable
fun CabecalhoTela(
    titulo: String,
    aoVoltar: (() -> Unit)? = null,
    aoMenu: (() -> Unit)? = null,
    aoAvisos: (() -> Unit)? = null,
    quantidadeAvisos: Int = 0
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFF0B2039),
        contentColor = Color.White
    ) {
        Row(
            modifier = Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            when {
                // The back callback takes priority for the leading slot; the menu button appears
                // here only when there is no back callback.
                aoVoltar != null -> IconButton(onClick = aoVoltar, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
                }
                aoMenu != null -> IconButton(onClick = aoMenu, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Default.Menu, contentDescription = "Menu")
                }
            }

            // weight(1f) lets the title take all remaining width, which pushes the alert and menu
            // buttons to the end of the row; long titles wrap to two lines and then end with an
            // ellipsis.
            Text(
                text = titulo,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                color = Color.Unspecified,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 24.sp
            )

            if (aoAvisos != null) {
                IconButton(onClick = aoAvisos, modifier = Modifier.size(48.dp)) {
                    // The alert count is only read out in the accessibility description; nothing
                    // draws it on screen.
                    Icon(Icons.Default.Notifications, contentDescription = "Avisos: $quantidadeAvisos")
                }
            }

            // Com voltar e menu ao mesmo tempo, o menu vai para o fim da barra
            if (aoVoltar != null && aoMenu != null) {
                IconButton(onClick = aoMenu, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Default.Menu, contentDescription = "Menu")
                }
            }
        }
    }
}

/**
 * Takes the same parameters as CartaoViagemCompacto and passes each one through unchanged.
 */
@Composable
fun CartaoViagemPadronizado(
    v: ViagemEntity,
    aviso: String? = null,
    rotuloSincronizacao: String? = null,
    descricaoVeiculoCustom: String? = null,
    alertaConflitoHorario: Boolean = false,
    aoAbrir: () -> Unit
) {
    // Delega ao cartão compacto.
    CartaoViagemCompacto(
        v = v,
        aviso = aviso,
        rotuloSincronizacao = rotuloSincronizacao,
        descricaoVeiculoCustom = descricaoVeiculoCustom,
        alertaConflitoHorario = alertaConflitoHorario,
        aoAbrir = aoAbrir
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CartaoViagemCompacto(
    v: ViagemEntity,
    aviso: String? = null,
    rotuloSincronizacao: String? = null,
    descricaoVeiculoCustom: String? = null,
    alertaConflitoHorario: Boolean = false,
    aoAbrir: () -> Unit
) {
    // Precedence: a warning overrides the situacao color, then "realizada" and "cancelada" get
    // their own colors, and any other situacao uses AzulAcao.
    val corStatus = when {
        aviso != null -> Color(0xFFB36A00)
        v.situacao == "realizada" -> Color(0xFF13845D)
        v.situacao == "cancelada" -> Color(0xFF757575)
        else -> AzulAcao
    }
    val corBorda = when {
        aviso != null -> Color(0xFFB36A00)
        else -> Color(0xFFE4EAF2)
    }
    // A non-blank custom vehicle description wins; otherwise the stored vehicle value goes through
    // nomeVeiculoVisual.
    val veiculoTexto = descricaoVeiculoCustom?.takeIf { it.isNotBlank() } ?: nomeVeiculoVisual(v.veiculo)

    // Border width: 2 dp for a schedule conflict, else 1.5 dp with a warning, else 1 dp. The
    // border color depends only on aviso, so a conflict without a warning gets the thicker border
    // in the default color.
    Card(
        onClick = aoAbrir,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        border = BorderStroke(
            width = if (alertaConflitoHorario) 2.dp else if (aviso != null) 1.5.dp else 1.dp,
            color = corBorda
        ),
        shape = RoundedCornerShape(14.dp)
    ) {
        // IntrinsicSize.Min makes the row as tall as its tallest child, which lets the 6 dp status
        // stripe's fillMaxHeight match the text column.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Faixa lateral com a cor da situação
            Surface(
                modifier = Modifier
                    .width(6.dp)
                    .fillMaxHeight(),
                color = corStatus
            ) {}

            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The time and chips wrap onto extra lines on narrow widths or large fonts instead
                // of being clipped; Int.MAX_VALUE places no item-count limit on a row.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    maxItemsInEachRow = Int.MAX_VALUE
                ) {
                    Text(
                        text = v.horaSaida ?: "A conferir",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.Unspecified,
                        lineHeight = 20.sp
                    )
                    // The status chip uses the stripe's color at 12% opacity as its background.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = corStatus.copy(alpha = 0.12f)
                    ) {
                        Text(
                            text = "${v.situacao}",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    if (!rotuloSincronizacao.isNullOrBlank()) {
                        // Labels containing "Sincronizada" in any letter case get a separate
                        // background from all other labels.
                        val corSinc = if (rotuloSincronizacao.contains("Sincronizada", ignoreCase = true)) Color(0xFFE8F5E9) else Color(0xFFF0F4FA)
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = corSinc
                        ) {
                            Text(
                                text = rotuloSincronizacao,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                fontSize = 12.sp
                            )
                        }
                    }
                }

                // Route and client lines allow four and three lines before ellipsis, so long place
                // or client names stay mostly readable.
                Text(
                    text = v.origem + " → " + v.destino,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.Unspecified,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 23.sp
                )
                Text(
                    text = v.clienteNome + " • " + veiculoTexto,
                    fontSize = 14.sp,
                    color = Color.Unspecified,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 19.sp
                )
                // The warning box appears only when aviso is set; the conflict flag then switches
                // both its text and border to AlertaVermelho and changes its background.
                if (aviso != null) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = if (alertaConflitoHorario) Color(0xFFFFEBEE) else Color(0xFFFFF4E5),
                        border = BorderStroke(1.dp, if (alertaConflitoHorario) AlertaVermelho else Color(0xFFB36A00))
                    ) {
                        Text(
                            text = aviso,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            color = if (alertaConflitoHorario) AlertaVermelho else Color(0xFFB36A00),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // Centered vertically on its own, while the row's other children stay top-aligned.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Abrir detalhes",
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(end = 10.dp)
                    .size(28.dp),
                tint = Color(0xFF52647C)
            )
        }
    }
}

/**
 * Matches on the trimmed, lowercased value, so "  VAN " becomes "Van". Blank input and "a_definir"
 * both give "Veículo a definir". Unknown values come back trimmed with their original case, for
 * example "Micro" stays "Micro".
 */
fun nomeVeiculoVisual(valor: String): String = when (valor.trim().lowercase()) {
    "ônibus", "onibus" -> "Ônibus"
    "van" -> "Van"
    "ambos" -> "Ônibus + Van"
    "a_definir" -> "Veículo a definir"
    "" -> "Veículo a definir"
    else -> valor.trim()
}

/**
 * The 24 by 24 viewport matches the 24 dp default size, so path coordinates map one to one onto
 * dp.
 */
val iconeFinanceiro: ImageVector
    get() = ImageVector.Builder(
        name = "Financeiro",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        // The black fill is replaced by the tint Icon applies, so in the navigation bar the
        // selected and unselected colors still apply to this shape.
        path(fill = SolidColor(Color.Black)) {
            // The path mixes absolute commands (moveTo, verticalLineTo) with relative ones, whose
            // offsets are measured from the previous point.
            moveTo(11.8f, 10.9f)
            curveToRelative(-2.27f, -0.59f, -3.0f, -1.2f, -3.0f, -2.15f)
            curveToRelative(0.0f, -1.09f, 1.01f, -1.85f, 2.7f, -1.85f)
            curveToRelative(1.78f, 0.0f, 2.44f, 0.85f, 2.5f, 2.1f)
            horizontalLineToRelative(2.21f)
            curveToRelative(-0.07f, -1.72f, -1.12f, -3.3f, -3.21f, -3.81f)
            verticalLineTo(3.0f)
            horizontalLineToRelative(-3.0f)
            verticalLineToRelative(2.16f)
            curveToRelative(-1.94f, 0.42f, -3.5f, 1.68f, -3.5f, 3.61f)
            curveToRelative(0.0f, 2.31f, 1.91f, 3.46f, 4.7f, 4.13f)
            curveToRelative(2.5f, 0.6f, 3.0f, 1.48f, 3.0f, 2.41f)
            curveToRelative(0.0f, 0.69f, -0.49f, 1.79f, -2.7f, 1.79f)
            curveToRelative(-2.06f, 0.0f, -2.87f, -0.92f, -2.98f, -2.1f)
            horizontalLineToRelative(-2.2f)
            curveToRelative(0.12f, 2.19f, 1.76f, 3.42f, 3.68f, 3.83f)
            verticalLineTo(21.0f)
            horizontalLineToRelative(3.0f)
            verticalLineToRelative(-2.15f)
            curveToRelative(1.95f, -0.37f, 3.5f, -1.5f, 3.5f, -3.55f)
            curveToRelative(0.0f, -2.84f, -2.43f, -3.81f, -4.7f, -4.4f)
            // Closes the outline back to the starting point, so the fill covers a single closed
            // shape.
            close()
        }
    }.build()
