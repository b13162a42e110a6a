// Stand-in for the car's head unit (a device): an ADB device on loopback (127.0.0.1) speaking the ADB
// wire protocol as dadb expects it, with a small shell. Not an emulator. Properties, settings, users
// and packages come from a JSON state file; files the shell writes live under ROOT (the device's /).
package stubs.car

import java.io.*
import java.net.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.*
import kotlin.concurrent.thread
import org.json.JSONObject

class CarDevice(stateFile: File, val root: File, val port: Int = 5555) : Closeable {
    private val state = JSONObject(stateFile.readText())
    val props: MutableMap<String, String> = strings(state.optJSONObject("props"))
    val settings = listOf("global", "system", "secure").associateWith { strings(state.optJSONObject("settings")?.optJSONObject(it)) }
    val currentUser = state.optInt("currentUser", 0)
    val users = state.optJSONArray("users")?.let { a -> List(a.length()) { a.getInt(it) } } ?: listOf(0)
    private val pkgs = ConcurrentHashMap<Int, MutableSet<String>>()
    val grants = CopyOnWriteArrayList<String>() // "USER PKG PERMISSION"
    val appOps = CopyOnWriteArrayList<String>() // "USER PKG OP MODE"
    val started = CopyOnWriteArrayList<String>() // "USER PKG/.Activity"
    private val server = ServerSocket()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val threads = CopyOnWriteArrayList<Thread>()

    init {
        state.optJSONObject("packages")?.let { o ->
            o.keys().forEach { k -> val a = o.getJSONArray(k); packages(k.toInt()).addAll(List(a.length()) { a.getString(it) }) }
        }
    }

    fun packages(user: Int): MutableSet<String> = pkgs.getOrPut(user) { ConcurrentHashMap.newKeySet() }

    fun file(path: String) = File(root, path.removePrefix("/"))

