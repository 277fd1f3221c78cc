/*
 * Drives a phone-number login screen: the user asks for an image check code for an 11-character
 * number, solves it in a dialog, then submits a code from the main form. requestVerifyCode builds
 * the dialog once and fetches the image URL. requestCaptcha posts the solved image code and
 * reports progress as bit flags, which captchaCallback turns into view changes. login exchanges
 * the code for a user id, saves the profile in table_user and updates the shared UserInfo. Network
 * calls run inside async blocks, and results reach views through uiThread; userPhoneNumber is set
 * only after a successful check, so login refuses to run before that step.
 */
package com.talnetor.ketpet.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.reflect.TypeToken
import com.talnetor.ketpet.R
import com.talnetor.ketpet.common.AppInfo
import com.talnetor.ketpet.common.Fragment
import com.talnetor.ketpet.common.HttpUtil
import com.talnetor.ketpet.common.NewUserInfoModel
import com.talnetor.ketpet.common.StackLayout
import com.talnetor.ketpet.common.Under
import com.talnetor.ketpet.common.UserInfo
import com.talnetor.ketpet.common.async
import com.talnetor.ketpet.common.jsonFormat
import com.talnetor.ketpet.common.uiThread
import com.talnetor.ketpet.common.getWritableDatabase
import java.security.MessageDigest
import java.text.SimpleDateFormat
import kotlin.experimental.or

class LoginFragment : Fragment() {
	/**
	 * Built lazily by the first valid requestVerifyCode call together with mVerifyImage and
	 * mVerifyImageProgress, so those three may only be touched after that call.
	 */
	private lateinit var mVerifyDialog: AlertDialog
	private lateinit var mVerifyImage: ImageView
	private lateinit var mVerifyImageProgress: ProgressBar
	private lateinit var mCaptchaText: TextView
	private lateinit var mCaptchaProgress: ProgressBar
	private lateinit var appInfo: AppInfo

	/**
	 * Set while an image request is in flight; a second tap during that time only reshows the
	 * dialog or toasts instead of starting another request.
	 */
	private var isLoadingVerifyCode = false
	/**
	 * Read by the countdown loop in captchaCallback; onStop clears it so the label is not updated
	 * while the fragment is stopped, though the loop keeps counting.
	 */
	private var updateUiThread = true
	/**
	 * Stays empty until requestCaptcha succeeds, which is what blocks login before the image check
	 * passes.
	 */
	private var userPhoneNumber = ""
	/**
	 * Last number that asked for an image; the dialog's listeners read this field rather than a
	 * captured value, so they follow the newest number.
	 */
	private var verifyPhoneNumber = ""

	override fun initArgs(arguments: Bundle?) {
		// Arguments must carry key_app_info; without a Bundle or that entry this throws.
		arguments ?: throw NullPointerException()
		appInfo = arguments.getParcelable("key_app_info")!!
	}

	override fun getLayoutId(): Int = R.layout.login

