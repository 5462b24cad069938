/*
 * Watches the system's active media sessions while notification access is granted and keeps a
 * "continue watching" list of up to 12 entries, newest first, as a JSON array in
 * SharedPreferences, with cover images saved as JPEG files under filesDir. When the listener
 * connects, the service subscribes to session changes; vigilar attaches a callback to each new
 * controller and releases vanished ones, and both paths call guardar to merge a snapshot into the
 * list. The vigilados map is shared by these steps and is touched from main-looper callbacks. The
 * static readers are separate: leer returns the list, archivo resolves a cover file, and abrir
 * resumes a session or launches the app.
 */
package com.belritec.os

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.NotificationListenerService
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * ContinuarViendo — lista "Continuar viendo" del inicio.
 *
 * Vigila las sesiones de medios activas del sistema (requiere el permiso de
 * "Acceso a notificaciones") y graba título, subtítulo, posición, duración,
 * paquete y carátula de cada una. Al abrir una entrada intenta reanudar la
 * sesión original (sessionActivity) y, si ya no existe, abre la app.
 */
class ContinuarViendo : NotificationListenerService() {

    /**
     * Static helpers, so callers can read and open entries without a running service instance.
     */
    companion object {
        private const val PREFS = "continuar_viendo"
        private const val MAX = 12
        /**
         * Reads the secure setting that lists enabled listener components separated by ':' and
         * reports whether this service is among them; a missing setting means false.
         */
        fun activo(c: Context): Boolean {
            val habilitados = Settings.Secure.getString(c.contentResolver, "enabled_notification_listeners") ?: return false
            val yo = ComponentName(c, ContinuarViendo::class.java)
            return habilitados.split(':').any { ComponentName.unflattenFromString(it) == yo }
        }

        /** Carpeta donde viven las carátulas grabadas. */
        private fun carpeta(c: Context): File = File(c.filesDir, "continuar").apply { mkdirs() }

        /**
         * Graba (o actualiza) en la lista el estado de UNA sesión de media.
         * Clave = `paquete|título` → una entrada que evoluciona
         * (posición, carátula más reciente).
         */
        fun guardar(c: Context, ctl: MediaController) {
            try {
                val md = ctl.metadata ?: return
                // The display title is preferred over the plain title; with no title, or only a
                // blank one, nothing is recorded.
                val titulo = (md.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
                    ?: md.getString(MediaMetadata.METADATA_KEY_TITLE)) ?: return
                if (titulo.isBlank()) return
                // The subtitle falls back from display subtitle to artist to album, and ends as an
                // empty string.
                val sub = md.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
                    ?: md.getString(MediaMetadata.METADATA_KEY_ARTIST)
                    ?: md.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: ""
                // A missing duration reads as 0, and leer treats 0 as an unknown length that is
                // never filtered.
                val dur = md.getLong(MediaMetadata.METADATA_KEY_DURATION)
                val ps = ctl.playbackState
                val posBase = ps?.position ?: 0L
                // Extrapola la posición reproduciendo (sin esto siempre quedaría congelada).
                val pos = if (ps != null && ps.state == PlaybackState.STATE_PLAYING && ps.lastPositionUpdateTime > 0)
                    // Example: position 10000 ms, last updated 3000 ms ago at speed 1.0, gives
                    // 13000; at speed 2.0 it gives 16000.
                    posBase + ((SystemClock.elapsedRealtime() - ps.lastPositionUpdateTime) * ps.playbackSpeed).toLong()
                else posBase

                // The same app and title always hash to the same id, so repeated saves update one
                // entry, and the id also names the cover file.
                val id = hash("${ctl.packageName}|$titulo")
                // Carátula: la que la app publicó en sus metadatos (art prioritario).
                var artArchivo = ""
                // Cover lookup order is art, then album art, then display icon.
                val bmp = md.getBitmap(MediaMetadata.METADATA_KEY_ART)
                    ?: md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                    ?: md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
                if (bmp != null) {
                    val archivo = File(carpeta(c), "$id.jpg")
                    // Solo re-escribe si no existe o tiene >1h.
                    if (!archivo.exists() || System.currentTimeMillis() - archivo.lastModified() > 3600_000) {
                        // Width is capped at 640 and the aspect ratio is kept: 1920x1080 gives
                        // 1080*640/1920 = 360. The height is computed in Long, and maxOf guards
                        // against a zero width.
                        val ancho = minOf(bmp.width, 640)
                        val alto = (bmp.height.toLong() * ancho / maxOf(1, bmp.width)).toInt()
                        // Only bitmaps wider than 640 are scaled; smaller ones are compressed as
                        // they are.
                        val reducida = if (ancho != bmp.width) Bitmap.createScaledBitmap(bmp, ancho, maxOf(1, alto), true) else bmp
                        // JPEG at quality 82; use closes the stream even if compression throws.
                        FileOutputStream(archivo).use { reducida.compress(Bitmap.CompressFormat.JPEG, 82, it) }
                    }
                    // The reference is set whenever a bitmap exists, even when the file under one
                    // hour old was not rewritten.
                    artArchivo = "$id.jpg"
                }
                val item = JSONObject()
                    .put("id", id).put("paquete", ctl.packageName)
                    .put("titulo", titulo).put("sub", sub)
                    .put("posicion", pos).put("duracion", dur)
                    .put("arte", artArchivo).put("cuando", System.currentTimeMillis())
                val sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Missing or unparsable stored JSON starts over from an empty list.
                val viejo = try { JSONArray(sp.getString("lista", "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
                // The fresh item goes first, so the array stays ordered newest first.
                val nuevo = JSONArray().put(item)
                for (i in 0 until viejo.length()) {
                    val o = viejo.optJSONObject(i) ?: continue
                    // Drops the older copy of the same id, so an entry never appears twice.
                    if (o.optString("id") == id) continue
                    if (nuevo.length() < MAX) nuevo.put(o) // poda el final (más viejo)
                }
                // apply writes asynchronously; a leer right after still sees the new value from
                // memory.
                sp.edit().putString("lista", nuevo.toString()).apply()
                // Borra las carátulas que ya no usa ninguna entrada.
                val vivas = (0 until nuevo.length()).map { nuevo.getJSONObject(it).optString("arte") }.toSet()
                carpeta(c).listFiles()?.forEach { if (it.name !in vivas) it.delete() }
            } catch (_: Exception) { /* un fallo al grabar nunca tumba el listener */ }
        }

        /**
         * Returns the stored list as a JSON string without entries past 95 percent, and leaves the
         * stored data unchanged.
         */
        fun leer(c: Context): String {
            val sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val lista = try { JSONArray(sp.getString("lista", "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
            // Filtra en vivo las ya casi terminadas (>95%) sin esperar al próximo evento.
            val out = JSONArray()
            for (i in 0 until lista.length()) {
                val o = lista.optJSONObject(i) ?: continue
                val dur = o.optLong("duracion"); val pos = o.optLong("posicion")
                // Example: duration 3600000 and position 3500000 exceeds 3420000, so the entry is
                // hidden.
                if (dur > 0 && pos > dur * 0.95) continue
                out.put(o)
            }
            return out.toString()
        }

        fun archivo(c: Context, nombre: String): File? {
            // Only names shaped like hash output, 16 lowercase hex digits plus .jpg, are accepted,
            // so no path separators pass; a missing file yields null.
            if (!nombre.matches(Regex("^[0-9a-f]{16}\\.jpg$"))) return null
            return File(carpeta(c), nombre).takeIf { it.exists() }
        }

        /** Reanuda la SESIÓN ORIGINAL (sessionActivity) o abre la app en su leanback. */
        fun abrir(c: Context, id: String): Boolean {
            // The lookup goes through leer, so entries hidden past 95 percent cannot be opened,
            // and an unknown id returns false.
            val lista = JSONArray(leer(c))
            val item = (0 until lista.length()).map { lista.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
                ?: return false
            val pkg = item.optString("paquete")
            // 1) Sesión VIVA de esa app (requiere el listener concedido).
            if (activo(c)) {
                try {
                    val msm = c.getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager
                    // Takes the first live session of that package, without matching the title.
                    val sesion = msm.getActiveSessions(ComponentName(c, ContinuarViendo::class.java))
                        .firstOrNull { it.packageName == pkg }
                    val intent = sesion?.sessionActivity
                    if (intent != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            // On API 34 and later, the send passes options that allow the pending
                            // intent to start an activity from the background.
                            val opts = ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle()
                            intent.send(c, 0, null, null, null, null, opts)
                        } else intent.send()
                        // Any exception in step 1 falls through to launching the app.
                        return true
                    }
                } catch (_: Exception) {}
            }
            // 2) Sin sesión viva: abre la app.
            val pm = c.packageManager
            // The TV launcher intent is tried before the regular one; with neither, the call
            // returns false.
            val launch = pm.getLeanbackLaunchIntentForPackage(pkg) ?: pm.getLaunchIntentForPackage(pkg) ?: return false
            // NEW_TASK is needed because the context may not be an Activity.
            c.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        }

        private fun hash(s: String): String {
            val d = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            // Keeps the first 16 hex characters, that is 64 bits of the SHA-1 digest.
            return d.joinToString("") { "%02x".format(it) }.substring(0, 16)
        }
    }

    /**
     * Session-change and controller callbacks are delivered on the main looper through this
     * handler.
     */
    private val principal = Handler(Looper.getMainLooper())
    private var gestor: MediaSessionManager? = null
    /**
     * Keeps each callback so it can be unregistered from the controller it was registered on.
     */
    private val vigilados = HashMap<MediaController, MediaController.Callback>()

    /**
     * A null session list is treated as empty, which releases every watched session.
     */
    private val alCambiarSesiones = MediaSessionManager.OnActiveSessionsChangedListener { lista -> vigilar(lista ?: emptyList()) }

    override fun onListenerConnected() {
        super.onListenerConnected()
        try {
            val msm = getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager
            gestor = msm
            val yo = ComponentName(this, ContinuarViendo::class.java)
            msm.addOnActiveSessionsChangedListener(alCambiarSesiones, yo, principal)
            // The initial call catches sessions that already existed before the listener was
            // registered.
            vigilar(msm.getActiveSessions(yo))
        } catch (_: Exception) {}
    }

    /**
     * Takes final snapshots and unregisters callbacks before dropping the session-change listener.
     */
    override fun onListenerDisconnected() {
        soltarTodo()
        try { gestor?.removeOnActiveSessionsChangedListener(alCambiarSesiones) } catch (_: Exception) {}
        super.onListenerDisconnected()
    }

    /**
     * Calling soltarTodo again after a disconnect does nothing, because the map was already
     * cleared.
     */
    override fun onDestroy() { soltarTodo(); super.onDestroy() }

    private fun soltarTodo() {
        // Each controller is saved one last time before its callback is removed.
        for ((ctl, cb) in vigilados) try { guardar(this, ctl); ctl.unregisterCallback(cb) } catch (_: Exception) {}
        vigilados.clear()
    }

    private fun vigilar(lista: List<MediaController>) {
        // Matching uses session tokens, so the same session reached through a different controller
        // object counts as the same.
        val vivas = lista.map { it.sessionToken }.toSet()
        // Suelta las que ya no existen (guardando una última instantánea).
        val entradas = vigilados.entries.iterator()
        while (entradas.hasNext()) {
            val (ctl, cb) = entradas.next()
            // Removing through the iterator avoids changing the map while iterating over it.
            if (ctl.sessionToken !in vivas) { guardar(this, ctl); try { ctl.unregisterCallback(cb) } catch (_: Exception) {}; entradas.remove() }
        }
        // Engancha las nuevas (excepto la propia app).
        for (ctl in lista) {
            if (ctl.packageName == packageName) continue
            // Skips sessions already watched, so a session never gets two callbacks.
            if (vigilados.keys.any { it.sessionToken == ctl.sessionToken }) continue
            val cb = object : MediaController.Callback() {
                override fun onMetadataChanged(md: MediaMetadata?) { guardar(this@ContinuarViendo, ctl) }
                override fun onPlaybackStateChanged(state: PlaybackState?) {
                    // Guarda cuando no está reproduciendo ni cargando.
                    if (state != null && state.state != PlaybackState.STATE_PLAYING && state.state != PlaybackState.STATE_BUFFERING) {
                        guardar(this@ContinuarViendo, ctl)
                    }
                }
                override fun onSessionDestroyed() { guardar(this@ContinuarViendo, ctl) }
            }
            try {
                // The entry is added only after registration succeeds, so a failure leaves nothing
                // in the map to unregister.
                ctl.registerCallback(cb, principal)
                vigilados[ctl] = cb
                guardar(this, ctl) // instantánea inmediata al enganchar
            } catch (_: Exception) {}
        }
    }
}
