/*
 * A popup fragment that shows a toolbar title and a WebView loading a URL, built through view
 * binding. onCreateView prefers the title and URL stored in the arguments, so a re-created
 * fragment shows the same page. The binding exists only between onCreateView and onDestroyView,
 * and the root view gets a black background once it is created.
 */
package com.vallaza.ARYamaNavi

import app.binding.WebScreenBinding
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

class WebPopupFragment : PopupFragment {
    /**
     * Fragments are re-created through this constructor. The other constructor keeps its values
     * in the arguments, which the restored popup reads back in onCreateView.
     */
    constructor() {
        title = ""
        url = ""
    }
    constructor(_title: String, _url: String) {
        title = _title
        url = _url
        arguments = Bundle().apply { putString("title", _title); putString("url", _url) }
    }

    private var title: String
    private var url: String

    private var _binding: WebScreenBinding? = null
    /**
     * This throws if used outside the view's lifetime, because _binding is null then.
     */
    private val binding get() = _binding!!
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = WebScreenBinding.inflate(inflater, container, false)
        val root: ConstraintLayout = binding.root


        // getString's defaults keep the constructor values when a key is missing from the
        // arguments.
        arguments?.let { title = it.getString("title", title); url = it.getString("url", url) }
        binding.toolbar.title = title
        binding.webView.loadUrl(url)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This drops the view references once the view is destroyed, while the fragment itself may
        // live on.
        _binding = null
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
    }

}
