package com.belritec.os

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.view.Display
import java.io.File
import java.net.Inet4Address
import org.json.JSONObject

/**
 * Device inspection: reads the hardware the app runs on and reports it as JSON.
 *
 *   STREAMING ("streaming" block): the device running Android — Amazon Fire TV
 *     (cube, stick), Google Chromecast, HDMI sticks and generic Android TV boxes,
 *     or the television itself when Android runs inside it.
 *
 *   TELEVISION ("televisor" block): the television. When Android runs inside it,
 *     its brand and model come from Build; otherwise from the HDMI EDID when it
 *     can be read, and if not, they are reported as unknown.
 *
 * The distinction is made by the platform, not by the output connector (HDMI):
 * a box connected to a television is still a box.
 */
class MiTv(private val act: Activity) {

  private val pm: PackageManager = act.packageManager

  private val esFire: Boolean
    get() = pm.hasSystemFeature("amazon.hardware.fire_tv") || Build.MANUFACTURER.equals("Amazon", true)

  /* Physical form of the device: "cubo", "stick", "disco" (Chromecast),
     "tele" (Android inside the television) or "caja" (TV box). */
  val forma: String by lazy {
    val m = (Build.MODEL ?: "").lowercase()
    val muestra = "${Build.MANUFACTURER} ${Build.BRAND} ${Build.MODEL} ${Build.DEVICE} ${Build.PRODUCT}".lowercase()
    when {
      // Fire TV families by model code.
      esFire && (m.startsWith("aftr") || m.startsWith("aftgazl")) -> "cubo"
      // Model codes starting with aftr or aftgazl are already taken as "cubo" before this. FIRE is
      // matched against the unlowered Build.MODEL, so the case must match exactly.
      esFire && FIRE.containsKey(Build.MODEL) -> "stick"
      // The "tele" checks must stay before the generic stick rule, or a Fire TV inside a
      // television would be reported as a stick.
      esFire && esTelevisorIntegrado() -> "tele"
      !esFire && m.contains("chromecast") -> "disco"
      !esFire && esTelevisorIntegrado() -> "tele"
      // Any other Fire TV is a stick; other devices are sticks only by name.
      esFire || STICK.containsMatchIn(muestra) -> "stick"
      else -> "caja"
    }
  }

  /**
   * Each call re-reads everything except forma and the television check, which are cached. "leido"
   * is the read time in epoch milliseconds.
   */
  fun leer(): String {
    return JSONObject()
      .put("streaming", streaming())
      .put("televisor", televisor())
      .put("pantalla", pantalla())
      .put("red", red())
      .put("sistema", sistema())
      .put("leido", System.currentTimeMillis())
      .toString()
  }

  // ---- STREAMING: the device running Android -------------------------------

