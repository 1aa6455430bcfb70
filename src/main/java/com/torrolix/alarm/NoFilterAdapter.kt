package com.torrolix.alarm

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter

// 자동완성 후보를 서버 검색 결과 그대로 보여 주는 어댑터 (입력 글자로 다시 거르지 않는다).
class NoFilterAdapter(ctx: Context, private val labels: List<String>) :
    ArrayAdapter<String>(ctx, android.R.layout.simple_dropdown_item_1line, labels) {
    /**
     * The filter always returns every label, so typed text never narrows the server's suggestions.
     */
    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) =
            FilterResults().apply { values = labels; count = labels.size }
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) = notifyDataSetChanged()
    }
}
