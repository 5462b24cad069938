/*
 * Robolectric tests that drive ContinuarViendo through fake media sessions and check the JSON list
 * it keeps. Sesiones builds MediaControllers whose package, metadata and playback state are set
 * through their shadows. It registers them with the shadow MediaSessionManager and then creates
 * the service and calls onListenerConnected, as the system would. Each test then reads the list
 * back through ContinuarViendo.leer or calls guardar, archivo, abrir and activo directly. Together
 * they check recording, ordering, merging, the cap, cover files, reopening and the permission
 * check.
 */
package com.belritec.os

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.NotificationListenerService
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Sessions of other apps, as the system's media session manager hands them to the listener. */
object Sesiones {
  /**
   * A getter rather than a stored value, so each access returns the Application that Robolectric
   * has set up for the running test.
   */
  val app: Application get() = RuntimeEnvironment.getApplication()

  /**
   * The session is paused by default, so the stored position is pos itself, as job 3 checks with
   * pos = 10. Its last update time is the current elapsedRealtime, so any extrapolation while
   * playing starts from the moment the session was built.
   */
  fun sesion(
    paquete: String, titulo: String, pos: Long = 0, dur: Long = 0,
    estado: Int = PlaybackState.STATE_PAUSED, arte: Bitmap? = null
  ): MediaController {
    // The MediaSession only supplies a token; the title doubles as its tag, and everything the
    // listener reads comes from the shadowed controller.
    val ctl = MediaController(app, MediaSession(app, titulo).sessionToken)
    shadowOf(ctl).setPackageName(paquete)
    shadowOf(ctl).setMetadata(metadatos(titulo, dur, arte))
    shadowOf(ctl).setPlaybackState(
      PlaybackState.Builder().setState(estado, pos, 1f, SystemClock.elapsedRealtime()).build())
    return ctl
  }

  /**
   * The artist is always "Temporada 1", and the tests read it back as the entry's "sub". Art is
   * put only when a bitmap is given.
   */
  fun metadatos(titulo: String, dur: Long = 0, arte: Bitmap? = null): MediaMetadata =
    MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, titulo)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, "Temporada 1")
      .putLong(MediaMetadata.METADATA_KEY_DURATION, dur)
      .apply { if (arte != null) putBitmap(MediaMetadata.METADATA_KEY_ART, arte) }
      .build()

  /** Hands the sessions to the system and connects the listener as the system does. */
  fun conectar(vararg ctl: MediaController): ContinuarViendo {
    // The controllers must be registered before onListenerConnected, so that the service sees them
    // as active sessions when it connects.
    val msm = app.getSystemService(MediaSessionManager::class.java)
    ctl.forEach { shadowOf(msm).addController(it) }
    return Robolectric.buildService(ContinuarViendo::class.java).create().get()
      .apply { onListenerConnected() }
  }

  fun permitir(permitido: Boolean) {
    // The flattened component is what activo looks for in the setting. A null value clears the
    // setting, which makes abrir fall back to launching the app in job 5.
    val valor = if (permitido) ComponentName(app, ContinuarViendo::class.java).flattenToString() else null
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", valor)
  }

  /** An app with a leanback launcher activity. */
  fun instalar(paquete: String): ComponentName {
    // An activity with a MAIN and LEANBACK_LAUNCHER filter gives abrir an app to launch when there
    // is no live session it can resume.
    val cn = ComponentName(paquete, "$paquete.Principal")
    val pm = shadowOf(app.packageManager)
    pm.addActivityIfNotPresent(cn)
    pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply {
      addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
    })
    return cn
  }

  fun lista(): JSONArray = JSONArray(ContinuarViendo.leer(app))
}

@RunWith(RobolectricTestRunner::class)
class ContinuarViendoTest {
  private val app = Sesiones.app

