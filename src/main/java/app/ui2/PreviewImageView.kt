package app.ui2

import android.content.Context

/** The picture shown in an image preview dialog (ImageLoadContinuation), zoomed by pinching. */
class PreviewImageView(context: Context) : ImageTarget(context)
