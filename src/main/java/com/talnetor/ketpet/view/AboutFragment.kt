/*
 * Page on the shared text_page layout whose back view carries the title and calls requestFinish on
 * tap. The content shows the app name and APP_VERSION separated by a space, which the tests expect
 * to end in v1.01.
 */
package com.talnetor.ketpet.view

import android.view.View
import android.widget.TextView
import com.talnetor.ketpet.R
import com.talnetor.ketpet.common.APP_VERSION
import com.talnetor.ketpet.common.BackView
import com.talnetor.ketpet.common.Fragment

class AboutFragment : Fragment() {

    override fun getLayoutId(): Int = R.layout.text_page

    override fun initWidget(root: View) {
        root.findViewById<BackView>(R.id.back).apply {
            text = "关于我们"
            setOnClickListener { requestFinish() }
        }
        root.findViewById<TextView>(R.id.content).text =
            String.format("%s %s", getString(R.string.app_name), APP_VERSION)
    }
}