  @Test
  fun `job 2 the connected listener records other apps' sessions and follows their changes`() {
    // Playing at 60 000 ms of 3 600 000. Only the foreign session should be recorded, so the list
    // has one entry even though this app's own session is also connected.
    val otra = Sesiones.sesion("com.otra.app", "Película", pos = 60_000, dur = 3_600_000,
      estado = PlaybackState.STATE_PLAYING)
    val propia = Sesiones.sesion(app.packageName, "Propia")
    // The system binds the service that the manifest declares for the listener interface.
    val declarado = app.packageManager.queryIntentServices(
      Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.packageName), 0).single().serviceInfo
    assertEquals(ContinuarViendo::class.java.name, declarado.name)
    assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, declarado.permission)
    val servicio = Sesiones.conectar(otra, propia)

    var o = Sesiones.lista().getJSONObject(0)
    assertEquals(1, Sesiones.lista().length())
    assertEquals("com.otra.app", o.getString("paquete"))
    assertEquals("Temporada 1", o.getString("sub"))
    assertEquals(3_600_000L, o.getLong("duracion"))

    // While playing, the position is extrapolated from the last update.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
    // The metadata callback triggers a save. Idling the main looper delivers the posted callback
    // before the list is read.
    shadowOf(otra).executeOnMetadataChanged(Sesiones.metadatos("Película", 3_600_000))
    shadowOf(Looper.getMainLooper()).idle()
    // 60 000 ms plus the 5 s the clock advanced at speed 1 gives 65 000 ms.
    assertEquals(65_000L, Sesiones.lista().getJSONObject(0).getLong("posicion"))

    // A pause is recorded at its own position; the disconnect saves a last snapshot.
    val pausa = PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 90_000, 0f).build()
    // setPlaybackState makes the controller report the pause, while the execute call only delivers
    // the callback. The paused position of 90 000 ms is stored unchanged.
    shadowOf(otra).setPlaybackState(pausa)
    shadowOf(otra).executeOnPlaybackStateChanged(pausa)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(90_000L, Sesiones.lista().getJSONObject(0).getLong("posicion"))
    // This change fires no callback, so only the snapshot taken on disconnect can record the new
    // title.
    shadowOf(otra).setMetadata(Sesiones.metadatos("Otra película"))
    servicio.onListenerDisconnected()
    o = Sesiones.lista().getJSONObject(0)
    assertEquals("Otra película", o.getString("titulo"))
    // The title differs, so the snapshot adds a second entry rather than replacing the first, and
    // it goes to the front.
    assertEquals(2, Sesiones.lista().length())
  }

  @Test
  fun `job 3 the list is newest first, one entry per app and title, at most 12, past 95 percent hidden`() {
    ContinuarViendo.guardar(app, Sesiones.sesion("com.a", "Uno"))
    ContinuarViendo.guardar(app, Sesiones.sesion("com.b", "Uno"))
    // Same app and title as the first save, so it replaces that entry and moves to the front with
    // position 10, leaving 2 entries.
    ContinuarViendo.guardar(app, Sesiones.sesion("com.a", "Uno", pos = 10))
    var l = Sesiones.lista()
    assertEquals(2, l.length())
    assertEquals("com.a", l.getJSONObject(0).getString("paquete"))
    assertEquals(10L, l.getJSONObject(0).getLong("posicion"))

    // 96 of 100 is past 95 % and does not appear in the list. Exactly 95 % is kept, giving Justo
    // plus the two Uno entries.
    ContinuarViendo.guardar(app, Sesiones.sesion("com.a", "Casi", pos = 96, dur = 100))
    ContinuarViendo.guardar(app, Sesiones.sesion("com.a", "Justo", pos = 95, dur = 100))
    l = Sesiones.lista()
    assertEquals(3, l.length())
    assertEquals("Justo", l.getJSONObject(0).getString("titulo"))

    // 14 new titles push the list past the cap. Only T14 down to T3 remain, and T1, T2 and all
    // earlier entries drop out.
    for (i in 1..14) ContinuarViendo.guardar(app, Sesiones.sesion("com.c", "T$i"))
    l = Sesiones.lista()
    assertEquals(12, l.length())
    assertEquals("T14", l.getJSONObject(0).getString("titulo"))
    assertEquals("T3", l.getJSONObject(11).getString("titulo"))
  }

  @Test
  fun `job 3 a corrupt store is read as empty and overwritten by the next session`() {
    // Malformed JSON is written straight into the store ContinuarViendo reads. commit writes
    // synchronously, so leer sees it at once.
    app.getSharedPreferences("continuar_viendo", Context.MODE_PRIVATE).edit().putString("lista", "{roto").commit()
    assertEquals("[]", ContinuarViendo.leer(app))
    ContinuarViendo.guardar(app, Sesiones.sesion("com.a", "Uno"))
    assertEquals(1, Sesiones.lista().length())
  }

  @Test
  fun `job 4 covers are saved at most 640 wide, served by name and deleted when unused`() {
    val arte = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
    ContinuarViendo.guardar(app, Sesiones.sesion("com.a", "Con carátula", arte = arte))
    val nombre = Sesiones.lista().getJSONObject(0).getString("arte")
    val archivo = ContinuarViendo.archivo(app, nombre)
    assertNotNull(archivo)
    val bmp = BitmapFactory.decodeFile(archivo!!.path)
    // 1280 × 720 is scaled to 640 wide with its aspect kept, so it becomes 360 tall.
    assertEquals(640, bmp.width)
    assertEquals(360, bmp.height)

    // Only the exact stored name resolves to a file. A path step or a change of case gives null.
    assertNull(ContinuarViendo.archivo(app, "../$nombre"))
    assertNull(ContinuarViendo.archivo(app, nombre.uppercase()))

    // Twelve newer entries push the covered one out of the cap of 12, and its file is deleted
    // along with it.
    for (i in 1..12) ContinuarViendo.guardar(app, Sesiones.sesion("com.b", "T$i"))
    assertFalse(archivo.exists())
    assertNull(ContinuarViendo.archivo(app, nombre))
  }

  @Test
  fun `job 5 abrir resumes the live session, else launches the app, else gives false`() {
    val cn = Sesiones.instalar("com.otra.app")
    val ctl = Sesiones.sesion("com.otra.app", "Serie")
    val reanudar = Intent(Intent.ACTION_VIEW).setClassName("com.otra.app", "com.otra.app.Reproductor")
    shadowOf(ctl).setSessionActivity(PendingIntent.getActivity(app, 0, reanudar, PendingIntent.FLAG_IMMUTABLE))
    Sesiones.conectar(ctl)
    val id = Sesiones.lista().getJSONObject(0).getString("id")

    // With the setting on, abrir resumes the live session through its session activity.
    // nextStartedActivity consumes each started intent, so every check sees only the latest one.
    Sesiones.permitir(true)
    assertTrue(ContinuarViendo.abrir(app, id))
    assertEquals(reanudar.component, shadowOf(app).nextStartedActivity.component)

    // With the setting off, abrir launches the installed launcher activity. It adds
    // FLAG_ACTIVITY_NEW_TASK, because it starts from an application context.
    Sesiones.permitir(false)
    assertTrue(ContinuarViendo.abrir(app, id))
    val lanzada = shadowOf(app).nextStartedActivity
    assertEquals(cn, lanzada.component)
    assertTrue(lanzada.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    // An unknown id, and a recorded app with no launcher activity and no reachable session, both
    // give false and start nothing.
    assertFalse(ContinuarViendo.abrir(app, "0123456789abcdef"))
    ContinuarViendo.guardar(app, Sesiones.sesion("com.sin.lanzador", "Nada"))
    assertFalse(ContinuarViendo.abrir(app, Sesiones.lista().getJSONObject(0).getString("id")))
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun `job 6 activo follows the enabled notification listeners setting`() {
    assertFalse(ContinuarViendo.activo(app))
    Sesiones.permitir(true)
    assertTrue(ContinuarViendo.activo(app))
    // Another app's listener and a different class in this package are both listed, yet neither
    // counts. The match is on the full component, not the package.
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
      "com.otra/.Oyente:" + ComponentName(app, "com.belritec.os.Otro").flattenToString())
    assertFalse(ContinuarViendo.activo(app))
  }
}
