package app.ui2

import android.content.Context
import android.widget.ImageView

/** The picture shown in an image preview dialog (ImageLoadContinuation). */
class PreviewImageView(context: Context) : ImageView(context)