  private fun streaming(): JSONObject = JSONObject()
    .put("fabricante", if (esTelevisorIntegrado()) marcaDelTelevisor() else marca(Build.MANUFACTURER))
    .put("modelo", Build.MODEL ?: "")
    .put("nombreComercial", nombreComercial(Build.MODEL ?: ""))
    .put("nombre", nombreDelEquipo())
    .put("tipo", tipo(Build.MODEL ?: ""))
    .put("integrado", esTelevisorIntegrado())
    .put("forma", forma)
    .put("sistema", sistemaOperativo())
    .put("version", versionSistema())
    .put("android", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")

  /* Commercial name: for Fire TV it is looked up by the model code (AFTKM...);
     a Google Chromecast model already carries it. null otherwise. */
  private fun nombreComercial(modelo: String): String? {
    // On Fire TV, a model not listed in FIRE gives null. Cube models are not listed, so they also
    // give null.
    if (esFire) return FIRE[modelo]
    return if (Build.MANUFACTURER.equals("Google", true) && modelo.contains("Chromecast", true))
      modelo else null
  }

  /* User-given device name (Settings.Global "device_name"); null if blank
     or unreadable. */
  private fun nombreDelEquipo(): String? = try {
    Settings.Global.getString(act.contentResolver, "device_name")?.takeIf { it.isNotBlank() }
  } catch (e: Exception) { null }

  /* Readable device type, from its form. */
  private fun tipo(modelo: String): String = when (forma) {
    "cubo" -> "Dispositivo de streaming (Fire TV Cube)"
    "stick" -> "Dispositivo de streaming (stick HDMI)"
    "disco" -> "Dispositivo de streaming (Chromecast)"
    "tele" -> if (esFire) "Televisor con Fire TV integrado" else "Televisor con sistema integrado"
    else -> "Dispositivo de streaming (TV Box)"
  }

  /* Smart television: Android runs inside a device with its own screen.
     Detected by the platform signal (physical TV inputs), and off Fire TV
     also by a television brand in the build strings. */
  private val integradoCache: Boolean by lazy {
    // Primary signal: real physical input (tuner/HDMI/composite).
    val senal = try {
      val tvi = act.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager
      tvi?.tvInputList?.any {
        it.type == TvInputInfo.TYPE_TUNER ||
          it.type == TvInputInfo.TYPE_HDMI ||
          it.type == TvInputInfo.TYPE_COMPOSITE
      }
    } catch (e: Exception) { null }
    // A missing TV input service or an exception gives null. That counts as "no physical input"
    // and never as a television.
    if (senal == true) return@lazy true
    // On Fire TV only the input signal counts.
    if (esFire) return@lazy false
    val muestra = "${Build.MANUFACTURER} ${Build.BRAND} ${Build.MODEL} ${Build.DEVICE} ${Build.PRODUCT}"
      .lowercase()
    // A name marking a TV box rules out the television.
    val enCajaDeStreaming = CAJA.containsMatchIn(muestra)
    // If it is neither a box nor a stick, it is a television if a television brand appears.
    if (!enCajaDeStreaming &&
      MARCAS_TV.any { muestra.contains(it) } &&
      !STICK.containsMatchIn(muestra)) return@lazy true
    false
  }
  /**
   * Computed once per MiTv instance. esFire, by contrast, is re-evaluated on every access.
   */
  private fun esTelevisorIntegrado(): Boolean = integradoCache

  /** Television brand found in the model, brand or manufacturer strings. */
  private fun marcaDelTelevisor(): String {
    val marcaRaw = "${Build.MODEL} ${Build.BRAND} ${Build.MANUFACTURER}".lowercase()
    val hit = MARCAS_TV.firstOrNull { marcaRaw.contains(it) }
      ?: return marca(Build.MANUFACTURER)
    // If no brand appears, the result falls back to the manufacturer. A brand without a display
    // name is capitalized: "vizio" -> "Vizio".
    return MARCAS_BONITAS[hit] ?: hit.replaceFirstChar { it.uppercase() }
  }

  private fun sistemaOperativo(): String = when {
    // Order matters: Fire OS wins over everything. Google TV is detected by its launcher package
    // or by the model name, before the generic leanback feature.
    esFire -> "Fire OS"
    instalado("com.google.android.apps.tv.launcherx") ||
      Build.MODEL.orEmpty().contains("Google TV", true) -> "Google TV"
    pm.hasSystemFeature("android.software.leanback") -> "Android TV"
    else -> "Android"
  }

  private fun versionSistema(): String = if (esFire) {
    // Only the part before " (" is kept. Without the property, the version is estimated from the
    // API level.
    prop("ro.build.version.name")?.takeIf { it.contains("Fire OS", true) }
      ?.substringBefore(" (")?.trim()
      ?: when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> "Fire OS 8"
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> "Fire OS 7"
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 -> "Fire OS 6"
        else -> "Fire OS 5"
      }
  } else {
    "Android ${Build.VERSION.RELEASE}"
  }

  // ---- TELEVISION: the TV that is displaying -------------------------------

