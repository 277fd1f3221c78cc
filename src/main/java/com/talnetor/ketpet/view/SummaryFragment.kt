/*
 * Shows the result screen for a 15-question random quiz. initArgs reads app info, user info, flag
 * and type from the arguments, and initWidget wires the stat views and buttons. initData fetches
 * stats over HTTP and scores the stored answers into mPercent. That score gates shareImage, which
 * asks for a generated image URL, downloads the picture and sends it to the WeChat timeline
 * through IWXAPI. initArgs must run first because the later steps read appInfo, userInfo and type.
 */
package com.talnetor.ketpet.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.reflect.TypeToken
import com.talnetor.ketpet.R
import com.talnetor.ketpet.common.Activity
import com.talnetor.ketpet.common.AppInfo
import com.talnetor.ketpet.common.Fragment
import com.talnetor.ketpet.common.HttpUtil
import com.talnetor.ketpet.common.LoadingDialog
import com.talnetor.ketpet.common.RandomQuestionModel
import com.talnetor.ketpet.common.RandomRecordModel
import com.talnetor.ketpet.common.StackLayout
import com.talnetor.ketpet.common.TipsDialog
import com.talnetor.ketpet.common.UserInfo
import com.talnetor.ketpet.common.async
import com.talnetor.ketpet.common.jsonFormat
import com.talnetor.ketpet.common.reportErrorLog
import com.talnetor.ketpet.common.uiThread
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

class SummaryFragment : Fragment() {

  /**
   * Built on first use, so mRoot must already be set by then; initData and shareImage both show it
   * before their network work.
   */
  private val loadingDialog by lazy {
    LoadingDialog(mRoot!!.context, mRoot as ViewGroup, appInfo.windowWidth, " ")
  }

  /**
   * Shown when the share response is empty or any step of building the share throws.
   */
  private val tipsDialog by lazy {
    TipsDialog(mRoot!!.context, mRoot as ViewGroup, appInfo.windowWidth,
        title = "生成图片失败，请您检查网络后重试")
  }

  private lateinit var appInfo: AppInfo
  private lateinit var userInfo: UserInfo
  private lateinit var todayView: TextView
  private lateinit var rateView: TextView
  private lateinit var rankView: TextView
  private lateinit var daysView: TextView
  private lateinit var wxApi: IWXAPI

  /**
   * A value of -1 makes the view-answer button close the screen like back instead of opening
   * RandomQuestion.
   */
  private var flag: Int = 0
  /**
   * Kept as text because it is spliced into both request bodies; getInt yields 0 when the argument
   * is absent.
   */
  private var type: String = "0"

  /**
   * Stays -1 until initData has scored the stored answers, and shareImage returns at once while it
   * is -1.
   */
  private var mPercent: Int = -1

  override fun initArgs(arguments: Bundle?) {
    if (arguments != null) {
      appInfo = arguments.getParcelable("key_app_info")!!
      userInfo = arguments.getParcelable("key_user_info")!!
      flag = arguments.getInt("flag", 0)
      type = arguments.getInt("type").toString()
      // The same Bundle is later handed to RandomQuestion, which therefore receives no flag.
      arguments.remove("flag")
    }
  }

  override fun initWidget(root: View) {
    todayView = root.findViewById(R.id.today)
    rateView = root.findViewById(R.id.rate)
    rankView = root.findViewById(R.id.rank)
    daysView = root.findViewById(R.id.days)

    // Grows the toolbar by the status-bar height and pads its top by the same amount, so its
    // content sits below the status bar.
    if (appInfo.aboveVersion23) {
      root.findViewById<View>(R.id.toolbar).apply {
        val params = layoutParams as ConstraintLayout.LayoutParams
        params.height += appInfo.statusBarHeight
        layoutParams = params
        setPadding(0, appInfo.statusBarHeight, 0, 0)
      }
    }

    root.findViewById<View>(R.id.back).setOnClickListener {
      notifyRefresh()
      requestFinish()
    }

    root.findViewById<View>(R.id.viewAnswer).setOnClickListener {
      if (flag == -1) {
        notifyRefresh()
        requestFinish()
      } else {
        val question = RandomQuestion()
        question.arguments = arguments
        notifyOpen(question, StackLayout.ANIMATOR_SLIDE)
      }
    }

    root.findViewById<View>(R.id.sharedBackground).setOnClickListener {
      shareImage()
    }
  }

