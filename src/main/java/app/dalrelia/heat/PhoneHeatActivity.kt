package app.dalrelia.heat

import androidx.appcompat.app.AppCompatActivity

// SKELETON: replaced by the work on this screen.
class PhoneHeatActivity : AppCompatActivity()
