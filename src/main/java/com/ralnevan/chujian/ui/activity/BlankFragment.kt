/*
 * Shows a titled placeholder fragment. newInstance stores the name in the arguments bundle under
 * ArgumentUtil.TITLE, checkParams reads it back into name, and initUI writes it into tv_name. When
 * the name equals "我的", a long press on that label opens a confirmation dialog whose right button
 * clears Cacher and exits the app.
 */
package com.ralnevan.chujian.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.hm.library.app.Cacher
import com.hm.library.base.BaseFragment
import com.hm.library.ui.resource.view.BaseDialog
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import org.jetbrains.anko.sdk27.coroutines.onLongClick

class BlankFragment(override var layoutResID: Int = R.layout.fragment_blank) : BaseFragment() {

    companion object {

        fun newInstance(name: String): BlankFragment {
            val fragment = BlankFragment()
            val bundle = Bundle()
            bundle.putString(ArgumentUtil.TITLE, name)
            fragment.arguments = bundle
            return fragment
        }
    }

    var name: String? = null

    override fun checkParams(): Boolean {
        // Arguments are read null-safely, so a fragment built without newInstance gets a null
        // name, and checkParams still returns true so setup continues.
        name = arguments?.getString(ArgumentUtil.TITLE)
        return true
    }

    override fun initUI() {
        // The view!! means initUI must run only after the fragment's view exists.
        val tvName = view!!.findViewById(R.id.tv_name) as TextView
        tvName.text = name
        if(name == "我的") {
            val tvName = view!!.findViewById(R.id.tv_name) as TextView
            // long press on the "mine" page asks to log out
            tvName.onLongClick {
                BaseDialog(context!!, R.layout.v_my_base_dialog)
                    .builder.create().setTitle("请确认").setMessage("您真的要退出登录吗？")
                    .setCancelable(true).setCanceledOnTouchOutside(true)
                    .setOnLeftClickListener("取消", View.OnClickListener {})
                    .setOnRightClickListener("退出", View.OnClickListener {
                        Cacher.clear()
                        App.instance.exit()
                    })
                    .show()
            }
        }
        super.initUI()
    }
}
