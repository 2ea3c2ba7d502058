/*
 * Hosts the portal in a full-screen WebView and keeps a stored user ID and token in step with the
 * dashboard pages the user reaches. On start it restores the saved session, takes in any ID and
 * token from a view intent, then loads the dashboard or the join page. The page client redirects
 * login and join URLs to their Android variants, and on each finished dashboard page it saves the
 * ID from the URL and posts the Firebase push token. The push token arrives asynchronously, so it
 * is only posted from a dashboard page that finishes after it is known.
 */
package com.welbedor.oplus

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import java.util.Timer
import java.util.TimerTask

import androidx.appcompat.app.AppCompatActivity

/**
 * Request code that ties the file chooser intent to its result in onActivityResult.
 */
const val REQUEST_SELECT_FILE = 100

class MainActivity : AppCompatActivity() {
  private var mUploadMessage: ValueCallback<Uri>? = null
  /**
   * Pending file chooser callback from the WebView, held until onActivityResult delivers the
   * picked files, or answered with null when a new chooser replaces it.
   */
  private var uploadMessage: ValueCallback<Array<Uri>>? = null
  /**
   * True between onPageStarted and onPageFinished; the delayed timer reads it to decide whether
   * the progress bar is still needed.
   */
  var loading: Boolean = false
  val domain: String = "https://portal.example"
  /**
   * Saved session values, read from preferences in onCreate and rewritten by updateSession; an
   * empty string means none.
   */
  var userID: String = ""
  var userToken: String = ""
  var pushToken: String = ""
  /**
   * Set only after the server answers the push token post, so a failed post is tried again on the
   * next dashboard page.
   */
  var pushSent: Boolean = false
  /**
   * Built on first use, so no queue exists until a push token is actually posted.
   */
  private val requestQueue by lazy { Volley.newRequestQueue(this) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    supportActionBar?.hide()

    CookieManager.getInstance().setAcceptCookie(true)

    findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
    findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()
    findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.d("DEB", "onPageStarted $url")
        loading = true

        // Shows the progress bar only if the page is still loading 2000 ms later, so quick loads
        // never flash it; the task runs on the timer thread, hence runOnUiThread, and cancels its
        // timer after its single run.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
          override fun run() {
            timer.cancel()
            if (loading) {
              runOnUiThread {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
              }
            }
          }
        }, 2000)
        // The rewritten URLs end in "?Android=1", so they do not match these checks again when
        // their own onPageStarted fires.
        if (url != null && url.endsWith("/login", ignoreCase = true)) {
          findViewById<WebView>(R.id.webView).loadUrl("$domain/login?Android=1")
        }
        if (url != null && url.endsWith("/join", ignoreCase = true)) {
          findViewById<WebView>(R.id.webView).loadUrl("$domain/join?Android=1")
        }
        // Matches only a URL ending in the domain text itself, such as the domain with no path;
        // one with a trailing slash does not.
        if (url != null && url.endsWith(domain, ignoreCase = true)) {
          findViewById<WebView>(R.id.webView).loadUrl("$domain/join?Android=1")
        }
        super.onPageStarted(view, url, favicon)
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        Log.d("DEB", "onPageFinished $url")
        loading = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        CookieManager.getInstance().acceptCookie()
        // Writes cookies to storage so the web session survives an app restart.
        CookieManager.getInstance().flush()
        if (url != null) {
          if (!pushSent && url.contains("dashboard")) {
            sendPushToken()
          }
          if (url.contains("dashboard")) {
            // Passes no token, so updateSession keeps the current token when the ID is unchanged.
            // A URL like ".../dashboard" with no slash after it yields an empty ID, which is then
            // saved.
            updateSession(extractUserID(url))
          }
        }
        super.onPageFinished(view, url)
      }
    }

    findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
      override fun onShowFileChooser(
        mWebView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
      ): Boolean {
        // Answers any earlier chooser with null before replacing it.
        if (uploadMessage != null) {
          uploadMessage!!.onReceiveValue(null)
          uploadMessage = null
        }
        uploadMessage = filePathCallback
        val intent = fileChooserParams.createIntent()
        try {
          startActivityForResult(intent, REQUEST_SELECT_FILE)
        } catch (e: Exception) {
          uploadMessage = null
          Toast.makeText(this@MainActivity, "ファイルが開けませんでした", Toast.LENGTH_SHORT).show()
          return false
        }
        return true
      }
    }

    findViewById<WebView>(R.id.webView).settings.databaseEnabled = true
    findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
    findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
    findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
    findViewById<WebView>(R.id.webView).settings.allowFileAccessFromFileURLs = true
    findViewById<WebView>(R.id.webView).settings.allowUniversalAccessFromFileURLs = true
    findViewById<WebView>(R.id.webView).settings.allowContentAccess = true
    findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
    findViewById<WebView>(R.id.webView).isLongClickable = false
    findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_DEFAULT

    // The same preferences file that updateSession writes.
    val preference = getPreferences(Context.MODE_PRIVATE)
    userID = preference.getString("userID", "") ?: ""
    userToken = preference.getString("token", "") ?: ""

    if (Intent.ACTION_VIEW == intent.action) {
      //受け取ったIntentからデータを取得する
      val data: Uri? = intent.data

      // A link with host "dashboard" carries the ID as its last path segment and the token in
      // query "t"; for example, path "/42" with "?t=abc" stores ID 42 and token abc before the
      // first page loads.
      if (data != null && data.host == "dashboard") {
        val id = data.lastPathSegment ?: ""
        val token = data.getQueryParameter("t") ?: ""
        updateSession(id, token)
      }
    }

    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    // The saved or intent-given session picks the start page: dashboard with token, dashboard
    // without it, or join.
    if (userID != "") {
      if (userToken != "") {
        // The token is masked in the log.
        Log.w("DEB", "loadUrl: /dashboard/$userID?t=***")
        findViewById<WebView>(R.id.webView).loadUrl("$domain/dashboard/$userID?t=$userToken")
      } else {
        Log.w("DEB", "loadUrl: /dashboard/$userID")
        findViewById<WebView>(R.id.webView).loadUrl("$domain/dashboard/$userID")
      }
    } else {
      Log.w("DEB", "loadUrl: /join")
      findViewById<WebView>(R.id.webView).loadUrl("$domain/join?Android=1")
    }

    // Completes asynchronously, possibly after several pages have already loaded.
    val instance = FirebaseInstanceId.getInstance()
    instance.instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
      override fun onComplete(task: Task<InstanceIdResult>) {
        if (!task.isSuccessful) {
          Log.w("DEB", "getInstanceId failed", task.exception)
          return
        }

        //  FCMに登録されているトークン（TOKEN）
        pushToken = task.result?.token ?: ""

        Log.d("DEB", "Push: $pushToken")
      }
    })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // parseResult yields null on cancel, and that null still answers the WebView so the next
    // chooser can open.
    if (requestCode != REQUEST_SELECT_FILE) return

    if (uploadMessage == null) return
    val results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
    uploadMessage?.onReceiveValue(results)
    uploadMessage = null
  }

  override fun onBackPressed() {
    // Back steps through WebView history first and leaves the activity only when none is left.
    if (findViewById<WebView>(R.id.webView).canGoBack()) {
      findViewById<WebView>(R.id.webView).goBack()
    } else {
      super.onBackPressed()
    }
  }

  fun updateSession(userID: String, token: String = "") {
    // Returns early when nothing would change. For example, updateSession("42") while 42 is saved
    // does nothing, while updateSession("7") sets ID 7 and clears the in-memory token.
    if (this.userID == userID && (token == "" || userToken == token)) return

    Log.d("DEB", "updateSession $userID")
    this.userID = userID
    userToken = token

    //SharedPreferenceをインスタンス化
    val pref = getPreferences(Context.MODE_PRIVATE)

    //SharedPreferenceにKeyとバリューを保存
    val editor = pref.edit()
    editor.putString("userID", userID)
    // An empty token is not written, so the stored token stays even though the field was cleared.
    if (token != "") editor.putString("token", userToken)
    editor.apply()
  }

  /**
   * Takes the segment after "dashboard/" up to the next "/" or "?"; for example,
   * ".../dashboard/42?t=x" gives "42", and a URL without "dashboard/" gives "".
   */
  fun extractUserID(url: String): String {
    val parts = url.split("dashboard/")
    if (parts.size == 1) return ""
    val segments = parts[1].split("/", "?")
    return segments[0]
  }

  fun sendPushToken() {
    // Posts only when the token, ID and session token are all known and no post has yet succeeded.
    if (pushToken == "") return
    if (pushSent) return
    if (userID == "") return
    if (userToken == "") return

    val url = "$domain/dashboard/$userID/push_token"
    val postRequest: StringRequest = object : StringRequest(Method.POST, url,
      Response.Listener<String> { response ->
        pushSent = true
        Log.d("DEB", "Response: $response")
      },
      Response.ErrorListener { error -> Log.e("DEB", "Error Response: $error") }
    ) {
      override fun getHeaders(): Map<String, String>? {
        val params = HashMap<String, String>()
        // Form encoding, matching the fcm and t fields that getParams supplies as the body.
        params["Content-Type"] = "application/x-www-form-urlencoded"
        return params
      }

      override fun getParams(): Map<String, String>? {
        val params = HashMap<String, String>()
        params["fcm"] = pushToken
        params["t"] = userToken
        return params
      }
    }

    requestQueue.add(postRequest)
  }
}
