package app.dalrelia.heat

import android.content.Context
import android.util.AttributeSet
import android.view.View

// SKELETON: replaced by the phone heat work.
class HeatGraphView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