	override fun initWidget(root: View) {
		root.findViewById<View>(R.id.back).setOnClickListener {
			requestFinish()
		}
		mCaptchaText = root.findViewById(R.id.getCaptcha)
		mCaptchaProgress = root.findViewById(R.id.getCaptchaProgress)
		val phoneEdit = root.findViewById<EditText>(R.id.phoneEdit)
		val captchaEdit = root.findViewById<EditText>(R.id.captchaEdit)
		val loginView = root.findViewById<View>(R.id.login)
		val privacyStatement = root.findViewById<TextView>(R.id.privacyStatement)
		mCaptchaText.setOnClickListener {
			requestVerifyCode(phoneEdit.text.toString())
		}
		loginView.setOnClickListener {
			val captcha = captchaEdit.text.toString()
			// An empty code is ignored silently here, while login itself toasts for an empty phone
			// number.
			if (captcha.isEmpty()) {
				return@setOnClickListener
			}
			login(captcha)
		}

		if (appInfo.aboveVersion23) {
			root.setPadding(0, appInfo.statusBarHeight, 0, 0)
		}
		// The clickable and red spans both cover length-5 until length-1, which is the four
		// characters inside the quotes, leaving both quote marks unstyled.
		val privacySpan = SpannableString("登录代表你已阅读并同意\"隐私政策\"")
		privacySpan.setSpan(object : ClickableSpan() {
			override fun onClick(widget: View) {
				val fragment = PrivacyFragment()
				// The privacy page receives this fragment's own arguments, so it gets the same
				// key_app_info.
				fragment.arguments = arguments
				notifyOpen(fragment, StackLayout.ANIMATOR_SLIDE)
			}
		}, privacySpan.length - 5, privacySpan.length - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
		privacySpan.setSpan(ForegroundColorSpan(ContextCompat.getColor(root.context, R.color.red)), privacySpan.length - 5, privacySpan.length - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

		// Without LinkMovementMethod the ClickableSpan would draw but not respond to taps.
		privacyStatement.movementMethod = LinkMovementMethod.getInstance()
		privacyStatement.text = privacySpan
	}

	private fun requestVerifyCode(phone: String) {
		// Only an 11-character string passes; no check is made that it is all digits.
		if (phone.isNotEmpty() && phone.length == 11) {
			if (isLoadingVerifyCode) {
				if (!mVerifyDialog.isShowing)
					mVerifyDialog.show()
				else
					makeToast("正在加载中..")
				return
			}
			verifyPhoneNumber = phone
			// The dialog and its listeners are created once; later calls reuse them, so nextVerify
			// simply reruns this method for the stored number.
			if (!::mVerifyDialog.isInitialized) {
				val dialog = layoutInflater.inflate(R.layout.dialog_verify_code, mRoot as ViewGroup, false)
				mVerifyDialog = AlertDialog.Builder(mRoot!!.context).setView(dialog).create()
				mVerifyImage = dialog.findViewById(R.id.verifyImage)
				mVerifyImageProgress = dialog.findViewById(R.id.imageLoading)
				val verifyWaitingProgress = dialog.findViewById<ProgressBar>(R.id.confirmWaiting)
				val verifyConfirm = dialog.findViewById<TextView>(R.id.confirm)
				val verifyEdit = dialog.findViewById<EditText>(R.id.verifyEdit)

				dialog.findViewById<View>(R.id.nextVerify).setOnClickListener {
					requestVerifyCode(verifyPhoneNumber)
				}
				dialog.findViewById<View>(R.id.cancel).setOnClickListener {
					mVerifyDialog.dismiss()
				}
				verifyConfirm.setOnClickListener {
					val captcha = verifyEdit.text.toString()
					if (captcha.isEmpty()) {
						makeToast("请输入校验码")
						return@setOnClickListener
					}
					requestCaptcha(verifyPhoneNumber, captcha) {
						captchaCallback(verifyEdit, verifyConfirm, verifyWaitingProgress, it)
					}
				}
				// Not cancelable, so the dialog closes only through the cancel button or a DISMISS
				// flag from captchaCallback.
				mVerifyDialog.setCancelable(false)
			}
			isLoadingVerifyCode = true
			mVerifyImageProgress.visibility = View.VISIBLE
			async {
				// Asks endpoint 100_1 for JSON whose url field is the image to show; an empty
				// reply ends the load and hides the spinner.
				val responseValue = HttpUtil.getJson("{\"mobile\":\"$phone\"}", "100_1")
				if (TextUtils.isEmpty(responseValue)) {
					makeToast("获取失败，请检查网络")
					isLoadingVerifyCode = false
					uiThread { mVerifyImageProgress.visibility = View.GONE }
					return@async
				}
				try {
					val type = object : TypeToken<Map<String, String>>() {}.type
					val url = jsonFormat.fromJson<Map<String, String>>(responseValue, type)!!["url"]
					uiThread {
						// Every Glide outcome clears the loading flag and spinner; returning false
						// leaves Glide's normal handling of the target in place.
						Glide.with(mVerifyImage).load(url).addListener(object : RequestListener<Drawable> {
							override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
								makeToast("获取图片失败，请重试")
								mVerifyImageProgress.visibility = View.GONE
								mVerifyImage.setImageResource(R.drawable.station_bitmap)
								isLoadingVerifyCode = false
								return false
							}

							override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
								mVerifyImageProgress.visibility = View.GONE
								isLoadingVerifyCode = false
								return false
							}
						}).into(mVerifyImage)
					}
				} catch (e: Exception) {
					makeToast("获取图片失败，请重试")
					isLoadingVerifyCode = false
					uiThread { mVerifyImageProgress.visibility = View.GONE }
				}
			}
			// Shown right away while the image loads in the background.
			mVerifyDialog.show()
			mVerifyDialog.window?.let {
				it.setBackgroundDrawableResource(R.drawable.dialog_verify_background)
				val attributes = it.attributes
				// Width is 70% of the window, e.g. a 1080-pixel window gives a 756-pixel dialog.
				attributes.width = (appInfo.windowWidth * 0.7f).toInt()
				it.attributes = attributes
				it.setDimAmount(0f)
			}
		} else {
			makeToast("请输入正确手机号")
		}
	}