  private fun televisor(): JSONObject {
    // A built-in television is described from Build, and the EDID is not read.
    if (esTelevisorIntegrado()) {
      /* Android IS the television: Build describes it. */
      return JSONObject()
        .put("marca", marcaDelTelevisor())
        .put("modelo", Build.MODEL)
        .put("fuente", "Android corre dentro del televisor")
    }
    val datos = leerEdid()
    if (datos != null) {
      val marcaCodigo = datos.first
      // JSONObject.put with a null value removes the key. So "modelo" is absent, not null, when
      // the EDID has no name descriptor. The same holds for the null values of nombreComercial and
      // nombre.
      val modelo = datos.second
      // Codes missing from PNP are reported as the raw three letters.
      val marcaBonita = PNP[marcaCodigo] ?: marcaCodigo
      return JSONObject()
        .put("marca", marcaBonita)
        .put("modelo", modelo)
        .put("fuente", "Datos EDID del HDMI")
    }
    /* Neither brand nor model is known: we do NOT invent them; we tell that
       they cannot be known from this device. */
    return JSONObject()
      .put("marca", JSONObject.NULL)
      .put("modelo", JSONObject.NULL)
      .put("fuente", when {
        esFire -> "Fire OS no comparte la marca del televisor"
        else -> "El sistema no comparte la marca del televisor"
      })
  }

  /** Reads the EDID from the HDMI output: gives the brand of the
   *  television and its model name. */
  private fun leerEdid(): Pair<String, String?>? {
    for (ruta in listOf(
      "/sys/class/drm/card0-HDMI-A-1/edid",
      "/sys/class/drm/card1-HDMI-A-1/edid",
      "/sys/class/amhdmitx/amhdmitx0/rawedid",
      "/sys/devices/virtual/amhdmitx/amhdmitx0/rawedid"
    )) {
      try {
        val archivo = File(ruta)
        // Unreadable paths are skipped without opening them.
        if (!archivo.canRead()) continue
        val crudo = archivo.readBytes()
        /* Some drivers export the EDID as TEXT of hex digits
           ("00FFFFFFFFFFFF00...") instead of raw bytes.
           Detect it and convert it; if it already comes as bytes, it does not touch it. */
        val esTexto = crudo.isNotEmpty() && crudo[0].toInt() != 0
        val edid = if (esTexto) {
          val hex = crudo.toString(Charsets.UTF_8).filter { it.isLetterOrDigit() }
          // 256 hex digits are 128 bytes. The filter drops spaces and line breaks. A letter that
          // is not hex makes toInt(16) throw, so this route is skipped. With an odd number of
          // digits, the last one is ignored.
          if (hex.length < 256) continue  // too short to be EDID
          ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        } else {
          crudo
        }
        // The first route that yields a valid EDID wins. Routes that are unreadable, malformed or
        // unsigned fall through to the next.
        analizarEdid(edid)?.let { return it }
      } catch (e: Exception) {
        // This route cannot be read on this device: we try the next one
        // and end up returning null.
      }
    }
    return null
  }

  /** Extracts the manufacturer code and the name from an EDID binary. */
  private fun analizarEdid(edid: ByteArray): Pair<String, String?>? {
    if (edid.size < 128) return null
    // EDID header 00 FF FF FF FF FF FF 00; as signed bytes, 0xFF is -1.
    val firma = byteArrayOf(0, -1, -1, -1, -1, -1, -1, 0)
    if (!edid.copyOfRange(0, 8).contentEquals(firma)) return null
    // Manufacturer: 3 letters packed into 2 bytes at offset 8.
    val w = ((edid[8].toInt() and 0xFF) shl 8) or (edid[9].toInt() and 0xFF)
    val codigo = charArrayOf(
      ((w shr 10 and 0x1F) + 64).toChar(),
      ((w shr 5 and 0x1F) + 64).toChar(),
      ((w and 0x1F) + 64).toChar()
    ).concatToString()
    // Descriptors of 18 bytes from offset 54; tag 0xFC = monitor name.
    var nombre: String? = null
    // Four 18-byte descriptors start at 54, 72, 90 and 108. A display descriptor begins with two
    // zero bytes and has its tag at off+3. The name is the 13 bytes from off+5, cut at the first
    // newline. The furthest byte read is 108+5+13 = 126, which the 128-byte check covers. If
    // several name descriptors exist, the last one wins.
    for (off in intArrayOf(54, 72, 90, 108)) {
      if (edid[off] == 0.toByte() && edid[off + 1] == 0.toByte() &&
        (edid[off + 3].toInt() and 0xFF) == 0xFC
      ) {
        nombre = String(edid, off + 5, 13, Charsets.US_ASCII)
          .substringBefore('\n').trim().ifEmpty { null }
      }
    }
    return codigo to nombre
  }

