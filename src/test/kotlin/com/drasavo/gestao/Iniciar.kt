/*
 * Also runs outside a test runner. main runs the class through JUnitCore with preinstrumented jars
 * turned off, prints each failure's trace and exits with 0 on success or 1 on failure. The test
 * prints each semantics node's texts depth-first, with editable text before plain text and then
 * the children.
 */
package com.drasavo.gestao

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Início do app sob o Robolectric: abre a MainActivity, espera a tela assentar, escreve os textos
 * da tela e grava a imagem em target/tela-inicial.png (ou no caminho de -Dtela.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Iniciar {
    @get:Rule
    val regra = createEmptyComposeRule()

    @Test
    fun iniciar() {
        // Applies the same host adjustments as AmbienteServidorTeste, but starts no stub server
        // and does not sign out.
        com.drasavo.gestao.servidor.PermitirPatchHttp.garantir()
        com.drasavo.gestao.servidor.ChaveiroAndroidTeste.garantir()
        val atividade = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Compose settles first, then the main looper runs its queued work, so posted updates are
        // included before the texts are read.
        regra.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        // Uses the unmerged tree, so texts inside merged nodes such as buttons are listed one by
        // one.
        fun textos(no: SemanticsNode): List<String> =
            listOfNotNull(no.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                no.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                no.children.flatMap { textos(it) }
        textos(regra.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)

        val vista = atividade.window.decorView
        // The bitmap takes the decor view's size, which comes from the w411dp-h891dp configuration
        // above.
        val imagem = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagem))
        val arquivo = File(System.getProperty("tela.png", "target/tela-inicial.png"))
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        arquivo.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Imagem: ${arquivo.absolutePath}")
    }
}

fun main() {
    // Must be set before runClasses, because Robolectric reads it when it sets up its environment.
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val resultado = JUnitCore.runClasses(Iniciar::class.java)
    resultado.failures.forEach { println(it.trace) }
    exitProcess(if (resultado.wasSuccessful()) 0 else 1)
}