  override fun initData() {
    // A logged-out user is sent with an empty userId.
    val userId = if (userInfo.isLogin) userInfo.userId else ""
    val activity = activity as Activity
    loadingDialog.show()
    async {
      val json = HttpUtil.getJson("{\"type\":$type, \"userId\":\"$userId\"}", "134")
      val oldData = activity.getOldData(type) as List<RandomRecordModel>?
      var count = 0
      // An answer counts as correct when the input, with every space removed, equals it exactly; a
      // null list leaves count at 0. For example, 9 correct gives 9 / 15f * 100 = 60, shown as
      // "60%". mPercent is set before parsing, so sharing is allowed even if the stats fail.
      oldData?.forEach {
        if (it.userInput.replace(" ", "") == it.answer) {
          count++
        }
      }
      // percentage of correct answers out of the 15 questions
      mPercent = (count / 15f * 100).toInt()
      try {
        // an empty answer (no network) parses to null and leaves the stats blank
        val structure = jsonFormat.fromJson(json, RandomQuestionModel::class.java)!!
        uiThread {
          todayView.text = String.format("%d题", 15)
          rateView.text = String.format("%d%%", mPercent)
          // A rownum of 0 is shown as no rank yet, and any other value as a position.
          rankView.text = if (structure.rownum == 0) "暂无排名"
          else String.format("第%d名", structure.rownum)
          daysView.text = String.format("%d天", structure.clock_DateSum)
        }
      } catch (e: Exception) {
        reportErrorLog(e.toString())
      }
      // This sits after the try/catch, so the dialog is dismissed whether parsing succeeded or
      // failed.
      uiThread {
        loadingDialog.dismiss()
      }
    }
  }

  private fun shareImage() {
    if (mPercent == -1) return
    // Created on the first share and reused on later taps.
    if (!::wxApi.isInitialized) wxApi = WXAPIFactory.createWXAPI(mRoot!!.context, "WX_APP_ID_PLACEHOLDER")
    if (!wxApi.isWXAppInstalled) {
      makeToast("需要安装微信哦")
      return
    }
    loadingDialog.show()
    async {
      val json =
          getJson("{\"userId\":\"${userInfo.userId}\", \"type\":\"$type\", \"percentage\":$mPercent}",
              "136")
      // An empty body skips parsing and goes straight to the failure dialog.
      if (TextUtils.isEmpty(json)) {
        uiThread {
          loadingDialog.dismiss()
          tipsDialog.show()
        }
        return@async
      }
      // This local shadows the type field, but the request string above was already built with the
      // field's value.
      val type = object : TypeToken<Map<String, String>>() {}.type
      try {
        val imgUrl = jsonFormat.fromJson<Map<String, String>>(json, type)["imgUrl"]
        // Uses 10-second connect and read timeouts; a failure here, in parsing, or in building the
        // message lands in the catch below.
        val connection = URL(imgUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
        val bitmapObj = WXImageObject(bitmap)
        val message = WXMediaMessage()
        message.mediaObject = bitmapObj
        // The full bitmap becomes the shared image, while a 150×150 scaled copy, JPEG-encoded by
        // bitmap2ByteArray, becomes the thumbnail.
        val thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
        message.thumbData = bitmap2ByteArray(thumbBmp)
        val req = SendMessageToWX.Req()
        req.message = message
        req.scene = SendMessageToWX.Req.WXSceneTimeline
        req.transaction = ":)"
        // A false return from sendReq shows a toast after the dialog is dismissed.
        val result = wxApi.sendReq(req)
        uiThread {
          loadingDialog.dismiss()
          if (!result) makeToast("分享失败")
        }
      } catch (e: Exception) {
        uiThread {
          loadingDialog.dismiss()
          tipsDialog.show()
        }
        reportErrorLog(e.toString())
      }
    }
  }

  /**
   * Compresses at JPEG quality 100 into memory and returns the bytes; here it produces the share
   * thumbnail.
   */
  internal fun bitmap2ByteArray(bitmap: Bitmap): ByteArray {
    val stream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
    return stream.toByteArray()
  }

  override fun getLayoutId(): Int = R.layout.summary
}
