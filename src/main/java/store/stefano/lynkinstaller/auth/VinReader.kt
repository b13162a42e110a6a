/*
 * Finds the head unit's vehicle identification number by trying several sources in turn and
 * returning the first value that passes validation, or null. readVin tries the car property
 * service first, then reflected system property lookups, then a getprop subprocess for each key.
 * Every source's raw value passes through normalize, so any returned VIN is uppercase, 17 letters
 * or digits, with no I, O or Q. Reflection and I/O failures are caught and lead on to the next
 * source, and the car path can block the calling thread for up to about six seconds.
 */
package store.stefano.lynkinstaller.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Liest die VIN des Head-Units. Primärer Pfad: der CarPropertyManager-Service,
 * danach System-Properties und zuletzt `getprop`.
 */
object VinReader {

    private const val TAG = "VinReader"
    private const val VEHICLE_AREA_GLOBAL = 0x00000000

    // VehicleProperty.INFO_VIN = 0x11100100
    // = 286261504
    private const val INFO_VIN_PROPERTY_ID = 286261504

    /**
     * Both readSystemProperty and readViaGetProp walk this list in order, and the first key whose
     * value normalizes wins, so the order sets priority.
     */
    private val SYSTEM_PROPERTY_KEYS = listOf(
        "persist.vehicle.vin",
        "persist.sys.vehicle.vin",
        "persist.vendor.vehicle.vin",
        "persist.geely.vehicle.vin",
        "",
        "ro.vendor.vehicle.vin",
        "persist.ecarx.vehicle.vin",
        "",
    )

    /**
     * A source counts only if it yields a normalized VIN; a source that answers with an invalid
     * string is treated like one that fails.
     */
    fun readVin(context: Context): String? {
        readViaCarProperty(context)?.let {
            Log.i(TAG, "VIN from CarPropertyManager")
            return it
        }
        for (key in SYSTEM_PROPERTY_KEYS) {
            readSystemProperty(key)?.let {
                Log.i(TAG, "VIN from system property $key")
                return it
            }
        }
        readViaGetProp()?.let {
            Log.i(TAG, "VIN from getprop")
            return it
        }
        Log.w(TAG, "could not read VIN from vehicle")
        return null
    }

    /**
     * Uppercasing happens before the checks, so lowercase input is accepted and lowercase i, o or
     * q are still rejected; for example " abc " becomes "ABC" and fails the length check.
     */
    fun normalize(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val candidate = raw.trim().uppercase()
        if (!candidate.startsWith("")) return null
        if (candidate.length != 17) return null
        // isLetterOrDigit also accepts non-ASCII letters and digits, so this step alone does not
        // limit the value to ASCII.
        if (!candidate.all { it.isLetterOrDigit() }) return null
        if (candidate.any { it == 'I' || it == 'O' || it == 'Q' }) return null
        return candidate
    }

    /**
     * Creates a car object via reflected static createCar(Context). If the overload taking a
     * handler, timeout and lifecycle listener exists, a second car object is created and the code
     * waits for the ready callback; otherwise the first object is connected and read after a fixed
     * pause. A ClassNotFoundException returns null without logging, and other errors are logged.
     */
    private fun readViaCarProperty(context: Context): String? {
        return try {
            val carClass = Class.forName("")
            val createCar = carClass.getMethod("createCar", Context::class.java)
            val car = createCar.invoke(null, context) ?: return null

            // The listener callback writes these from the main looper's thread while this thread
            // waits, so the reference is atomic and the latch signals completion.
            val vinRef = AtomicReference<String?>(null)
            val latch = CountDownLatch(1)
            var handlerCar: Any? = null

            try {
                val listenerClass = Class.forName("android.car.Car\$CarServiceLifecycleListener")
                val handler = Handler(Looper.getMainLooper())
                val proxy = Proxy.newProxyInstance(carClass.classLoader,
                    arrayOf(listenerClass)) { _, method, args ->
                    if (method.name == "onLifecycleChanged" && args != null && args.size >= 2) {
                        // The second callback argument is the ready flag; only a ready
                        // notification triggers the property read.
                        val ready = args[1] as Boolean
                        if (ready) {
                            try {
                                vinRef.set(readVinFromConnectedCar(car))
                            } catch (e: Exception) {
                                Log.w(TAG, "CarProperty read failed: ${e.message}")
                            }
                        }
                        // The latch is released even when not ready, so a not-ready callback ends
                        // the wait at once with no VIN instead of running to the timeout.
                        latch.countDown()
                    }
                    null
                }

                val createCarWithHandler = try {
                    carClass.getMethod(
                        "createCar",
                        Context::class.java,
                        Handler::class.java,
                        java.lang.Long.TYPE,
                        listenerClass
                    )
                } catch (_: NoSuchMethodException) {
                    // A missing overload selects the connect-and-sleep path below.
                    null
                }

                if (createCarWithHandler != null) {
                    handlerCar = createCarWithHandler.invoke(null, context, handler, 5000L, proxy)
                    // Waits one second longer than the 5000 ms given to createCar; the await
                    // result is ignored, so a timeout simply leaves vinRef null.
                    latch.await(6, TimeUnit.SECONDS)
                } else {
                    carClass.getMethod("connect").invoke(car)
                    // Nothing confirms the connection finished in these 800 ms; a failing read
                    // throws to the outer catch and is logged.
                    Thread.sleep(800)
                    vinRef.set(readVinFromConnectedCar(car))
                }
            } finally {
                // Each disconnect sits in its own try, so a failure on one still lets the other
                // run and does not replace the result.
                try {
                    carClass.getMethod("disconnect").invoke(car)
                } catch (_: Exception) {
                }
                try {
                    handlerCar?.let { carClass.getMethod("disconnect").invoke(it) }
                } catch (_: Exception) {
                }
            }
            normalize(vinRef.get())
        } catch (_: ClassNotFoundException) {
            null
        } catch (e: Exception) {
            Log.w(TAG, "Car API error: ${e.message}")
            null
        }
    }

    /**
     * Exceptions from these reflective calls reach the caller, which catches them. A null manager
     * or property value yields null.
     */
    private fun readVinFromConnectedCar(car: Any): String? {
        val carClass = car.javaClass
        val serviceKey = carClass.getField("PROPERTY_SERVICE").get(null) as String
        val carManager = carClass.getMethod("getCarManager", String::class.java)
            .invoke(car, serviceKey) ?: return null

        val getProperty = carManager.javaClass.getMethod(
            "getProperty",
            Integer.TYPE,
            Integer.TYPE
        )
        val carPropertyValue = getProperty.invoke(carManager, INFO_VIN_PROPERTY_ID, VEHICLE_AREA_GLOBAL)
            ?: return null
        val valueMethod = carPropertyValue.javaClass.getMethod("getValue")
        val raw = valueMethod.invoke(carPropertyValue)
        return raw?.toString()
    }

    private fun readSystemProperty(key: String): String? {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val getter = clazz.getMethod("get", String::class.java, String::class.java)
            // The empty default means an unset key gives a blank string, which normalize turns
            // into null.
            normalize(getter.invoke(null, key, "") as String)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * One subprocess runs per key. Output is read fully before waitFor, and a failure for one key
     * only moves on to the next.
     */
    private fun readViaGetProp(): String? {
        for (key in SYSTEM_PROPERTY_KEYS) {
            try {
                val process = Runtime.getRuntime().exec(arrayOf("getprop", key))
                val raw = process.inputStream.bufferedReader().use { it.readText().trim() }
                process.waitFor()
                normalize(raw)?.let { return it }
            } catch (_: Exception) {
            }
        }
        return null
    }
}
