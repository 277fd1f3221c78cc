/*
 * Checks the app version and the local question database against the server, reporting each
 * outcome to a callback on the UI thread. checkAppVersion and checkDatabase each send one JSON
 * request off the main thread and map the reply's status to a flag. checkDatabase falls through to
 * downloadDatabase when no local version is stored or the server's status is 2. downloadDatabase
 * hashes a server date with SHA-256, uses RSA to unwrap a DES key, then decrypts the data and
 * writes titles, questions and years into SQLite. The stored version lives in row -2 of
 * table_title, written by downloadDatabase and read by getDatabaseVersion.
 */
package com.talnetor.ketpet.common

import Decoder.BASE64Decoder
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CheckVersion {
    /**
     * Callback codes: DB_ flags use the high byte and APK_ flags the low byte, so DB_MASK (0x7F00)
     * and APK_MASK (0x00FF) separate them. downloadDatabase ORs two DB_ flags, e.g. DB_SUCCESS |
     * DB_DISMISS_LOADING = 0x3000.
     */
    companion object {
        const val NONE            : Short  = 0
        const val DB_FORCED_UPDATE: Short  = 0x0200
        const val DB_PROMPT_UPDATE: Short  = 0x0400
        const val DB_ERROR        : Short  = 0x0800
        const val DB_SUCCESS      : Short  = 0x2000
        const val DB_SHOW_LOADING : Short  = 0x4000
        const val DB_DISMISS_LOADING: Short = 0x1000
        const val DB_MASK         : Short  = 0x7F00


        const val APK_NONE_TIPS   : Short  = 0x01
        const val APK_FORCED_UPDATE: Short = 0x02
        const val APK_PROMPT_UPDATE: Short = 0x04
        const val APK_ERROR       : Short  = 0x08
        const val APK_MASK        : Short  = 0x00FF
    }

    /**
     * Re-read through getUserInfo on every access. Requests send its phone, or an empty string
     * when that is null.
     */
    private val userInfo: UserInfo get() = getUserInfo()

    /**
     * Gson target for the database-check reply; only userBean's status and msg steer
     * checkDatabase.
     */
    private data class DatabaseUpdateModel(
            val userBean: DatabaseUpdateMenuModel?,
            val status  : Int
    )

    private data class DatabaseUpdateMenuModel(
            val msg        : String?,
            val keyText    : String?,
            val versionName: String,
            val status     : Int
    )

    /**
     * Sends APP_VERSION_CODE and the phone, then calls back on the UI thread. Status 1, 2 and 3
     * map to APK_FORCED_UPDATE, APK_PROMPT_UPDATE and APK_NONE_TIPS with the server's message. An
     * empty reply or a parse exception gives APK_ERROR with null. A reply without userBean, or
     * with any other status, produces no callback.
     */
    fun checkAppVersion(callback: (Short, String?) -> Unit) {
        async {
            val result = HttpUtil.getJson("{\"versionName\":\"$APP_VERSION_CODE\", \"phone\":\"${userInfo.phone ?: ""}\"}", "115")
            if (TextUtils.isEmpty(result)) {
                uiThread { callback(APK_ERROR, null) }
            } else {
                try {
                    jsonFormat.fromJson(result, AppVersionModel::class.java)?.userBean?.let {
                        uiThread {
                            when {
                                it.status == 1 -> callback(APK_FORCED_UPDATE, it.msg)
                                it.status == 2 -> callback(APK_PROMPT_UPDATE, it.msg)
                                it.status == 3 -> callback(APK_NONE_TIPS, it.msg)
                            }
                        }
                    }
                } catch (ignored: Exception) {
                    uiThread { callback(APK_ERROR, null) }
                }
            }
        }
    }

    /**
     * 检查数据库版本
     */

    fun checkDatabase(rsa: String, callback: (Short, String?) -> Unit) {
        // rsa is the Base64 PKCS#8 private key passed on to downloadDatabase. The status mapping
        // differs from checkAppVersion: 1 prompts, 3 forces, and 2 downloads at once without
        // sending DB_SHOW_LOADING.
        async {
            // With no stored version (row -2 missing), the elvis branch below shows loading and
            // downloads the full database. Otherwise an empty or unparsable reply becomes null and
            // nothing is reported, and the same holds for any status other than 1, 2 or 3.
            getDatabaseVersion()?.also { version ->
                HttpUtil.getJson("{\"phone\":\"${userInfo.phone ?: ""}\", \"subjectId\":1, \"versionName\":\"$version\"}", "120").let {
                    try {
                        jsonFormat.fromJson(it, DatabaseUpdateModel::class.java)
                    } catch (ignored: Exception) { null }?.userBean?.let {
                        uiThread {
                            when {
                                it.status == 1 -> callback(DB_PROMPT_UPDATE, it.msg)
                                // downloadDatabase starts its own async block, so calling it from
                                // uiThread keeps the network work off the main thread.
                                it.status == 2 -> downloadDatabase(rsa, callback)
                                it.status == 3 -> callback(DB_FORCED_UPDATE, it.msg)
                            }
                        }
                    }
                }
            } ?: run {
                uiThread { callback(DB_SHOW_LOADING, "请稍等") }
                downloadDatabase(rsa, callback)
            }
        }
    }

    /**
     * 下载数据库内容
     */

    fun downloadDatabase(rsa: String, callback: (Short, String?) -> Unit) {
        async {
            // A fresh UUID per call is sent as mac with both key requests.
            UUID.randomUUID().toString().let { uuid ->
                val json = HttpUtil.getJson("{\"mac\":\"$uuid\"}", "122")
                try {
                    val type = object : TypeToken<Map<String, String>>() {}.type
                    // The first step yields the SHA-256 hex of the reply's createDate. A missing
                    // field, unparsable reply or digest failure gives null, which skips to the
                    // final error callback with a null message.
                    jsonFormat.fromJson<Map<String, String>>(json, type)["createDate"]?.let {
                        encryptionSHA(it)
                    }
                } catch (e: Exception) { null }?.also { rsaKey ->
                    try {
                        val type = object : TypeToken<Map<String, String>>() {}.type
                        HttpUtil.getJson("{\"mac\":\"$uuid\", \"rsaKey\":\"$rsaKey\"}", "123").let {
                            jsonFormat.fromJson<Map<String, String>>(it, type)
                        }["desKey"]?.let {
                            decryptionRSA(rsa, it)
                        }?.also { key ->
                            HttpUtil.getJson("{\"subjectId\":1}", "121").let {
                                // !! turns an unparsable reply into an exception handled by the
                                // same catch.
                                jsonFormat.fromJson<Map<String, String>>(it, type)!!
                            }.let { map ->
                                val version = map["versionName"] ?: throw IllegalStateException("")

                                // titleList holds DES-encrypted JSON of the whole DatabaseModel,
                                // which supplies titleList, titleQuestionList and yearList.
                                jsonFormat.fromJson(decryptionDES(key, map["titleList"] ?: throw IllegalStateException("")), DatabaseModel::class.java)
                                        .also {
                                            // sql collects the ids of each list as a
                                            // comma-separated string and is cleared with
                                            // setLength(0) before the next table.
                                            val sql = StringBuilder()

                                            getWritableDatabase().let { db ->
                                                db.beginTransaction()
                                                // Each table is upserted by id inside its own
                                                // transaction, then every row whose id the server
                                                // did not send is deleted. For example, ids 3 and 7
                                                // build "3, 7, ", which is trimmed to NOT IN(3, 7).
                                                it.titleList.forEach { titleEntity ->
                                                    sql.append(titleEntity.id).append(", ")
                                                    db.execSQL("""INSERT OR REPLACE INTO table_title(id, create_date, title_name, option, option_image, image_info, type, year_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?);""",
                                                            arrayOf<Any?>(titleEntity.id, "${titleEntity.createDate}", "${titleEntity.titleName}", "${titleEntity.option}", "${titleEntity.option_img}", "${titleEntity.img_width}", titleEntity.type, titleEntity.year_id))
                                                }
                                                db.setTransactionSuccessful()
                                                db.endTransaction()
                                                // an empty list leaves "NOT IN()", which keeps no row
                                                if (sql.isNotEmpty()) sql.setLength(sql.length - 2)
                                                // This delete also removes the version row -2 unless
                                                // -2 is among the ids. A failure after this point
                                                // therefore leaves no stored version, and the next
                                                // checkDatabase downloads again.
                                                db.execSQL("DELETE FROM table_title WHERE id NOT IN($sql);")

                                                sql.setLength(0)
                                                db.beginTransaction()
                                                it.titleQuestionList.forEach { questionEntity ->
                                                    sql.append(questionEntity.id).append(", ")
                                                    db.execSQL("""INSERT OR REPLACE INTO table_title_questions(id, answer, option, question, title_id) VALUES (?, ?, ?, ?, ?);""",
                                                            arrayOf<Any?>(questionEntity.id, "${questionEntity.answer}", "${questionEntity.option}", "${questionEntity.question}", questionEntity.titleId))
                                                }
                                                db.setTransactionSuccessful()
                                                db.endTransaction()
                                                if (sql.isNotEmpty()) sql.setLength(sql.length - 2)
                                                db.execSQL("DELETE FROM table_title_questions WHERE id NOT IN($sql);")
                                                // Records are pruned by the question ids, so any
                                                // record whose review_id no longer names a question
                                                // is dropped with it.
                                                db.execSQL("DELETE FROM table_records WHERE review_id NOT IN(${sql});")

                                                sql.setLength(0)
                                                db.beginTransaction()
                                                it.yearList.forEach { yearEntity ->
                                                    sql.append(yearEntity.id).append(", ")
                                                    db.execSQL("""INSERT OR REPLACE INTO table_year(id, year_name) VALUES(?, ?);""",
                                                            arrayOf<Any?>(yearEntity.id, "${yearEntity.year_name}"))
                                                }
                                                db.setTransactionSuccessful()
                                                db.endTransaction()
                                                if (sql.isNotEmpty()) sql.setLength(sql.length - 2)
                                                db.execSQL("DELETE FROM table_year WHERE id NOT IN($sql);")
                                                // The version is written only after all three tables
                                                // are synced and pruned, which also restores row -2
                                                // after the title delete above.
                                                sql.setLength(0)
                                                // id 为 -2 的行保存当前数据库版本号
                                                db.execSQL("""INSERT OR REPLACE INTO table_title(id, title_name) VALUES (-2, ?);""", arrayOf<Any?>(version))
                                            }
                                            // Success sends 0x3000 and the error paths send
                                            // DB_ERROR | DB_DISMISS_LOADING = 0x1800, so the
                                            // loading dialog is dismissed on every path.
                                            uiThread { callback((DB_SUCCESS.toInt() or DB_DISMISS_LOADING.toInt()).toShort(), "加载成功") }
                                        }
                            }
                        } ?: throw IllegalStateException("")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // an insert that threw leaves its table's transaction open: roll it back
                        getWritableDatabase().let { db -> if (db.inTransaction()) db.endTransaction() }
                        uiThread { callback((DB_ERROR.toInt() or DB_DISMISS_LOADING.toInt()).toShort(), e.toString()) }
                    }
                } ?: uiThread { callback((DB_ERROR.toInt() or DB_DISMISS_LOADING.toInt()).toShort(), null) }
            }
        }
    }

    /**
     * SHA-256 摘要
     */

    private fun encryptionSHA(target: String?): String? {
        // Hashes the string's default-charset bytes and renders each of the 32 digest bytes as two
        // uppercase hex digits, giving 64 characters. A null target throws at !! and returns null.
        return try {
            MessageDigest.getInstance("SHA-256").let {
                it.update(target!!.toByteArray())
                StringBuilder().let { builder ->
                    it.digest().forEach {
                        // %02X pads small bytes, e.g. 0x0A becomes "0A", and a negative byte
                        // prints its unsigned value.
                        builder.append("%02X".format(it))
                    }
                    builder.toString()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * RSA 私钥解密
     */

    private fun decryptionRSA(rsa: String, target: String): String? {
        // rsa is a Base64 PKCS#8 RSA private key and target is Base64 ciphertext with PKCS#1 v1.5
        // padding. The plaintext bytes are turned into a String with the default charset. Any
        // decode, key or padding failure returns null.
        return try {
            val base64Decoder = BASE64Decoder()
            PKCS8EncodedKeySpec(base64Decoder.decodeBuffer(rsa)).let {
                KeyFactory.getInstance("RSA").generatePrivate(it).let { privateKey ->
                    Cipher.getInstance("RSA/ECB/PKCS1Padding").let {
                        it.init(Cipher.DECRYPT_MODE, privateKey)
                        String(it.doFinal(base64Decoder.decodeBuffer(target)))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * DES 解密服务端返回的数据
     */

    private fun decryptionDES(key: String, target: String): String? {
        // key is the Base64 of the DES key bytes and target is the Base64 ciphertext. CBC
        // decryption uses a fixed IV built from a constant string, so the data must be encrypted
        // with the same IV or the first block decodes wrongly. Failures return null.
        return try {
            val base64Decoder = BASE64Decoder()
            SecretKeySpec(base64Decoder.decodeBuffer(key), "DES").let { secretKey ->
                Cipher.getInstance("DES/CBC/PKCS5Padding").let {
                    it.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec("12345678".toByteArray()))
                    String(it.doFinal(base64Decoder.decodeBuffer(target)))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Reads the version that downloadDatabase stores in table_title row -2. It returns null when
     * the row is absent, which makes checkDatabase download without asking the server. The cursor
     * is closed before returning.
     */
    private fun getDatabaseVersion(): String? = getReadableDatabase().rawQuery("SELECT title_name FROM table_title WHERE id = -2;", null).let {
        val name = if (it.moveToFirst()) it.getString(it.getColumnIndex("title_name")) else null
        it.close()
        name
    }
}
