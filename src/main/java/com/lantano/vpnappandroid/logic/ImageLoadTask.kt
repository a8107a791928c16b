/*
 * Loads a country's flag into an ImageView with Picasso on construction, using the lowercased code
 * in the file name.
 */
package com.lantano.vpnappandroid.logic

import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.lantano.vpnappandroid.R

class ImageLoadTask(private val code: String, imageView: ImageView) {

    init {
        val url = "https://cdn.example/assets/app_images/country_flags/ic_list_${code.toLowerCase()}.png"
        Picasso.get().load(url).placeholder(R.drawable.placeholder_flag).into(imageView)
    }
}
