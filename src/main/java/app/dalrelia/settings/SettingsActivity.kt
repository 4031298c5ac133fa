package app.dalrelia.settings

import androidx.appcompat.app.AppCompatActivity

// SKELETON: replaced by the work on this screen.
class SettingsActivity : AppCompatActivity()
