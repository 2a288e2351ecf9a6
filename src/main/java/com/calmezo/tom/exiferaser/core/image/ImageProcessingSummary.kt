/*
 * Parcelable record of one processed image. writeToParcel and CREATOR must handle the same fields
 * in the same order: name, extension, author, uri, usePrimary as an int, then the profile's enum
 * name.
 */
package com.calmezo.tom.exiferaser.core.image

import android.graphics.ColorSpace
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

// What one processed image ended as; extension holds the MIME type.
data class ImageProcessingSummary(
    val name: String?,
    val extension: String?,
    val author: String?,
    val uri: Uri,
    val usePrimary: Boolean,
    val colorSpaceProfile: ColorSpace.Named?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(extension)
        parcel.writeString(author)
        uri.writeToParcel(parcel, flags)
        // Any non-zero int reads back as true.
        parcel.writeInt(if (usePrimary) 1 else 0)
        // The profile goes by its enum name.
        parcel.writeString(colorSpaceProfile?.name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageProcessingSummary> {
            // A null profile name reads back as null. A name that matches no ColorSpace.Named
            // constant makes valueOf throw IllegalArgumentException.
            override fun createFromParcel(parcel: Parcel) = ImageProcessingSummary(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                Uri.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0,
                parcel.readString()?.let { ColorSpace.Named.valueOf(it) }
            )

            override fun newArray(size: Int) = arrayOfNulls<ImageProcessingSummary>(size)
        }
    }
}
