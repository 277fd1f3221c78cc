// Stand-in for the app's quiz server, which cannot be had: a small working server on
// 127.0.0.1:8083 (JDK HttpServer, Gson) answering every code the app calls, from its own data in
// stubs/data. The app's host names reach it through the hosts file stubs/hosts. Not rebuilt: the
// payment page, the SMS network (codes are printed and readable through smsCode) and WeChat.
package quizserver

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.talnetor.ketpet.common.Under
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

object QuizServer {
    private const val HOST = "http://quiz-server.example:8083"
    private val gson = Gson()
    private val random = SecureRandom()
    private val dateTime get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    private val today get() = SimpleDateFormat("yyyy-MM-dd").format(Date())

    private class User(val id: String, val phone: String, var mac: String, var memberDate: String? = null)
    class Score(val userId: String, val type: String, val date: String, val right: Int)

    private val users = ConcurrentHashMap<String, User>()
    private val captchas = ConcurrentHashMap<String, String>()
    private val captchaDates = ConcurrentHashMap<String, String>()
    private val smsCodes = ConcurrentHashMap<String, String>()
    private val createDates = ConcurrentHashMap<String, String>()
    /** Practice results received on code 135. */
    val scores: MutableList<Score> = java.util.Collections.synchronizedList(mutableListOf())

    /** Error texts received on code 109. */
    val errorReports: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Release and question-bank policy (policy.json); a test may change it. */
    val policy: MutableMap<String, Any> = ConcurrentHashMap(read<Map<String, Any>>("policy.json"))

    /** The question bank served encrypted on 121 (bank.json); a test may change it. */
    var bank = text("bank.json")

    /** The update package served at /kpt.apk. */
    val apk = ByteArray(200_000) { (it * 31 % 251).toByte() }

