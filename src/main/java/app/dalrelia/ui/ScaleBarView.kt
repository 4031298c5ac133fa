package app.dalrelia.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

// SKELETON: replaced by the camera screen work.
class ScaleBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