  // ---- PANTALLA ------------------------------------------------------------

  private fun pantalla(): JSONObject {
    val p = JSONObject()
    val d = act.windowManager.defaultDisplay
    @Suppress("DEPRECATION")
    if (SDK_INT >= Build.VERSION_CODES.M) {
      val modo = d.mode
      p.put("resolucion", "${modo.physicalWidth} × ${modo.physicalHeight}")
        .put("nombreResolucion", nombreResolucion(modo.physicalWidth, modo.physicalHeight))
        .put("hz", Math.round(modo.refreshRate))
      // Maximum supported: the mode with the most pixels (then the highest Hz),
      // and the highest refresh rate among all supported modes.
      d.supportedModes.maxWithOrNull(
        compareBy<Display.Mode>({ it.physicalWidth.toLong() * it.physicalHeight }, { it.refreshRate })
      )?.let { mx ->
        p.put("maxima", "${mx.physicalWidth} × ${mx.physicalHeight}")
          .put("nombreMaxima", nombreResolucion(mx.physicalWidth, mx.physicalHeight))
        // This is taken over all modes, so it can differ from the rate of the largest mode. For
        // example, 3840×2160@30 plus 1920×1080@60 gives maxima 3840×2160 and hzMax 60.
        val hzMax = d.supportedModes
          .maxOf { it.refreshRate }
        p.put("hzMax", Math.round(hzMax))
      }
    } else {
      val real = Point()
      d.getRealSize(real)
      p.put("resolucion", "${real.x} × ${real.y}")
        .put("nombreResolucion", nombreResolucion(real.x, real.y))
        .put("hz", Math.round(d.refreshRate))
    }
    // HDR is only queried on Android 7.0 and later (HdrCapabilities appeared then).
    if (SDK_INT >= Build.VERSION_CODES.N) {
      // 1=Dolby Vision, 2=HDR10, 3=HLG, 4=HDR10+
      val tipos = d.hdrCapabilities?.supportedHdrTypes ?: IntArray(0)
      // Unknown HDR type codes are dropped and duplicates removed. An empty list is reported as
      // "No compatible".
      val nombres = tipos.toList().mapNotNull { HDR[it] }.distinct()
      p.put("hdr", if (nombres.isEmpty()) "No compatible" else nombres.joinToString(" · "))
    }
    return p.put("salida", d.name)
  }

  /* Friendly resolution name: only the shorter side matters (1080 p = Full HD
     whether it is 1920×1080 or 1920×1200). */
  private fun nombreResolucion(w: Int, h: Int): String {
    // Example: 3840×2160 and 2160×3840 both give "4K Ultra HD".
    val y = minOf(w, h)
    return when {
      y >= 4320 -> "8K"
      y >= 2160 -> "4K Ultra HD"
      y >= 1440 -> "QHD"
      y >= 1080 -> "Full HD"
      y >= 720 -> "HD"
      else -> "SD"
    }
  }

  // ---- RED -----------------------------------------------------------------

