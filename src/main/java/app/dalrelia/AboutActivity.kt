package app.dalrelia

import androidx.appcompat.app.AppCompatActivity

// SKELETON: replaced by the work on this screen.
class AboutActivity : AppCompatActivity()
