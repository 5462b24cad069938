/*
 * Robolectric tests for the home activity Inicio and for the MiTv report it shows. vistas walks
 * the window's view tree, and textos collects every TextView's text, so the tests can find rows
 * and buttons without ids. Sessions are recorded through the Sesiones helpers before the activity
 * is built, because Inicio reads the list in onResume. The MiTv tests fake Build fields, display
 * modes, HDR capabilities and network state through shadows, and then parse a fresh report each
 * time.
 */
package com.belritec.os

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import android.util.TypedValue
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class InicioTest {

  /**
   * Depth-first with each parent before its children, so it returns every view under v, including
   * v itself.
   */
  private fun vistas(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

  private fun textos(act: Inicio) = vistas(act.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

  /**
   * setup runs create, start and resume, so onResume has already filled the screen when a test
   * looks at it.
   */
  private fun inicio() = Robolectric.buildActivity(Inicio::class.java).setup()

  @Test
  fun `job 0 Home and the TV launcher start Inicio in the app's theme, icon and banner`() {
    val app = Sesiones.app
    for (categoria in listOf(Intent.CATEGORY_HOME, Intent.CATEGORY_LEANBACK_LAUNCHER)) {
      val intent = Intent(Intent.ACTION_MAIN).addCategory(categoria).setPackage(app.packageName)
      // Both Home and the leanback launcher category must resolve to Inicio within this package.
      assertEquals(Inicio::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    }
    val info = app.packageManager.getApplicationInfo(app.packageName, 0)
    assertEquals(R.mipmap.ic_launcher, info.icon)
    assertEquals(R.drawable.banner, info.banner)
    val fondo = TypedValue()
    inicio().get().theme.resolveAttribute(android.R.attr.windowBackground, fondo, true)
    // windowBackground resolves to a color value, so its data is compared with the app's color
    // directly.
    assertEquals(app.getColor(R.color.noche), fondo.data)
  }

  @Test
  fun `job 0 the home screen shows what the listener recorded and a click on it opens the app`() {
    val cn = Sesiones.instalar("com.otra.app")
    // 300 000 of 1 000 000 ms gives 300 000 × 100 / 1 000 000 = 30, shown as "Visto: 30 %". The
    // art makes the row's first child an ImageView.
    Sesiones.conectar(Sesiones.sesion("com.otra.app", "Serie", pos = 300_000, dur = 1_000_000,
      arte = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)))
    val act = inicio().get()
    println("---- Inicio ----\n" + textos(act).joinToString("\n"))

    val titulo = vistas(act.window.decorView).filterIsInstance<TextView>()
      .single { it.text.startsWith("Serie") }
    assertEquals("Serie\nTemporada 1\nVisto: 30 %", titulo.text.toString())
    val fila = titulo.parent as ViewGroup
    assertTrue(fila.isFocusable)
    assertTrue(fila.getChildAt(0) is ImageView)
    // No notification access is set in this test, so abrir launches the app's launcher activity
    // instead of a session activity.
    assertTrue(fila.performClick())
    assertEquals(cn, shadowOf(act).nextStartedActivity.component)
    assertTrue(textos(act).containsAll(listOf("Mi TV", "streaming", "televisor", "pantalla", "red", "sistema")))
  }

  @Test
  fun `job 6 without notification access the home screen opens its settings, and hides it once granted`() {
    val control = inicio()
    // Without notification access, exactly one Button is on screen.
    val boton = vistas(control.get().window.decorView).filterIsInstance<Button>().single()
    assertTrue(boton.performClick())
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
      shadowOf(control.get()).nextStartedActivity.action)

    Sesiones.permitir(true)
    // Resuming runs the screen build again with the setting on, and the permission button is no
    // longer added.
    control.pause().resume()
    assertTrue(vistas(control.get().window.decorView).filterIsInstance<Button>().isEmpty())
  }

  @Test
  fun `job 1 MiTv reports the five blocks`() {
    val info = JSONObject(MiTv(inicio().get()).leer())
    for (b in listOf("streaming", "televisor", "pantalla", "red", "sistema")) assertTrue(b, info.has(b))
    assertEquals("1.0", info.getJSONObject("sistema").getString("belritec"))
    assertEquals("Android 15 (API 35)", info.getJSONObject("streaming").getString("android"))
  }

  /**
   * The brand is set to the lowercased maker, and a fresh activity is built so that MiTv reads
   * these values.
   */
  private fun equipo(fabricante: String, modelo: String): JSONObject {
    ShadowBuild.setManufacturer(fabricante)
    ShadowBuild.setBrand(fabricante.lowercase())
    ShadowBuild.setModel(modelo)
    return JSONObject(MiTv(inicio().get()).leer())
  }

  @Test
  fun `job 1 the form, type, maker and television follow the Build values`() {
    // Traced cases: Amazon AFTR is a cube running Fire OS with no trade name, and AFTKM is a stick
    // with one. A Chromecast model is a disc, LGE reads as LG with the TV itself as source, and an
    // unknown Rockchip box is a TV Box with no TV brand.
    var s = equipo("Amazon", "AFTR").getJSONObject("streaming")
    assertEquals("cubo", s.getString("forma"))
    assertEquals("Fire OS", s.getString("sistema"))
    assertFalse(s.has("nombreComercial"))

    s = equipo("Amazon", "AFTKM").getJSONObject("streaming")
    assertEquals("stick", s.getString("forma"))
    assertEquals("Fire TV Stick 4K (2.ª generación)", s.getString("nombreComercial"))
    assertEquals("Dispositivo de streaming (stick HDMI)", s.getString("tipo"))

    s = equipo("Google", "Chromecast").getJSONObject("streaming")
    assertEquals("disco", s.getString("forma"))
    assertEquals("Chromecast", s.getString("nombreComercial"))

    var info = equipo("LGE", "webOS 55UK6300")
    s = info.getJSONObject("streaming")
    assertEquals("tele", s.getString("forma"))
    assertEquals("LG", s.getString("fabricante"))
    assertEquals("Android corre dentro del televisor", info.getJSONObject("televisor").getString("fuente"))

    info = equipo("Rockchip", "X96 Max")
    s = info.getJSONObject("streaming")
    assertEquals("caja", s.getString("forma"))
    assertEquals("Dispositivo de streaming (TV Box)", s.getString("tipo"))
    assertTrue(info.getJSONObject("televisor").isNull("marca"))
  }

  @Test
  @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
  fun `job 1 the screen names the resolution, the largest mode, the top rate and the HDR types`() {
    val act = inicio().get()
    // The largest mode, 3840 × 2160, runs at 30 Hz, yet hzMax is 60 from the 1080p mode. The
    // largest mode and the top rate are therefore taken separately. The qualifiers set the current
    // size to 1920 × 1080.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
      Display.Mode(1, 1920, 1080, 60f), Display.Mode(2, 3840, 2160, 30f), Display.Mode(3, 1280, 720, 50f))
    shadowOf(act.windowManager.defaultDisplay).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY,
      1000f, 500f, 0.1f, Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_HLG, 99)
    val p = JSONObject(MiTv(act).leer()).getJSONObject("pantalla")
    assertEquals("1920 × 1080", p.getString("resolucion"))
    assertEquals("Full HD", p.getString("nombreResolucion"))
    assertEquals("3840 × 2160", p.getString("maxima"))
    assertEquals("4K Ultra HD", p.getString("nombreMaxima"))
    assertEquals(60, p.getInt("hzMax"))
    assertEquals("HDR10 · HLG", p.getString("hdr"))
  }

  @Test
  fun `job 1 the network type and internet follow the active network's transports`() {
    val act = inicio().get()
    val cm = act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Replaces the active network's capabilities and returns a fresh "red" block read after the
    // change.
    fun red(vararg transportes: Int, validada: Boolean): JSONObject {
      val caps = ShadowNetworkCapabilities.newInstance()
      transportes.forEach { shadowOf(caps).addTransportType(it) }
      if (validada) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
      return JSONObject(MiTv(act).leer()).getJSONObject("red")
    }
    // With both Ethernet and Wi-Fi present, Ethernet is reported, and the validated capability
    // makes internet true.
    var r = red(NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_WIFI, validada = true)
    assertEquals("ethernet", r.getString("tipo"))
    assertTrue(r.getBoolean("internet"))

    val wifi = ShadowWifiInfo.newInstance()
    shadowOf(wifi).setRssi(-50); shadowOf(wifi).setLinkSpeed(433); shadowOf(wifi).setFrequency(5180)
    // The Wi-Fi info must be set before red runs, because the report is read at call time. 5180
    // MHz reads as the 5 GHz band.
    shadowOf(act.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)
    r = red(NetworkCapabilities.TRANSPORT_WIFI, validada = false)
    assertEquals("wifi", r.getString("tipo"))
    assertFalse(r.getBoolean("internet"))
    assertEquals("5 GHz", r.getString("banda"))
    assertEquals("433 Mbps", r.getString("velocidad"))

    assertEquals("otra", red(NetworkCapabilities.TRANSPORT_CELLULAR, validada = true).getString("tipo"))
    // With no networks left, the type is "ninguna" and ip is null.
    shadowOf(cm).clearAllNetworks()
    r = JSONObject(MiTv(act).leer()).getJSONObject("red")
    assertEquals("ninguna", r.getString("tipo"))
    assertTrue(r.isNull("ip"))
  }
}
