/*
 * Shows the app's version and three contact links; the toolbar's back arrow closes the screen.
 * Each link is handed to the system as a view intent, and a short toast appears when no installed
 * app can open the address.
 */
package app.dalrelia

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.dalrelia.databinding.ActivityAboutBinding

/** Versión, aviso de brillo relativo y enlaces (direcciones de ejemplo, ver README). */
class AboutActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.version.text = getString(R.string.about_version, BuildConfig.VERSION_NAME)
        binding.linkWeb.setOnClickListener { open(URL_WEB) }
        binding.linkMail.setOnClickListener { open(URL_MAIL) }
        binding.linkGithub.setOnClickListener { open(URL_CODE) }
    }

    /**
     * Only the three link listeners call this. The string is parsed as it stands, so a mailto
     * address opens a mail app and an https one opens a browser.
     */
    private fun open(uri: String) {
        // Without an app for the address (no browser or mail client) startActivity throws.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.about_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        // Neutral placeholders; the real addresses are not part of this code.
        const val URL_WEB = "https://example.com"
        const val URL_MAIL = "mailto:hola@example.com"
        const val URL_CODE = "https://example.com/codigo"
    }
}
