/*
 * Runs MainActivity under Robolectric and checks which portal URLs its WebView loads, what it
 * keeps in its preferences and how it sends the push token. Portal answers every https request of
 * the JVM from a loopback HTTP server and records each request, so the push-token tests can read
 * what was posted and pick the reply status. Each test builds the activity through start, which
 * drives it to resumed and runs pending main-looper work. Tests then call the WebView clients
 * directly and read results from the shadowed WebView, the preferences and the progress bar.
 */
package com.welbedor.oplus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Answers for https://portal.example on loopback: every https URL of this JVM goes to it. */
object Portal {
  /**
   * Volatile because the server thread reads it while tests set it; the value outlives each test,
   * so a test that needs success sets 200 itself.
   */
  @Volatile var status = 200
  /**
   * Each entry reads "METHOD path body"; a blocking queue lets a test poll with a timeout for a
   * request made on another thread.
   */
  val requests = LinkedBlockingQueue<String>()
  /**
   * Port 0 lets the system pick a free port, read back later through server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      requests.add("${exchange.requestMethod} ${exchange.requestURI.path} ${String(exchange.requestBody.readBytes())}")
      // 2 is the byte length of the "ok" body written next.
      exchange.sendResponseHeaders(status, 2)
      exchange.responseBody.use { it.write("ok".toByteArray()) }
    }
    start()
  }

  /**
   * Runs after server is built, so its port is known; the redirect exists only from the first
   * access to Portal on, and a JVM accepts such a factory only once.
   */
  init {
    URL.setURLStreamHandlerFactory { protocol ->
      if (protocol != "https") null else object : URLStreamHandler() {
        // Keeps the path and query from u.file but drops the host, so any https host reaches the
        // loopback server over plain http; returning null for other protocols leaves their default
        // handlers in place.
        override fun openConnection(u: URL) = URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
      }
    }
  }
}