  @Suppress("DEPRECATION", "MissingPermission")
  private fun red(): JSONObject {
    val r = JSONObject()
    val cm = act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var net: Network? = null
    var caps: NetworkCapabilities? = null
    var tipo = "ninguna"
    var ip: String? = null
    var internet = true
    if (SDK_INT >= Build.VERSION_CODES.M) {
      // Only the network that is ACTIVE right now. Ethernet is checked before Wi-Fi.
      net = cm.activeNetwork
      caps = net?.let { cm.getNetworkCapabilities(it) }
      tipo = when {
        // Internet counts only when the network is VALIDATED (for instance,
        // not while a captive portal holds it).
        caps == null -> "ninguna".also { internet = false }
        // When neither Ethernet nor Wi-Fi is present, the type is "otra". A network with both is
        // reported as "ethernet".
        !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) &&
          !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "otra".also {
          internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet".also {
          internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi".also {
          internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        else -> "otra".also { internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
      }
      // First IPv4 address of the active network's link. If there is no network, there is no IP.
      ip = net?.let { cm.getLinkProperties(it) }?.linkAddresses
        ?.map { it.address }
        ?.filterIsInstance<Inet4Address>()
        ?.firstOrNull()
        ?.hostAddress
    } else {
      @Suppress("DEPRECATION")
      val ni = cm.activeNetworkInfo
      // Before Android 6.0, "internet" only means connected, without validation. No IP is read,
      // and any connected non-Ethernet network is reported as "wifi".
      internet = ni != null && ni.isConnected
      tipo = when {
        ni == null || !ni.isConnected -> "ninguna"
        ni.type == ConnectivityManager.TYPE_ETHERNET -> "ethernet"
        else -> "wifi"
      }
    }
    // A missing IP is written as an explicit JSON null, so the key is always present.
    r.put("tipo", tipo).put("internet", internet).put("ip", ip ?: JSONObject.NULL)
    // Signal, link speed and band from WifiInfo; an RSSI of -127 means
    // there is no valid reading.
    if (tipo == "wifi") {
      try {
        @Suppress("DEPRECATION")
        val wm = act.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wm.connectionInfo
        // calculateSignalLevel with 5 levels gives 0 to 4.
        if (info != null && info.rssi > -127) {
          r.put("senal", WifiManager.calculateSignalLevel(info.rssi, 5))
          if (info.linkSpeed > 0) r.put("velocidad", "${info.linkSpeed} Mbps")
          // Example: 5180 MHz -> "5 GHz", 2437 MHz -> "2.4 GHz", 5955 MHz -> "6 GHz".
          if (info.frequency > 0) r.put("banda", when {
            info.frequency >= 5900 -> "6 GHz"
            info.frequency >= 4900 -> "5 GHz"
            else -> "2.4 GHz"
          })
          if (SDK_INT >= Build.VERSION_CODES.R) {
            // Standards that are not in WIFI leave "estandar" out.
            WIFI[info.wifiStandard]?.let { r.put("estandar", it) }
          }
        }
      } catch (e: Exception) {
        // Wi-Fi details are optional: without them we simply do not show
        // signal or speed.
      }
    }
    return r
  }

  // ---- SISTEMA -------------------------------------------------------------

  private fun sistema(): JSONObject {
    val s = JSONObject()
    val am = act.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi = ActivityManager.MemoryInfo()
    am.getMemoryInfo(mi)
    // Memory and storage values are in bytes.
    s.put("ramTotal", mi.totalMem).put("ramLibre", mi.availMem)
    try {
      val st = StatFs(Environment.getDataDirectory().path)
      s.put("discoTotal", st.totalBytes).put("discoLibre", st.availableBytes)
    } catch (e: Exception) {
      // Storage figures are left out if they cannot be read.
    }
    s.put("nucleos", Runtime.getRuntime().availableProcessors())
    // The real chipset: Build.SOC_* on Android 12+, otherwise Build.HARDWARE.
    val socDato = if (SDK_INT >= Build.VERSION_CODES.S) {
      // If both SoC values are "unknown", the result is empty, and Build.HARDWARE is used instead.
      listOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL)
        .filter { it != "unknown" }.joinToString(" ")
    } else null
    s.put("procesador", if (socDato.isNullOrBlank()) Build.HARDWARE else socDato)
    val pInfo = try { pm.getPackageInfo(act.packageName, 0) } catch (e: Exception) {
      // The version is then shown as unavailable.
      null
    }
    s.put("belritec", pInfo?.versionName ?: JSONObject.NULL)
    return s
  }

  // ---- utilities -----------------------------------------------------------

  private fun instalado(paquete: String): Boolean = try {
    // True only if the lookup does not throw.
    pm.getApplicationInfo(paquete, 0); true
  } catch (e: Exception) {
    // Not installed or not visible to this app.
    false
  }

  /* Reads a system property through the hidden android.os.SystemProperties
     by reflection; null if blank or unreadable. */
  @SuppressLint("PrivateApi")
  private fun prop(nombre: String): String? = try {
    val sp = Class.forName("android.os.SystemProperties")
    (sp.getMethod("get", String::class.java)
      .invoke(null, nombre) as String).ifBlank { null }
  } catch (e: Exception) { null }

