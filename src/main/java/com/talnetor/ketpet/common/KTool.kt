/*
 * Shared helpers and constants: server calls go through HttpUtil.getJson with a JSON body and an
 * endpoint code, replies are parsed with Gson, and work moves between threads through async and
 * uiThread. The network helpers run their request inside async and hand results back on the UI
 * thread through uiThread. Parse errors are swallowed, so each helper falls back to a default
 * value or never calls its callback. The database helpers use MyApplication.mDB, and getUserInfo
 * builds the logged-in user from the user table.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talnetor.ketpet.MyApplication
import java.lang.reflect.Type
import java.text.SimpleDateFormat

/**
 * Gson cannot see generic arguments at runtime, so this TypeToken carries Map<String,String> for
 * parsing a flat JSON object into a string map.
 */
private val typeToken: Type by lazy {
  object : TypeToken<Map<String,String>>() {}.type
}

val jsonFormat = Gson()

/**
 * Once a check gives false, the getter skips the server and stays false; while true, every read
 * makes a blocking s100 request. Assignments have no effect.
 */
var isUnderReview: Boolean = true
  get() {
    if (!field) return field
    field = checkS100()
    return field
  }
  set(value) {}

private fun checkS100(): Boolean {
  val json = HttpUtil.getJson("{\"versionName\":\"1\"}", "s100")
  // No response counts as still under review.
  if (json.isNullOrEmpty()) return true
  // A parse error or a missing userBean leaves this true; with userBean present, only
  // inspectStatus 1 keeps it true.
  var result = true
  try {
    val s100Model: S100Model = jsonFormat.fromJson(json,S100Model::class.java)
    if (s100Model.userBean != null) {
      result = s100Model.userBean.inspectStatus == 1
    }
  } catch (e: Exception) {
    //ignore
  }
  return result
}

fun anotherPersonLogin(userInfo: UserInfo, callback: (Boolean) -> Unit) {
  async {
    val json = HttpUtil.getJson("{\"userId\":\"${userInfo.userId}\", \"mac\":\"${userInfo.uuid}\"}", "102_1")
    // The callback fires only with true when macStatus is "0"; an empty reply, any other status or
    // a parse error means it is never called.
    if (TextUtils.isEmpty(json)) return@async
    try {
      val map: Map<String, String> = jsonFormat.fromJson(json, typeToken)
      val macStatus = map["macStatus"]
      if (macStatus == "0") {//0:在其他手机登录
        uiThread { callback.invoke(true) }
      }
    } catch (e: Exception) {
      //ignore
    }
  }
}

const val APK_DOWNLOAD_URL = "http://download.example:8083/kpt.apk"
const val APP_VERSION = "v1.01"
const val APP_VERSION_CODE = "1.0.1"
const val BASE_URL = "http://download.example:8083/answerKet/android/"
const val TEST_URL = "http://192.168.1.101:8080/answerKet/android/"
const val WX_APP_ID = "YOUR_WX_APP_ID"

const val KEY_APP_INFO = "key_app_info"
const val KEY_USER_INFO = "key_user_info"

const val TABLE_RANDOM_RECORD = "table_random_record"
const val TABLE_RECORDS = "table_records"
const val TABLE_TITLE = "table_title"
const val TABLE_TITLE_QUESTIONS = "table_title_questions"
const val TABLE_USER = "table_user"
const val TABLE_YEAR = "table_year"

const val FLAG_BLACK_STATUS_TEXT_COLOR = 1048576
const val FLAG_WHITE_STATUS_TEXT_COLOR = 2097152
/**
 * The mask is both flags above OR'ed together: 1048576 | 2097152 = 3145728.
 */
const val FLAG_STATUS_TEXT_COLOR_MASK = 3145728
const val FLAG_STATUS_TEXT_COLOR_REVERSE = 4194304

const val TYPE_BEFORE_NONE: Byte = 0
const val TYPE_BEFORE_ANSWERED: Byte = 1
const val TYPE_BEFORE_CORRECT: Byte = 2