    fun start(): CarDevice {
        root.mkdirs()
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        threads += thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                sockets += s
                threads += thread(isDaemon = true) { Conn(s).run() }
            }
        }
        return this
    }

    override fun close() {
        server.close()
        // Reset (linger 0) instead of FIN, so no FIN_WAIT socket keeps the port from the next car.
        sockets.forEach { runCatching { it.setSoLinger(true, 0); it.close() } }
        // A thread blocked in accept/read holds its socket until it returns: wait, so the port is free.
        threads.forEach { it.join(2000) }
    }

    private inner class Conn(val s: Socket) {
        val inp = DataInputStream(s.getInputStream().buffered())
        val out = s.getOutputStream().buffered()
        val streams = ConcurrentHashMap<Int, Str>()
        var maxData = MAX
        var nextId = 1

        fun send(cmd: Int, a0: Int, a1: Int, data: ByteArray = ByteArray(0)) = synchronized(out) {
            val h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            h.putInt(cmd).putInt(a0).putInt(a1).putInt(data.size).putInt(data.sumOf { it.toInt() and 255 }).putInt(cmd.inv())
            out.write(h.array()); out.write(data); out.flush()
        }

        fun run() {
            try {
                while (true) {
                    val h = ByteBuffer.wrap(ByteArray(24).also { inp.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
                    val cmd = h.int; val a0 = h.int; val a1 = h.int
                    val data = ByteArray(h.int).also { inp.readFully(it) }
                    when (cmd) {
                        CNXN -> {
                            maxData = minOf(a1, MAX)
                            val p = listOf("name", "model", "device").joinToString(";") { "ro.product.$it=${props["ro.product.$it"].orEmpty()}" }
                            send(CNXN, 0x01000000, MAX, "device::$p;features=shell_v2,cmd".toByteArray())
                        }
                        OPEN -> {
                            val dest = String(data).trimEnd('\u0000')
                            if (!dest.startsWith("shell") && !dest.startsWith("exec:")) { send(CLSE, 0, a0); continue }
                            val st = Str(nextId++, a0)
                            streams[st.id] = st
                            send(OKAY, st.id, a0)
                            thread(isDaemon = true) { st.serve(dest) }
                        }
                        OKAY -> streams[a1]?.okays?.release()
                        WRTE -> { send(OKAY, a1, a0); streams[a1]?.input?.put(data) }
                        CLSE -> streams.remove(a1)?.end()
                    }
                }
            } catch (_: IOException) {
            } finally {
                streams.values.forEach { it.end() }
                sockets -= s
                runCatching { s.close() }
            }
        }

        inner class Str(val id: Int, val remote: Int) {
            val input = LinkedBlockingQueue<ByteArray>()
            val okays = Semaphore(0)
            @Volatile var open = true

            fun end() { open = false; okays.release(1000); input.put(EOF) }

            // One WRTE at a time: the next goes only after the host's OKAY.
            fun write(b: ByteArray) {
                var i = 0
                while (i < b.size && open) {
                    val n = minOf(maxData, b.size - i)
                    send(WRTE, id, remote, b.copyOfRange(i, i + n))
                    okays.acquire()
                    i += n
                }
            }

            fun serve(dest: String) {
                try {
                    val v2 = dest.substringBefore(':').split(',').contains("v2")
                    val line = dest.substringAfter(':')
                    val stdin = ByteArrayOutputStream()
                    if (dest.startsWith("exec:")) { // `cmd package install -S SIZE` streams SIZE bytes of APK
                        val w = tokens(line).map { it.s }
                        val size = w.indexOf("-S").let { w.getOrNull(it + 1)?.toIntOrNull() } ?: 0
                        while (stdin.size() < size) input.take().let { if (it === EOF) return else stdin.write(it) }
                    }
                    val o = ByteArrayOutputStream()
                    val e = if (v2) ByteArrayOutputStream() else o
                    val code = synchronized(this@CarDevice) { sh(line, stdin.toByteArray(), o, e) }
                    if (!v2) return write(o.toByteArray())
                    val pk = ByteArrayOutputStream()
                    for ((t, b) in listOf(1 to o.toByteArray(), 2 to e.toByteArray(), 3 to byteArrayOf(code.toByte()))) {
                        if (b.isEmpty()) continue
                        pk.write(t); pk.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(b.size).array()); pk.write(b)
                    }
                    write(pk.toByteArray())
                } catch (_: IOException) {
                } finally {
                    if (streams.remove(id) != null) runCatching { send(CLSE, id, remote) }
                    open = false
                }
            }
        }
    }

    // Shell: ';' '&&' '||' lists of '|' pipelines; words with '...' and "..." quoting; > >> 2> 2>>.
    private class Tok(val op: Boolean, val s: String)

    private fun tokens(s: String): List<Tok> {
        val r = mutableListOf<Tok>(); val w = StringBuilder(); var word = false; var quoted = false; var i = 0
        fun end() { if (word) r += Tok(false, w.toString()); w.clear(); word = false; quoted = false }
        while (i < s.length) {
            val c = s[i]
            when {
                c == '\'' -> { val j = s.indexOf('\'', i + 1).let { if (it < 0) s.length else it }; w.append(s, i + 1, j); i = j; word = true; quoted = true }
                c == '"' -> {
                    i++
                    while (i < s.length && s[i] != '"') { if (s[i] == '\\' && i + 1 < s.length && s[i + 1] in "\"\\$`") i++; w.append(s[i++]) }
                    word = true; quoted = true
                }
                c == '\\' && i + 1 < s.length -> { w.append(s[++i]); word = true }
                c.isWhitespace() -> end()
                else -> {
                    val op = listOf("||", "&&", ">>", "|", ";", ">").firstOrNull { s.startsWith(it, i) }
                    if (op == null) { w.append(c); word = true } else {
                        val fd = if (op[0] == '>' && word && !quoted && w.toString() == "2") "2" else ""
                        if (fd.isNotEmpty()) { w.clear(); word = false }
                        end(); r += Tok(true, fd + op); i += op.length - 1
                    }
                }
            }
            i++
        }
        end()
        return r
    }

    private fun sh(script: String, stdin: ByteArray, out: OutputStream, err: OutputStream): Int {
        var status = 0; var conn = ";"; var cur = mutableListOf<Tok>()
        for (t in tokens(script) + Tok(true, ";")) {
            if (!t.op || t.s !in listOf("&&", "||", ";")) { cur += t; continue }
            if (cur.isNotEmpty() && (conn == ";" || (conn == "&&") == (status == 0))) status = pipeline(cur, stdin, out, err)
            conn = t.s; cur = mutableListOf()
        }
        return status
    }

    private fun pipeline(ts: List<Tok>, stdin: ByteArray, out: OutputStream, err: OutputStream): Int {
        val parts = mutableListOf(mutableListOf<Tok>())
        ts.forEach { if (it.op && it.s == "|") parts += mutableListOf<Tok>() else parts.last() += it }
        var input = stdin; var status = 0
        parts.forEachIndexed { i, part ->
            val o = if (i == parts.lastIndex) out else ByteArrayOutputStream()
            status = command(part, input, o, err)
            if (o is ByteArrayOutputStream && o !== out) input = o.toByteArray()
        }
        return status
    }

    private fun command(ts: List<Tok>, stdin: ByteArray, out: OutputStream, err: OutputStream): Int {
        val words = mutableListOf<String>(); var o = out; var e = err; var i = 0
        val opened = mutableListOf<OutputStream>()
        try {
            while (i < ts.size) {
                val t = ts[i++]
                if (!t.op) { words += t.s; continue }
                val target = ts.getOrNull(i++)?.takeIf { !it.op }?.s ?: return 2.also { err.write("sh: syntax error\n".toByteArray()) }
                val f = file(target)
                val stream = when {
                    target == "/dev/null" -> OutputStream.nullOutputStream()
                    f.parentFile.isDirectory && !f.isDirectory -> FileOutputStream(f, t.s.endsWith(">>")).also { opened += it }
                    else -> return 1.also { err.write("sh: can't create $target: No such file or directory\n".toByteArray()) }
                }
                if (t.s[0] == '2') e = stream else o = stream
            }
            if (words.isEmpty()) return 0
            val po = PrintStream(o, true, "UTF-8"); val pe = PrintStream(e, true, "UTF-8")
            return try { exec(words, stdin, po, pe) } catch (x: Exception) { pe.println("${words[0]}: ${x.message}"); 1 }
                .also { po.flush(); pe.flush() }
        } finally {
            opened.forEach { it.close() }
        }
    }

    private fun opts(a: List<String>): Pair<Map<String, String>, List<String>> {
        val o = HashMap<String, String>(); val p = ArrayList<String>(); var i = 0
        while (i < a.size) { val s = a[i++]; if (s.length > 1 && s[0] == '-') o[s] = if (s in VALUED) a.getOrElse(i++) { "" } else "" else p += s }
        return o to p
    }

    private fun exec(a: List<String>, stdin: ByteArray, out: PrintStream, err: PrintStream): Int {
        val (o, p) = opts(a.drop(1))
        val u = o["--user"]?.let { if (it == "current" || it == "cur") currentUser else it.toInt() }
        val fl = o.keys.joinToString("")
        fun fail(msg: String, code: Int = 1) = code.also { err.println(msg) }
        return when (a[0]) {
            "true" -> 0
            "sh" -> if (a.getOrNull(1) == "-c") sh(a.getOrElse(2) { "" }, stdin, out, err) else sh(String(stdin), ByteArray(0), out, err)
            "getprop" -> { if (p.isEmpty()) props.toSortedMap().forEach { (k, v) -> out.println("[$k]: [$v]") } else out.println(props[p[0]].orEmpty()); 0 }
            "settings" -> if (p.size == 3 && p[0] == "get") { out.println(settings[p[1]]?.get(p[2]) ?: "null"); 0 } else fail("settings: usage: settings get NAMESPACE KEY")
            "am" -> when (p.firstOrNull()) {
                "get-current-user" -> { out.println(currentUser); 0 }
                "start" -> {
                    val c = o["-n"].orEmpty(); val user = u ?: currentUser
                    out.println("Starting: Intent { cmp=$c }")
                    if (c.substringBefore('/') !in packages(user)) fail("Error type 3\nError: Activity class {$c} does not exist.")
                    else { started += "$user $c"; out.print("Status: ok\nLaunchState: COLD\nActivity: $c\nTotalTime: 412\nWaitTime: 415\nComplete\n"); 0 }
                }
                else -> fail("am: unknown command ${p.firstOrNull()}")
            }
            "pm" -> pm(p, u, stdin, out, err)
            "cmd" -> when (p.firstOrNull()) {
                "package" -> pm(p.drop(1), u, stdin, out, err)
                "appops" -> {
                    val user = u ?: 0
                    if (p.size == 5 && p[1] == "set" && p[2] in packages(user)) { appOps += "$user ${p[2]} ${p[3]} ${p[4]}"; 0 }
                    else fail("Error: Unknown package: ${p.getOrNull(2)}")
                }
                else -> fail("cmd: Can't find service: ${p.firstOrNull()}", 20)
            }
            "mkdir" -> p.fold(0) { c, d ->
                val f = file(d)
                if (if ("-p" in o) f.isDirectory || f.mkdirs() else f.mkdir()) c else fail("mkdir: '$d': cannot create directory")
            }
            "rm" -> p.fold(0) { c, x ->
                val f = file(x)
                when {
                    !f.exists() -> if ('f' in fl) c else fail("rm: $x: No such file or directory")
                    if ('r' in fl) f.deleteRecursively() else f.isFile && f.delete() -> c
                    else -> fail("rm: $x: cannot remove")
                }
            }
            "chmod" -> if (p.size > 1 && file(p[1]).exists()) 0 else fail("chmod: ${p.getOrNull(1)}: No such file or directory")
            "printf" -> { out.print(printf(a.getOrElse(1) { "" }, a.drop(2))); 0 }
            "base64" -> {
                val f = p.firstOrNull()?.let(::file)
                if (f != null && !f.isFile) fail("base64: ${p[0]}: No such file or directory")
                else {
                    val data = f?.readBytes() ?: stdin
                    if ("-d" in o || "--decode" in o) out.write(Base64.getMimeDecoder().decode(data)) else out.println(Base64.getEncoder().encodeToString(data))
                    0
                }
            }
            "grep" -> {
                val re = Regex(p.getOrElse(0) { "" }, if ('i' in fl) setOf(RegexOption.IGNORE_CASE) else emptySet())
                val text = p.getOrNull(1)?.let { file(it).readText() } ?: String(stdin)
                val hits = (if (text.isEmpty()) emptyList() else text.removeSuffix("\n").split('\n')).filter { re.containsMatchIn(it) != ('v' in fl) }
                hits.forEach(out::println)
                if (hits.isEmpty()) 1 else 0
            }
            else -> fail("sh: ${a[0]}: not found", 127)
        }
    }

    private fun pm(p: List<String>, u: Int?, stdin: ByteArray, out: PrintStream, err: PrintStream): Int {
        val pkg = p.getOrElse(1) { "" }
        return when (p.firstOrNull()) {
            "path" -> if (pkg in packages(u ?: 0)) { out.println("package:/data/app/$pkg-1/base.apk"); 0 } else 1
            "grant" -> if (p.size == 3 && pkg in packages(u ?: 0)) { grants += "${u ?: 0} $pkg ${p[2]}"; 0 }
                else { err.println("Exception occurred while executing 'grant':\njava.lang.IllegalArgumentException: Unknown package: $pkg"); 255 }
            "uninstall" -> if ((u?.let { listOf(it) } ?: users).count { packages(it).remove(pkg) } > 0) { out.println("Success"); 0 }
                else { out.println("Failure [not installed for ${u ?: 0}]"); 1 }
            "install" -> { // the APK arrives on stdin (exec:cmd package install -S SIZE ...)
                val user = u ?: currentUser
                val apk = File.createTempFile("car", ".apk").apply { writeBytes(stdin) }
                val badging = try {
                    ProcessBuilder("aapt", "dump", "badging", apk.path).redirectErrorStream(true).start()
                        .run { inputStream.bufferedReader().readText().also { waitFor() } }
                } finally { apk.delete() }
                val name = Regex("package: name='([^']+)'").find(badging)?.groupValues?.get(1)
                when {
                    user !in users -> { out.println("Failure [user $user does not exist]"); 1 }
                    name == null -> { out.println("Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse APK]"); 1 }
                    else -> { packages(user) += name; out.println("Success"); 0 }
                }
            }
            else -> { err.println("pm: unknown command ${p.firstOrNull()}"); 1 }
        }
    }

    // %s, %d, %% and \n \t \\; the format is reused while arguments remain, as POSIX printf does.
    private fun printf(fmt: String, args: List<String>): String {
        val sb = StringBuilder(); var k = 0
        do {
            var i = 0
            while (i < fmt.length) {
                val c = fmt[i++]
                if (c == '\\' && i < fmt.length) sb.append(when (val x = fmt[i++]) { 'n' -> "\n"; 't' -> "\t"; '\\' -> "\\"; else -> "\\$x" })
                else if (c == '%' && i < fmt.length) when (val x = fmt[i++]) {
                    '%' -> sb.append('%')
                    's', 'd' -> sb.append(args.getOrElse(k++) { if (x == 'd') "0" else "" })
                    else -> sb.append('%').append(x)
                }
                else sb.append(c)
            }
        } while (k in 1 until args.size)
        return sb.toString()
    }

    private companion object {
        const val CNXN = 0x4e584e43; const val OPEN = 0x4e45504f; const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43; const val WRTE = 0x45545257; const val MAX = 256 * 1024
        val EOF = ByteArray(0)
        val VALUED = setOf("--user", "-n", "-S")

        fun strings(o: JSONObject?): MutableMap<String, String> =
            ConcurrentHashMap<String, String>().apply { o?.keys()?.forEach { put(it, o.getString(it)) } }
    }
}

/** Runs a car: `--port N --state FILE --root DIR`. */
fun main(args: Array<String>) {
    fun arg(n: String) = args.indexOf(n).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val car = CarDevice(File(arg("--state") ?: "stubs/car/state.json"), File(arg("--root") ?: "car-root"), arg("--port")?.toInt() ?: 5555).start()
    println("car listening on 127.0.0.1:${car.port}")
    Thread.currentThread().join()
}