    private val desKey = ByteArray(8).also { random.nextBytes(it) }
    private val publicKey = KeyFactory.getInstance("RSA")
        .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(text("rsa_public.txt").trim())))
    private val words = read<Map<String, List<List<String>>>>("words.json")

    private var server: HttpServer? = null

    /** Starts the server once per JVM. */
    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8083), 0).apply {
            createContext("/answerKet/android/") { reply(it) { answer(it.requestURI.path.substringAfterLast('/'), body(it)) } }
            createContext("/kpt.apk", ::sendApk)
            createContext("/captcha/") { sendPng(it, captchaImage(captchas[it.requestURI.path.substringAfterLast('/')] ?: "")) }
            createContext("/share/") { sendPng(it, barImage(it.requestURI.path.substringAfterLast('/').substringBefore('.').toInt())) }
            createContext("/image/") { sendPng(it, barImage(100)) }
            executor = Executors.newFixedThreadPool(4)
            start()
        }
    }

    /** Stops answering, as when the network is gone; start() answers again. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Logs the phone in as another device would; returns the user id and the new device id. */
    fun signUp(phone: String): Pair<String, String> {
        smsCodes[phone] = "000000"
        val id = login(phone, "000000").getValue("userId")
        return id to users.getValue(id).mac
    }

    /** The SMS code last sent to this phone. */
    fun smsCode(phone: String) = smsCodes[phone]

    /** The code the captcha image of this phone shows. */
    fun captchaCode(phone: String) = captchas[phone]

    /** Makes the user a video member until the given time (yyyy-MM-dd HH:mm:ss). */
    fun setMember(userId: String, until: String) {
        users.getValue(userId).memberDate = until
    }

    private fun answer(code: String, req: Map<String, Any?>): Any = when (code) {
        "100_1" -> {
            val phone = req["mobile"].toString()
            captchas[phone] = (1..4).map { random.nextInt(10) }.joinToString("")
            mapOf("url" to "$HOST/captcha/$phone?n=${random.nextInt()}")
        }
        "100" -> mapOf("date" to dateTime.also { captchaDates[req["mobile"].toString()] = it })
        "101" -> checkCaptcha(req["mobile"].toString(), req["inputRandomCode"].toString(), req["rsaKey"].toString())
        "102" -> login(req["mobile"].toString(), req["BeInviteCode"].toString())
        "102_1" -> mapOf("macStatus" to if (users[req["userId"].toString()]?.mac == req["mac"]) "1" else "0")
        "103" -> users[req["userId"].toString()]?.let {
            mapOf("newDate" to dateTime, "userMember" to it.memberDate?.let { d -> mapOf("member_date" to d) },
                "menuList" to mapOf("id" to it.id, "mac" to it.mac, "nickName" to "学员${it.phone.takeLast(4)}", "userAccount" to it.phone))
        } ?: mapOf("newDate" to dateTime)
        "109" -> mapOf("status" to 0).also { errorReports.add(req["content"].toString()) }
        "112" -> mapOf("status" to if (users.containsKey(req["userId"].toString())) 0 else 1)
        "115" -> mapOf("status" to 0, "userBean" to mapOf("msg" to policy["appMsg"], "versionName" to policy["appVersion"],
            "status" to if (req["versionName"] == policy["appVersion"]) 0 else policy["appStatus"]))
        "116" -> read<Map<String, Any>>("banners.json")
        "119" -> mapOf("newDate" to dateTime, "userVideoMember" to listOfNotNull(users[req["userId"].toString()]?.memberDate?.let { mapOf("member_date" to it) }))
        "120" -> mapOf("status" to 0, "userBean" to mapOf("msg" to policy["bankMsg"], "versionName" to policy["bankVersion"],
            "status" to if (req["versionName"] == policy["bankVersion"]) 0 else policy["bankStatus"]))
        "121" -> mapOf("versionName" to policy["bankVersion"], "titleList" to des(bank))
        "122" -> mapOf("createDate" to dateTime.also { createDates[req["mac"].toString()] = it })
        "123" -> if (createDates[req["mac"].toString()]?.let(::sha256) == req["rsaKey"]) mapOf("desKey" to rsa(Base64.getEncoder().encodeToString(desKey))) else mapOf()
        "133" -> mapOf("status" to 0, "yearVideoList" to read<List<Any>>("videos.json"))
        "134" -> dailySet(req["type"].toString().toDouble().toInt().toString(), req["userId"].toString())
        "135" -> mapOf("status" to 0).also {
            scores.add(Score(req["userId"].toString(), req["type"].toString(), today, req["answer_Yes"].toString().toDouble().toInt()))
        }
        "136" -> mapOf("imgUrl" to "$HOST/share/${req["percentage"].toString().toDouble().toInt()}.png")
        "s100" -> mapOf("status" to 0, "userBean" to mapOf("id" to 1, "inspectStatus" to 0, "versionName" to req["versionName"]))
        else -> mapOf("status" to 1)
    }

    // The key is the app's: SHA-256 of the date sent on 100, mixed with the phone and the time by
    // Under.
    private fun checkCaptcha(phone: String, input: String, key: String): Map<String, String> {
        val right = captchas.remove(phone)?.equals(input) == true
        val date = captchaDates[phone] ?: return mapOf("testingStatus" to if (right) "0" else "1", "keyStatus" to "1")
        val bits = arrayOf(sha256(date), null, null)
        Under.getInstance().c(phone, bits)
        bits[2] = bits[0]
        bits[0] = phone
        bits[1] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).time.toString()
        Under.getInstance().v(bits)
        val keyRight = bits[2] == key
        if (right && keyRight) {
            smsCodes[phone] = (1..6).map { random.nextInt(10) }.joinToString("")
            println("SMS to $phone: 验证码 ${smsCodes[phone]}")
        }
        return mapOf("testingStatus" to if (right) "0" else "1", "keyStatus" to if (keyRight) "0" else "1")
    }

    private fun login(phone: String, code: String): Map<String, String> {
        if (code.isEmpty() || smsCodes[phone] != code) return mapOf("status" to "1")
        smsCodes.remove(phone)
        val user = users.values.firstOrNull { it.phone == phone } ?: User((57000 + users.size + 1).toString(), phone, "")
            .also { users[it.id] = it }
        user.mac = UUID.randomUUID().toString()
        return mapOf("status" to "0", "userId" to user.id)
    }

    // 15 of the type's words, moving on by one each day; rank and days come from the scores on 135.
    private fun dailySet(type: String, userId: String): Map<String, Any> {
        val list = words[type] ?: return mapOf("newDate" to today, "clock_DateSum" to 0, "rownum" to 0)
        val day = (System.currentTimeMillis() / 86_400_000L).toInt()
        val set = (0 until 15).map { (day + it) % list.size }.map { i ->
            mapOf("id" to type.toInt() * 100 + i, "titleName" to "每日单词", "question" to list[i][1],
                "answer" to list[i][0], "createDate" to today)
        }
        val mine = synchronized(scores) { scores.filter { it.type == type } }
        val todays = mine.filter { it.date == today }.sortedByDescending { it.right }.map { it.userId }.distinct()
        return mapOf("titleList" to set, "newDate" to today,
            "clock_DateSum" to mine.filter { it.userId == userId }.map { it.date }.distinct().size,
            "rownum" to todays.indexOf(userId) + 1)
    }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }

    private fun rsa(text: String): String = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
        init(Cipher.ENCRYPT_MODE, publicKey)
        Base64.getEncoder().encodeToString(doFinal(text.toByteArray()))
    }

    private fun des(text: String): String = Cipher.getInstance("DES/CBC/PKCS5Padding").run {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(desKey, "DES"), IvParameterSpec("12345678".toByteArray()))
        Base64.getEncoder().encodeToString(doFinal(text.toByteArray()))
    }

    private fun body(exchange: HttpExchange): Map<String, Any?> {
        val json = String(Base64.getMimeDecoder().decode(exchange.requestBody.readBytes()))
        return gson.fromJson(json, object : TypeToken<Map<String, Any?>>() {}.type) ?: mapOf()
    }

    private fun reply(exchange: HttpExchange, answer: (HttpExchange) -> Any) {
        val bytes = try {
            gson.toJson(answer(exchange)).toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            exchange.sendResponseHeaders(500, -1)
            return exchange.close()
        }
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // Range "bytes=N-": 206 with the rest, 416 with a short note once N reaches the end.
    private fun sendApk(exchange: HttpExchange) {
        val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
        val bytes = when {
            from == null -> apk.also { exchange.sendResponseHeaders(200, it.size.toLong()) }
            from < apk.size -> apk.copyOfRange(from, apk.size).also {
                exchange.responseHeaders.add("Content-Range", "bytes $from-${apk.size - 1}/${apk.size}")
                exchange.sendResponseHeaders(206, it.size.toLong())
            }
            else -> "Requested range not satisfiable".toByteArray().also {
                exchange.responseHeaders.add("Content-Range", "bytes */${apk.size}")
                exchange.sendResponseHeaders(416, it.size.toLong())
            }
        }
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sendPng(exchange: HttpExchange, image: BufferedImage) {
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // Digits drawn from a 3x5 pixel font, 6 pixels a dot, dark on white.
    private val font = listOf("111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111")

    private fun captchaImage(code: String) = BufferedImage(24 * code.length.coerceAtLeast(1) + 6, 42, BufferedImage.TYPE_INT_RGB).apply {
        for (x in 0 until width) for (y in 0 until height) setRGB(x, y, 0xFFFFFF)
        code.forEachIndexed { i, c ->
            for (d in 0 until 15) if (font[c - '0'][d] == '1') {
                for (x in 0 until 6) for (y in 0 until 6) setRGB(6 + i * 24 + d % 3 * 6 + x, 6 + d / 3 * 6 + y, 0x333333)
            }
        }
    }

    // A card whose blue part is the given share of its width.
    private fun barImage(percent: Int) = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).apply {
        for (x in 0 until width) for (y in 0 until height) setRGB(x, y, if (x * 100 < percent * width) 0x347FEF else 0xF5F4F4)
    }

    private fun text(name: String) = javaClass.getResourceAsStream("/quizserver/$name")!!.reader().readText()

    private inline fun <reified T> read(name: String): T = gson.fromJson(text(name), object : TypeToken<T>() {}.type)
}