const val NETWORK_ERROR = 0
const val USE_VIDEO_PERMISSION = 1
const val DOES_NOT_HAVE_VIDEO_PERMISSION = 2
/**
 * Covers both permission bits, 1 | 2 = 3; NETWORK_ERROR is the zero value.
 */
const val VIDEO_PERMISSION_MASK = 3

/**
 * Called on the UI thread, it hands action to ThreadTaskManager; on any other thread it runs
 * inline and blocks that caller until action returns.
 */
fun async(action: () -> Unit) {
  if (MyApplication.isUiThread()) {
    ThreadTaskManager.executor(action)
  } else {
    action()
  }
}

fun uiThread(action: () -> Unit) {
  MyApplication.runUiThread(action)
}

fun Context.getApkPath(): String {
  return "${cacheDir.absolutePath}/kpt.apk"
}

fun reportErrorLog(error: String) {
  async {
    // toJson turns the message into a quoted, escaped JSON string, so quotes or newlines inside it
    // keep the body valid.
    HttpUtil.getJson("{\"content\":${jsonFormat.toJson(error)}, \"userId\":\"57022\", " +
        "\"bugId\":0, \"titleId\":0}", "109")
  }
}

fun logcat(text: String) {
}

fun getReadableDatabase(): SQLiteDatabase {
  return MyApplication.mDB.readableDatabase
}

fun getWritableDatabase(): SQLiteDatabase {
  return MyApplication.mDB.writableDatabase
}

fun getUserInfo(): UserInfo {
  val cursor = getReadableDatabase()
      .rawQuery("SELECT * FROM $TABLE_USER WHERE login_status = 1;", null)
  // Only the first row with login_status 1 is used; with none, a UserInfo marked as not logged in
  // is returned.
  val userInfo = if (cursor.moveToFirst()) {
    UserInfo(true,
        cursor.getString(cursor.getColumnIndex("user_id")),
        cursor.getString(cursor.getColumnIndex("nickname")),
        cursor.getString(cursor.getColumnIndex("phone")),
        cursor.getString(cursor.getColumnIndex("avatar_url")),
        cursor.getString(cursor.getColumnIndex("uuid")))
  } else {
    UserInfo(false)
  }
  cursor.close()
  return userInfo
}

/**
 * @param callback: 参数含义
 * 0: 网络异常
 * 1: 可以使用视频功能
 * 2: 购买
 * */
fun requestUserPermissionStatus(userId: String, callback: (Int) -> Unit) {
  async {
    val json = HttpUtil.getJson("{\"userId\":\"$userId\", \"videoId\":1}", "119")
    if (TextUtils.isEmpty(json)) {
      uiThread { callback(NETWORK_ERROR) }
      return@async
    }
    // Starts at NETWORK_ERROR (0), so a parse error or a null field hit by !! reports the same as
    // no response.
    var result = 0
    try {
      val checkPermissionModel = jsonFormat.fromJson(json, CheckPermissionModel::class.java)
      val userVideoMember = checkPermissionModel.userVideoMember
      if (!userVideoMember.isNullOrEmpty()) {
        val serverTime: String = checkPermissionModel.newDate!!//服务器时间
        val date: String = userVideoMember[0]!!.member_date!!//到期时间
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Access holds only if the first member's expiry is strictly after the server's time;
        // equal times give DOES_NOT_HAVE_VIDEO_PERMISSION. Comparing with server time keeps the
        // device clock out of the check.
        if (sdf.parse(date).time > sdf.parse(serverTime).time) {
          result = result or USE_VIDEO_PERMISSION
        } else {
          result = result or DOES_NOT_HAVE_VIDEO_PERMISSION
        }
      } else {
        result = result or DOES_NOT_HAVE_VIDEO_PERMISSION
      }
    } catch (e: Exception) {
      //ignore
    }
    uiThread { callback(result) }
  }
}