/** The host's part of FileChooserParams.parseResult, which has no system WebView under Robolectric. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
  companion object {
    /**
     * Gives a one-element array only for RESULT_OK with a data URI; a cancel or empty result gives
     * null, which the file-chooser test expects to reach its callback.
     */
    @JvmStatic @Implementation
    fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
      if (resultCode == Activity.RESULT_OK && data?.data != null) arrayOf(data.data!!) else null
  }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val context = RuntimeEnvironment.getApplication()

  private fun start(intent: Intent): MainActivity {
    // setup() takes the activity through create, start, resume and visible; idling the looper then
    // runs the work posted during those steps.
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    ShadowLooper.idleMainLooper()
    return activity
  }

  /**
   * The !! fails the test if the manifest declares no launcher activity.
   */
  private fun launch() = start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

  /**
   * The file name "MainActivity" matches the one Activity.getPreferences uses for this class, so
   * the activity and saved() see these values; commit() writes synchronously before the activity
   * is built.
   */
  private fun saveSession(id: String, token: String) =
    context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("userID", id).putString("token", token).commit()

  private fun MainActivity.web() = shadowOf(findViewById<WebView>(R.id.webView))
  private fun MainActivity.saved(key: String) = getPreferences(Context.MODE_PRIVATE).getString(key, null)
  private fun MainActivity.progress() = findViewById<ProgressBar>(R.id.progressBar).visibility

  /** Idles the main looper until [condition] holds, for 10 s at most. */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    // Sleeping lets other threads progress, and each idle runs whatever they or timers have posted
    // to the main looper by then.
    while (!condition() && System.currentTimeMillis() < end) {
      Thread.sleep(50)
      ShadowLooper.idleMainLooper()
    }
    // Checks once more so a timeout fails the test instead of returning quietly.
    assertTrue(condition())
  }

  @Test
  fun startWithoutSessionLoadsJoinPageAndGetsPushToken() {
    val activity = launch()
    assertEquals("https://portal.example/join?Android=1", activity.web().lastLoadedUrl)
    assertEquals(View.VISIBLE, activity.progress())
    assertNotEquals("", activity.pushToken)
  }

  @Test
  fun startWithSavedSessionLoadsDashboard() {
    saveSession("42", "tok")
    assertEquals("https://portal.example/dashboard/42?t=tok", launch().web().lastLoadedUrl)
    // An empty token leaves the t query out entirely.
    saveSession("43", "")
    assertEquals("https://portal.example/dashboard/43", launch().web().lastLoadedUrl)
  }

  @Test
  fun deepLinkSavesSessionAndLoadsDashboard() {
    val link = Intent(Intent.ACTION_VIEW, Uri.parse("oplus://dashboard/7?t=abc"))
    // Confirms the manifest routes the oplus link to MainActivity before the test starts it
    // directly.
    assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
    val activity = start(link)
    assertEquals("7", activity.saved("userID"))
    assertEquals("abc", activity.saved("token"))
    assertEquals("https://portal.example/dashboard/7?t=abc", activity.web().lastLoadedUrl)

    // A host other than dashboard saves nothing: the session from the first link stays and its
    // dashboard is loaded.
    val other = start(Intent(Intent.ACTION_VIEW, Uri.parse("oplus://other/8?t=xyz")))
    assertEquals("7", other.saved("userID"))
    assertEquals("https://portal.example/dashboard/7?t=abc", other.web().lastLoadedUrl)
  }

  @Test
  fun pageStartRedirectsToAndroidPagesAndShowsProgressAfterTwoSeconds() {
    val activity = launch()
    val webView = activity.findViewById<WebView>(R.id.webView)
    val client = activity.web().webViewClient
    // Login, join and the bare site root are each reloaded as their Android=1 page; the root maps
    // to join.
    for ((page, expected) in listOf("/login" to "login", "/join" to "join", "" to "join")) {
      client.onPageStarted(webView, "https://portal.example$page", null)
      assertEquals("https://portal.example/$expected?Android=1", activity.web().lastLoadedUrl)
    }
    // Before any page has finished, /news is also sent to the join page.
    client.onPageStarted(webView, "https://portal.example/news", null)
    assertEquals("https://portal.example/join?Android=1", activity.web().lastLoadedUrl)

    client.onPageFinished(webView, "https://portal.example/join?Android=1")
    client.onPageStarted(webView, "https://portal.example/news", null)
    // Right after the start the bar stays hidden and turns visible only after a delay, so the test
    // waits in real time; onPageFinished hides it again.
    ShadowLooper.idleMainLooper()
    assertEquals(View.GONE, activity.progress())
    waitFor { activity.progress() == View.VISIBLE }
    client.onPageFinished(webView, "https://portal.example/news")
    assertEquals(View.GONE, activity.progress())
  }

  @Test
  fun finishedDashboardBecomesSavedSession() {
    val activity = launch()
    // The user ID is the segment after dashboard, with further path segments allowed after it.
    activity.web().webViewClient.onPageFinished(activity.findViewById(R.id.webView), "https://portal.example/dashboard/99/home")
    assertEquals("99", activity.saved("userID"))
  }

  @Test
  fun finishedDashboardSendsPushToken() {
    saveSession("42", "tok")
    val activity = launch()
    // Reset because another test sets 500; the queue is cleared of requests left by earlier work.
    Portal.status = 200
    Portal.requests.clear()
    activity.web().webViewClient.onPageFinished(activity.findViewById(R.id.webView), activity.web().lastLoadedUrl)
    val request = Portal.requests.poll(10, TimeUnit.SECONDS)!!
    // The form body holds no spaces, so the last space splits method and path from the body.
    assertEquals("POST /dashboard/42/push_token", request.substringBeforeLast(" "))
    // A set makes the check independent of field order, and the filter drops blank pieces such as
    // one left by a trailing &.
    assertEquals(setOf("fcm=${activity.pushToken}", "t=tok"), request.substringAfterLast(" ").split("&").filter(String::isNotEmpty).toSet())
    // pushSent is set only after the reply arrives on another thread, hence the wait.
    waitFor { activity.pushSent }
    assertEquals("42", activity.saved("userID"))
  }

  @Test
  fun pushTokenNeedsUserTokenAndSuccessReply() {
    saveSession("42", "")
    val activity = launch()
    Portal.requests.clear()
    activity.sendPushToken()
    // With an empty user token no request is sent at all.
    assertNull(Portal.requests.poll(500, TimeUnit.MILLISECONDS))

    activity.userToken = "tok"
    Portal.status = 500
    activity.sendPushToken()
    // A 500 reply is logged under tag DEB and leaves pushSent false.
    waitFor { ShadowLog.getLogsForTag("DEB").any { it.msg.startsWith("Error Response") } }
    assertFalse(activity.pushSent)
  }

  @Test
  @Config(shadows = [ShadowFileChooserParams::class])
  fun fileChooserHandsPickedFileToPage() {
    val activity = launch()
    val webView = activity.findViewById<WebView>(R.id.webView)
    val params = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("*/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }
    val picked = mutableListOf<Array<Uri>?>()
    val file = Uri.parse("content://files/1")
    // The first round picks a file, the second cancels with no data; each opens the chooser for
    // REQUEST_SELECT_FILE and feeds the result back through receiveResult.
    for ((result, data) in listOf(Activity.RESULT_OK to Intent().setData(file), Activity.RESULT_CANCELED to null)) {
      assertTrue(activity.web().webChromeClient.onShowFileChooser(webView, { picked.add(it) }, params))
      val chooser = shadowOf(activity).nextStartedActivityForResult
      assertEquals(REQUEST_SELECT_FILE, chooser.requestCode)
      shadowOf(activity).receiveResult(chooser.intent, result, data)
    }
    assertEquals(listOf(file), picked[0]!!.toList())
    assertNull(picked[1])

    // With activity checking on, nothing resolves the chooser intent and starting it fails, so
    // onShowFileChooser returns false and shows the error toast.
    shadowOf(context).checkActivities(true)
    assertFalse(activity.web().webChromeClient.onShowFileChooser(webView, { picked.add(it) }, params))
    assertEquals("ファイルが開けませんでした", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun backGoesBackInWebView() {
    val activity = launch()
    // With two history entries, a back press is expected to call goBack once on the WebView.
    activity.web().pushEntryToHistory("https://portal.example/join?Android=1")
    activity.web().pushEntryToHistory("https://portal.example/news")
    activity.onBackPressed()
    assertEquals(1, activity.web().goBackInvocations)
  }
}
