/*
 * Shows a fixed privacy notice on the text_page layout that AboutFragment also uses, under a
 * titled back view whose tap calls requestFinish.
 */
package com.talnetor.ketpet.view

import android.view.View
import android.widget.TextView
import com.talnetor.ketpet.R
import com.talnetor.ketpet.common.BackView
import com.talnetor.ketpet.common.Fragment

class PrivacyFragment : Fragment() {

    override fun getLayoutId(): Int = R.layout.text_page

    override fun initWidget(root: View) {
        root.findViewById<BackView>(R.id.back).apply {
            text = "隐私政策"
            setOnClickListener { requestFinish() }
        }
        root.findViewById<TextView>(R.id.content).text =
            "登录时我们使用您的手机号接收验证码，并在本机保存您的登录状态、昵称和练习答案。" +
                "练习成绩用于统计排名和打卡天数，不会用于其他用途。"
    }
}