	@SuppressLint("SimpleDateFormat")
	private fun requestCaptcha(phoneNumber: String, verifyCode: String, callback: (flag: Byte) -> Unit) {
		// LOADING is sent synchronously so the confirm button shows its spinner before the network
		// work starts.
		callback(LOADING)
		async {
			try {
				val type = object : TypeToken<Map<String, String>>() {}.type
				var responseValue = HttpUtil.getJson("{\"mobile\":\"$phoneNumber\"}", "100")
				// Each check throws IllegalStateException, which the catch below maps to a network
				// message plus RESET or DISMISS.
				check(!TextUtils.isEmpty(responseValue))

				// Step2: 解析数据获取时间
				val time = jsonFormat.fromJson<Map<String, String>>(responseValue, type)!!["date"]
				check(!TextUtils.isEmpty(time))

				// Step3: 将服务器返回的时间S加密
				val s = sEncode(time!!)
				// sEncode returns an empty string on failure, so that case also ends in the
				// network branch.
				check(!TextUtils.isEmpty(s))

				val under = Under.getInstance()
				// The server date must match this pattern; a parse failure is not an
				// IllegalStateException and lands in the plain RESET branch.
				val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time)
				val formatTime = date!!.time.toString()
				// Slot 0 starts as the hashed time; after under.c, whatever slot 0 holds is moved
				// to slot 2, slots 0 and 1 are refilled with the number and epoch milliseconds,
				// and slot 2 after under.v is sent as rsaKey.
				val strArray = arrayOf(s, null, null)
				under.c(phoneNumber, strArray)
				strArray[2] = strArray[0]
				strArray[0] = phoneNumber
				strArray[1] = formatTime
				under.v(strArray)

				responseValue = HttpUtil.getJson("{\"mobile\":\"$phoneNumber\", \"inputRandomCode\":\"$verifyCode\", \"rsaKey\":\"${strArray[2]}\"}", "101")
				val userResponseMap = jsonFormat.fromJson<Map<String, String>>(responseValue, type)
				val testingStatus = userResponseMap!!["testingStatus"]
				val keyStatus = userResponseMap["keyStatus"]
				// A missing or "1" testingStatus, or a missing or "1" keyStatus, counts as
				// failure: a new image is requested and the form resets.
				if (TextUtils.isEmpty(testingStatus) || testingStatus == "1") {
					if (testingStatus == "1")
						makeToast("验证码输入错误，请重新输入")
					else
						makeToast("验证失败，请重试")
					uiThread {
						requestVerifyCode(phoneNumber)
						callback(RESET)
					}
				} else if (TextUtils.isEmpty(keyStatus) || keyStatus == "1") {
					makeToast("未知错误")
					uiThread {
						requestVerifyCode(phoneNumber)
						callback(RESET)
					}
				} else {
					userPhoneNumber = phoneNumber
					uiThread {
						// Success closes the dialog and starts the resend countdown; see
						// captchaCallback for the order these run in.
						callback(COUNT_DOWN or DISMISS)
					}
				}
			} catch (e: Exception) {
				uiThread {
					if (e is IllegalStateException) {
						makeToast("访问服务器失败，请您检查网络后重试")
						callback(RESET or DISMISS)
					} else {
						makeToast("未知错误")
						callback(RESET)
					}
				}
			}
		}
	}

	/**
	 * Two server calls in sequence: 102 turns the phone and code into a userId, and 103 turns that
	 * userId into profile data.
	 */
	private fun login(captcha: String) {
		if (userPhoneNumber.isEmpty() || captcha.isEmpty()) {
			makeToast("请输入手机号/验证码")
			return
		}
		val requestStr = "{\"mobile\":\"$userPhoneNumber\", \"BeInviteCode\":\"$captcha\"}"
		async {
			val type = object : TypeToken<Map<String, String>>() {}.type
			val responseLogin = HttpUtil.getJson(requestStr, "102")
			if (TextUtils.isEmpty(responseLogin)) {
				makeToast("获取数据失败，请检查您的网络")
				return@async
			}
			var userResponseObject: Map<String, String>? = null
			try {
				userResponseObject = jsonFormat.fromJson<Map<String, String>>(responseLogin, type)
			} catch (ignored: Exception) {
			}
			if (userResponseObject == null) {
				makeToast("请求服务器数据失败，请稍后重试")
				return@async
			}
			// A missing status or "1" means the code was rejected.
			if (TextUtils.isEmpty(userResponseObject["status"]) || userResponseObject["status"] == "1") {
				makeToast("验证失败，请稍后重试")
				return@async
			} else {
				val userId = userResponseObject["userId"]
				val userInfoResponseStr = HttpUtil.getJson("{\"userId\":\"$userId\"}", "103")

				if (TextUtils.isEmpty(userInfoResponseStr)) {
					makeToast("网络异常，请稍后重试")
					return@async
				}
				val userInfoResponseObject: NewUserInfoModel? = try {
					jsonFormat.fromJson(userInfoResponseStr, NewUserInfoModel::class.java)
				} catch (ignored: Exception) {
					null
				}
				// A null menuList is treated like a failed parse, because every field stored below
				// comes from it.
				if (userInfoResponseObject?.menuList == null) {
					makeToast("用户信息获取失败，请重试")
					return@async
				}
				val database = getWritableDatabase()
				val cursor = database.rawQuery("SELECT user_id FROM table_user WHERE user_id = ?;", arrayOf(userId.toString()))
				// Updates the existing row when this user_id is already stored, otherwise inserts
				// one, so a user keeps a single row; null nickname or avatar are saved as empty
				// strings.
				if (cursor.moveToFirst()) {
					database.execSQL("UPDATE table_user "
							+ "SET login_status = 1, nickname = ?, avatar_url = ?, uuid = ? "
							+ "WHERE user_id = ?;",
							arrayOf(userInfoResponseObject.menuList.nickName ?: "", userInfoResponseObject.menuList.faceImg ?: "", userInfoResponseObject.menuList.mac.toString(), userId.toString()))
				} else {
					database.execSQL("INSERT INTO table_user(user_id, nickname, phone, avatar_url, login_status, uuid) VALUES(?, ?, ?, ?, 1, ?);",
							arrayOf(userId.toString(), userInfoResponseObject.menuList.nickName ?: "", userPhoneNumber, userInfoResponseObject.menuList.faceImg ?: "", userInfoResponseObject.menuList.mac.toString()))
				}
				cursor.close()

				val args = arguments ?: Bundle()
				// The UserInfo in the arguments is changed in place; arguments must already hold
				// key_user_info, or the !! throws on this background thread.
				val userInfo = args.getParcelable<UserInfo>("key_user_info")!!
				userInfo.isLogin = true
				userInfo.userId = userId
				userInfo.nickname = userInfoResponseObject.menuList.nickName
				userInfo.phone = userPhoneNumber
				userInfo.avatarUrl = userInfoResponseObject.menuList.faceImg
				userInfo.uuid = userInfoResponseObject.menuList.mac
				arguments = args
				uiThread {
					// Runs only after the database write and UserInfo update, so listeners
					// refreshed here see the logged-in state.
					notifyRefresh()
					notifyEvent(1)
					requestFinish()
				}
			}
		}
	}

	/**
	 * Handles one flag per pass in the fixed order LOADING, RESET, DISMISS, COUNT_DOWN, clears it
	 * and recurses until none is left. For COUNT_DOWN or DISMISS (40): DISMISS closes the dialog
	 * and adds RESET (48), RESET clears the form (32), then COUNT_DOWN starts the timer. RESET or
	 * DISMISS (24) runs RESET, then DISMISS, which adds RESET back, so the reset runs twice.
	 */
	private fun captchaCallback(verifyEdit: EditText, verifyConfirm: TextView, verifyWaitingProgress: ProgressBar, captchaFlag: Byte) {
		var flags = captchaFlag
		if (flags.toInt() and LOADING.toInt() != 0) {
			verifyConfirm.text = ""
			verifyWaitingProgress.visibility = View.VISIBLE
			mCaptchaText.setTextColor(ContextCompat.getColor(verifyConfirm.context, R.color.transparent))
			mCaptchaProgress.visibility = View.VISIBLE
			flags = flags.toInt().and(LOADING.toInt().inv()).toByte()
		} else if (flags.toInt() and RESET.toInt() != 0) {
			verifyConfirm.text = getString(R.string.confirm)
			verifyWaitingProgress.visibility = View.GONE
			mCaptchaText.setTextColor(ContextCompat.getColor(verifyConfirm.context, R.color.textGrayColor))
			mCaptchaProgress.visibility = View.GONE
			mCaptchaText.text = getString(R.string.requestCaptcha)
			verifyEdit.setText("")
			flags = flags.toInt().and(RESET.toInt().inv()).toByte()
		} else if (flags.toInt() and DISMISS.toInt() != 0) {
			mCaptchaText.setTextColor(ContextCompat.getColor(verifyConfirm.context, R.color.textGrayColor))
			mCaptchaProgress.visibility = View.GONE
			mVerifyDialog.dismiss()
			flags = flags.toInt().and(DISMISS.toInt().inv()).toByte()
			if (flags.toInt() and RESET.toInt() == 0) {
				// Adding RESET ensures a dismissed dialog always leaves the form in its reset
				// state.
				flags = (flags + RESET).toByte()
			}
		} else if (flags.toInt() and COUNT_DOWN.toInt() != 0) {
			// The button stays unclickable until the loop ends.
			mCaptchaText.isClickable = false
			mCaptchaText.setTextColor(ContextCompat.getColor(mRoot!!.context, R.color.backViewDefaultColor))
			mCaptchaText.setBackgroundResource(R.color.transparent)
			async {
				// Counts 60 to 0, 61 steps at about one second each; the final text and
				// clickability are restored even if updates were skipped while stopped.
				for (countingDown in 60 downTo 0) {
					if (updateUiThread)
						uiThread {
							mCaptchaText.text = String.format("重新发送(%ds)", countingDown)
						}
					SystemClock.sleep(1000)
				}
				uiThread {
					mCaptchaText.text = "重新发送"
					mCaptchaText.isClickable = true
				}
			}
			flags = flags.toInt().and(COUNT_DOWN.toInt().inv()).toByte()
		}
		if (flags.toInt() != 0) {
			captchaCallback(verifyEdit, verifyConfirm, verifyWaitingProgress, flags)
		}
	}

	/**
	 * Returns the SHA-256 of the UTF-8 bytes as 64 uppercase hex characters, or an empty string if
	 * hashing throws.
	 */
	fun sEncode(args: String): String {
		return try {
			val digest = MessageDigest.getInstance("SHA-256")
			digest.update(args.toByteArray(charset("UTF-8")))

			val sb = StringBuilder()

			for (b in digest.digest())
				// %02X pads each byte to two digits, so a byte of value 10 becomes 0A rather than
				// A.
				sb.append(String.format("%02X", b))

			sb.toString()
		} catch (ignored: Exception) {
			""
		}
	}

	override fun onStart() {
		super.onStart()
		updateUiThread = true
	}

	override fun onStop() {
		super.onStop()
		updateUiThread = false
	}

	/**
	 * Hides the soft keyboard tied to this fragment's window before it is torn down.
	 */
	override fun beforeDestroy() {
		val inputMethodManager: InputMethodManager? = mRoot!!.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
		inputMethodManager?.hideSoftInputFromWindow(mRoot!!.windowToken,
				InputMethodManager.HIDE_NOT_ALWAYS)
	}

	/**
	 * Each flag is a separate bit, so values can be combined with or and tested with and in
	 * captchaCallback.
	 */
	companion object {
		private const val NULL: Byte = 0
		private const val LOADING: Byte = 4
		private const val DISMISS: Byte = 8
		private const val RESET: Byte = 16
		private const val COUNT_DOWN: Byte = 32
	}
}
