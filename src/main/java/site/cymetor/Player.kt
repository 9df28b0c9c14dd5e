/*
 * Shows a URL from the launching intent in a full-screen WebView that sends a caller-supplied user
 * agent and keeps all navigation inside itself. onCreate hides the system bars, configures the
 * WebView and loads the page without cache. onBackPressed needs two presses within five seconds;
 * the shared back flag links the first press to the delayed reset.
 */
package site.cymetor

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class Player : AppCompatActivity() {

    private lateinit var myWebView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {

        //hide navbar +  keep app in fullscreen constantly
        window.decorView.apply {
            // IMMERSIVE_STICKY lets a swipe reveal the bars briefly; they hide again on their own.
            systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }


        // toString() on a missing extra gives the text "null" rather than a Kotlin null, so both
        // values are always non-null Strings.
        val url = intent.getStringExtra("url").toString()
        val userAgent = intent.getStringExtra("userAgent").toString()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_player)
        myWebView = findViewById(R.id.webview)

        // Configura o WebViewClient para lidar com URLs
        myWebView.webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView's own handling after the same URL is loaded here,
            // so links never leave for an external browser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Mantém toda a navegação dentro do WebView
                myWebView.loadUrl(url)
                return true
            }
        }
        //fix white flash while loading page
        myWebView.setBackgroundColor(Color.TRANSPARENT)

        myWebView.webChromeClient = WebChromeClient()

        // Habilita o acesso ao armazenamento e configura outras opções necessárias
        myWebView.settings.apply {
            userAgentString = userAgent
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            loadWithOverviewMode = true

            // Desativa o uso de dados em cache
            cacheMode = WebSettings.LOAD_NO_CACHE
            setDomStorageEnabled(true)
            javaScriptEnabled = true
        }
        // Together with LOAD_NO_CACHE, clearing disk files as well makes each page come from the
        // network.
        myWebView.clearCache(true)
        // Carrega a URL fornecida
        myWebView.loadUrl(url)
    }

    /**
     * Stays true for five seconds after a first back press. For example, presses at 0 s and 3 s
     * exit, while a second press at 6 s only shows the toast again.
     */
    var back =  false
    override fun onBackPressed(){
        if(back){
            // Detaching the WebView from its parent before destroy() keeps the layout from holding
            // a destroyed view.
            runOnUiThread {
                (myWebView.parent as? ViewGroup)?.removeView(myWebView)
                myWebView.destroy()
            }
            finish()
        }else {
            back=true
            Toast.makeText(this, "Aperte novamente para voltar", Toast.LENGTH_SHORT).show()

            // Each first press posts its own reset. A press made just before an older reset fires
            // can therefore lose its flag early.
            Handler(Looper.getMainLooper()).postDelayed({ back = false }, 5000)

        }
    }
}
