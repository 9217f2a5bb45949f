/*
 * Shows a remote page under a titled header, loading its URL in an embedded WebView and covering
 * the view with a loading or failure panel until the page is ready. RemoteWebPageScreen supplies
 * the screen frame and the header, and RemoteWebPageContent holds three pieces of state tied to
 * page.url: the display state, the live WebView and an error flag. The WebViewClient callbacks
 * drive that state: a start clears the flag, an error sets Failed, and a finish sets Loaded only
 * when no error was seen. The retry button reuses the held WebView to load the same URL again.
 */
package com.zalvoza.translator.shared

import android.graphics.Bitmap
import android.graphics.Color
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zalvoza.translator.app.RemoteLegalPage

@Composable
internal fun RemoteWebPageScreen(
    page: RemoteLegalPage,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AppInteractivePopGestureEnabled(enabled = false, onBack = onBack) {
        AppScreen(
            modifier = modifier,
            background = {
                Box(Modifier.fillMaxSize().background(AppColors.surfacePrimary))
            },
            content = {
                // The header is the page's only way back: the back gesture is off here.
                Column {
                    // The header gets the same onBack callback that is passed to the gesture
                    // wrapper.
                    AppPageHeader(title = page.title, onBack = onBack)
                    RemoteWebPageContent(page = page)
                }
            },
        )
    }
}

@Composable
internal fun RemoteWebPageContent(
    page: RemoteLegalPage,
    modifier: Modifier = Modifier,
) {
    // Keying remember on page.url resets all three states to a fresh Loading, no view and no error
    // whenever a different URL is passed in.
    var pageState by remember(page.url) { mutableStateOf(RemoteWebPageState.Loading) }
    var webView by remember(page.url) { mutableStateOf<WebView?>(null) }
    // Set when the current load reported an error, so that finishing the page does not mark it as loaded.
    var hasLoadError by remember(page.url) { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The factory loads page.url only once and update is empty. Keying on the URL therefore
        // makes a new URL build a new WebView, while the old one goes through onRelease.
        key(page.url) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)
                    setBackgroundColor(Color.TRANSPARENT)
                    settings.javaScriptEnabled = false
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                            // Each new load, including a retry, clears the flag, so an earlier
                            // failure cannot keep the page from reaching Loaded.
                            hasLoadError = false
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // If onPageFinished runs after an error in the same load, this guard
                            // keeps Failed from being overwritten with Loaded.
                            if (!hasLoadError) {
                                pageState = RemoteWebPageState.Loaded
                            }
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onReceivedError(
                            view: WebView?,
                            errorCode: Int,
                            description: String?,
                            failingUrl: String?,
                        ) {
                            super.onReceivedError(view, errorCode, description, failingUrl)
                            // The flag is set along with Failed so that the finish callback for
                            // this load sees it.
                            hasLoadError = true
                            pageState = RemoteWebPageState.Failed
                        }
                    }
                    // Keeping the reference lets the retry button reach the view that the factory
                    // built.
                    webView = this
                    loadUrl(page.url)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { releasedWebView ->
                releasedWebView.destroy()
                if (webView === releasedWebView) {
                    webView = null
                }
            },
            update = {},
        )
        }
        // The panels are drawn after the AndroidView in the same Box, so they sit on top of it and
        // hide the page until it loads.
        when (pageState) {
            RemoteWebPageState.Loading -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppColors.surfaceSecondary),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppLoadingSpinner(size = 24.dp)
                    Text(
                        text = "正在加载",
                        modifier = Modifier.padding(top = 12.dp),
                        color = AppColors.textSecondary,
                        style = AppTextStyles.body.textStyle,
                    )
                }
            }
            RemoteWebPageState.Failed -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppColors.surfaceSecondary),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "页面加载失败",
                        color = AppColors.textPrimary,
                        style = AppTextStyles.bodyLargeMedium.textStyle,
                    )
                    // The state goes back to Loading before the reload so the spinner shows at
                    // once. The ?. call skips the reload when no view is held.
                    Button(
                        onClick = {
                            pageState = RemoteWebPageState.Loading
                            webView?.loadUrl(page.url)
                        },
                        modifier = Modifier.padding(top = 12.dp),
                    ) {
                        Text(text = "重试")
                    }
                }
            }
            // Nothing is drawn over the WebView, so the loaded page shows through.
            RemoteWebPageState.Loaded -> Unit
        }
    }
}
