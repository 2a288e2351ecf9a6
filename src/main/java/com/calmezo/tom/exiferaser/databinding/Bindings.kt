/*
 * Typed view holders: each bind takes an inflated layout root and finds its children by id once,
 * so screens keep direct references instead of repeating lookups. Both fragment bindings nest the
 * small app bar, bound from their child with id appbar_small_action.
 */
package com.calmezo.tom.exiferaser.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toolbar
import com.calmezo.tom.exiferaser.R

// The screens' views, looked up once.

class AppbarSmallActionBinding(val root: View, val toolbar: Toolbar, val share: ImageButton) {
    companion object {
        // The toolbar is the layout's root, whose id an include may replace.
        fun bind(view: View) = AppbarSmallActionBinding(view, view as Toolbar, view.findViewById(R.id.share))
    }
}

/**
 * Views of the processing screen; bind must get a view whose subtree has all five ids.
 */
class FragmentImageProcessingBinding(
    val root: View,
    val appbarSmallAction: AppbarSmallActionBinding,
    val image: ImageView,
    val heading: TextView,
    val subheading: TextView,
    val details: Button,
) {
    companion object {
        fun bind(view: View) = FragmentImageProcessingBinding(
            view,
            AppbarSmallActionBinding.bind(view.findViewById(R.id.appbar_small_action)),
            view.findViewById(R.id.image),
            view.findViewById(R.id.heading),
            view.findViewById(R.id.subheading),
            view.findViewById(R.id.details),
        )
    }
}

/**
 * Views of the save-location screen. ImageSavePathSelectionFragment uses them to set the toolbar
 * title, hide the share button and attach the two buttons' click handlers.
 */
class FragmentImageSavePathSelectionBinding(
    val root: View,
    val appbarSmallAction: AppbarSmallActionBinding,
    val defaultPath: TextView,
    val selectFolder: Button,
    val useDefault: Button,
) {
    companion object {
        fun bind(view: View) = FragmentImageSavePathSelectionBinding(
            view,
            AppbarSmallActionBinding.bind(view.findViewById(R.id.appbar_small_action)),
            view.findViewById(R.id.default_path),
            view.findViewById(R.id.select_folder),
            view.findViewById(R.id.use_default),
        )
    }
}
