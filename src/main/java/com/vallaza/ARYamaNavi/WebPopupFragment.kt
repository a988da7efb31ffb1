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
     * Fragments are re-created through this constructor, so a restored popup gets an empty title
     * and URL. The other constructor's values are not saved.
     */
    constructor() {
        title = ""
        url = ""
    }
    constructor(_title: String, _url: String) {
        title = _title
        url = _url
    }

    private var title: String
    private var url: String

    /**
     * Cleared in onDestroyView. binding throws outside the view's lifetime.
     */
    private var _binding: WebScreenBinding? = null
    private val binding get() = _binding!!
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = WebScreenBinding.inflate(inflater, container, false)
        val root: ConstraintLayout = binding.root


        binding.toolbar.title = title
        binding.webView.loadUrl(url)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.black))
    }

}
