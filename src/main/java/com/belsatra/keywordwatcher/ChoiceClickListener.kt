/*
 * Forwards a choice-button click to MainActivity.onChoiceButtonClick, passing the choice map, key,
 * three buttons and items captured at construction, plus the view.
 */
package com.belsatra.keywordwatcher

import android.view.View
import android.widget.Button

/**
 * The nested map is stored by reference, so any changes made through it are shared with its owner.
 */
class ChoiceClickListener(
    private val choiceMap: MutableMap<String, MutableMap<String, MutableList<String>>>,
    private val key: String,
    private val firstButton: Button,
    private val secondButton: Button,
    private val thirdButton: Button,
    private val items: List<String>
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onChoiceButtonClick(choiceMap, key, firstButton, secondButton, thirdButton, items, view)
    }
}
