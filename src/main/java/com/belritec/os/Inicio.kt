package com.belritec.os

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inicio — la pantalla de inicio del televisor.
 *
 * Muestra "Continuar viendo" (lo que grabó ContinuarViendo, una fila por entrada que
 * reanuda al pulsarla) y "Mi TV" (el informe de MiTv). Las vistas se hacen en código.
 */
class Inicio : Activity() {

  private lateinit var contenido: LinearLayout

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    contenido = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(48, 27, 48, 27)
    }
    setContentView(ScrollView(this).apply { addView(contenido) })
  }

  /* Se lee de nuevo al volver: lo que el listener grabó mientras otra app reproducía. */
  override fun onResume() {
    super.onResume()
    mostrar()
  }

  private fun mostrar() {
    contenido.removeAllViews()
    contenido.addView(texto("Continuar viendo", 26f))
    // Sin acceso a notificaciones la lista no se llena: se ofrece abrir los ajustes.
    if (!ContinuarViendo.activo(this)) {
      contenido.addView(Button(this).apply {
        text = "Permitir acceso a notificaciones"
        setOnClickListener { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
      })
    }
    val lista = JSONArray(ContinuarViendo.leer(this))
    for (i in 0 until lista.length()) contenido.addView(fila(lista.getJSONObject(i)))

    contenido.addView(texto("Mi TV", 26f))
    val info = JSONObject(MiTv(this).leer())
    for (bloque in listOf("streaming", "televisor", "pantalla", "red", "sistema")) {
      val o = info.getJSONObject(bloque)
      contenido.addView(texto(bloque, 22f))
      contenido.addView(texto(o.keys().asSequence().joinToString("\n") { "$it: ${o.get(it)}" }, 18f))
    }
  }

  /* Una entrada: carátula, título, subtítulo y cuánto se vio. Al pulsarla la reanuda. */
  private fun fila(o: JSONObject): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    isFocusable = true
    isClickable = true
    setPadding(0, 12, 0, 12)
    // Fondo del tema que marca la fila enfocada con el mando.
    val fondo = TypedValue().also { theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true) }
    setBackgroundResource(fondo.resourceId)
    ContinuarViendo.archivo(this@Inicio, o.optString("arte"))?.let { f ->
      addView(ImageView(this@Inicio).apply {
        setImageBitmap(BitmapFactory.decodeFile(f.path))
        adjustViewBounds = true
        maxWidth = 320
        maxHeight = 180
      })
    }
    val dur = o.optLong("duracion")
    val lineas = listOfNotNull(
      o.optString("titulo"),
      o.optString("sub").ifBlank { null },
      if (dur > 0) "Visto: ${o.optLong("posicion") * 100 / dur} %" else null
    )
    addView(texto(lineas.joinToString("\n"), 20f).apply { setPadding(24, 0, 0, 0) })
    setOnClickListener { if (!ContinuarViendo.abrir(this@Inicio, o.optString("id"))) mostrar() }
  }

  private fun texto(s: String, sp: Float) = TextView(this).apply {
    text = s
    setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
  }
}