  /* Friendly brand: known manufacturers by their usual name ("LGE" -> "LG");
     otherwise the first letter capitalized. */
  private fun marca(fabricante: String?): String {
    if (fabricante.isNullOrBlank()) return "No disponible"
    // The lookup is case-insensitive: "LGE" -> "LG". A blank or null manufacturer gives "No
    // disponible".
    return MARCAS_BONITAS[fabricante.lowercase()]
      ?: fabricante.replaceFirstChar { it.uppercase() }
  }

  companion object {
    /* HDR type names by Display.HdrCapabilities constant. */
    val HDR = mapOf(
      Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION to "Dolby Vision",
      Display.HdrCapabilities.HDR_TYPE_HDR10 to "HDR10",
      Display.HdrCapabilities.HDR_TYPE_HLG to "HLG",
      Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS to "HDR10+"
    )

    /* Wi-Fi generation names by WifiInfo.getWifiStandard() value. */
    val WIFI = mapOf(
      ScanResult.WIFI_STANDARD_11N to "Wi-Fi 4",
      ScanResult.WIFI_STANDARD_11AC to "Wi-Fi 5",
      ScanResult.WIFI_STANDARD_11AX to "Wi-Fi 6",
      ScanResult.WIFI_STANDARD_11BE to "Wi-Fi 7"
    )

    // Commercial names of Fire TV sticks by model code (Build.MODEL).
    val FIRE = mapOf(
      "AFTM" to "Fire TV Stick (1.ª generación)",
      "AFTT" to "Fire TV Stick (2.ª generación)",
      "AFTSSS" to "Fire TV Stick (3.ª generación)",
      "AFTSS" to "Fire TV Stick Lite",
      "AFTMM" to "Fire TV Stick 4K (1.ª generación)",
      "AFTKA" to "Fire TV Stick 4K Max (1.ª generación)",
      "AFTKRT" to "Fire TV Stick 4K Max (2.ª generación)",
      "AFTKM" to "Fire TV Stick 4K (2.ª generación)"
    )

    // Brands that make televisions, as they appear in the lowercased build strings.
    val MARCAS_TV = listOf(
      "motorola","sony","tcl","hisense","philips","tpv","sharp","toshiba",
    "skyworth","panasonic","vizio","rca","jvc","hitachi","sansui","westinghouse","element",
      "polaroid","haier","kalley","xiaomi","samsung","lg ","lge","ktc","konka","changhong")
    // Display names for brands.
    val MARCAS_BONITAS = mapOf(
      "amazon" to "Amazon", "google" to "Google",
      "sony" to "Sony", "tcl" to "TCL", "hisense" to "Hisense", "philips" to "Philips",
      "tpvision" to "Philips", "xiaomi" to "Xiaomi", "lge" to "LG", "lg" to "LG",
      "lg " to "LG", "samsung" to "Samsung", "motorola" to "Motorola", "rca" to "RCA",
      "jvc" to "JVC", "hitachi" to "Hitachi", "sansui" to "Sansui", "ktc" to "KTC",
      "haier" to "Haier", "sharp" to "Sharp", "toshiba" to "Toshiba",
    "panasonic" to "Panasonic")

    /* PNP codes: 3 letters that identify the manufacturer in the EDID. */
    val PNP = mapOf(
      "SAM" to "Samsung", "SEC" to "Samsung", "GSM" to "LG", "SNY" to "Sony",
      "HEC" to "Hisense", "HSN" to "Hisense", "TCL" to "TCL", "PHL" to "Philips",
      "VIZ" to "Vizio", "SHP" to "Sharp", "TSB" to "Toshiba", "MEI" to "Panasonic",
      "XMI" to "Xiaomi", "AMZ" to "Amazon"
    )

    /* Name markers of TV boxes and HDMI sticks, matched against the
       lowercased build strings. */
    val CAJA = Regex("\\bbox\\b|tvbox|mibox|mi box|streamer|shield|x96|h96|mxq|tx3|tx6|t95|a95x|hk1"
      + "|tv98|rk3|s905|s912|amlogic|allwinner|onn")
    val STICK = Regex("stick|dongle")
  }
}
