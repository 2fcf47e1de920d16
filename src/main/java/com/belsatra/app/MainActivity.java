/*
 * Shows a server's web app in a WebView and connects to it by scanning a QR code holding the
 * server URL, which is saved in shared preferences and reloaded on later launches. WebViewClient
 * callbacks drive the UI: page start, finish and error update the status text and scan button,
 * save matching URLs, inject a script that hides install prompts, and once per activity ask the
 * server on a background thread whether a newer app version exists. The WebChromeClient turns a
 * page's file input into a camera capture with a gallery fallback, and a result launcher returns
 * the image through the pending callback. All result launchers are field initializers, so they are
 * registered before the activity starts.
 */
package com.belsatra.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Preferences file and key holding the last server URL; onCreate reads it, while salvarUrl
     * writes it after a valid scan and on matching page loads.
     */
    private static final String PREFS = "PortariaApp";
    private static final String KEY_URL = "server_url";

    private WebView webView;
    private TextView status;
    private Button btnEscanear;
    private SharedPreferences prefs;

    // Upload de foto
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Set by abrirCameraDireta and cleared by the file picker result handler, so both stay
     * non-null only while a camera capture is in progress.
     */
    private Uri cameraUri;
    private File cameraArquivo;

    private LinearLayout updateBar;
    /**
     * Limits the version check to one per activity instance; it is set before the request, so a
     * failed check is not retried.
     */
    private boolean atualizacaoChecada = false;
    /**
     * Set by a main-frame load error and cleared on the next page start, so onPageFinished leaves
     * the error message in place.
     */
    private boolean erroPagina = false;

    /**
     * Registered in a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED; onQrResult receives the scan.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher =
            registerForActivityResult(new ScanContract(), this::onQrResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        status = findViewById(R.id.status);
        btnEscanear = findViewById(R.id.btn_escanear);
        updateBar = findViewById(R.id.update_bar);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        configurarWebView();

        btnEscanear.setOnClickListener(v -> escanearQr());
        updateBar.setOnClickListener(v -> baixarAtualizacao());

        // A missing or empty saved URL opens the scanner at once; otherwise the stored server is
        // loaded without scanning.
        String urlSalva = prefs.getString(KEY_URL, null);
        if (urlSalva != null && !urlSalva.isEmpty()) {
            carregarServidor(urlSalva);
        } else {
            status.setText("Escaneie o QR Code da Portaria para conectar.");
            escanearQr();
        }
    }

    private void configurarWebView() {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
        ws.setAllowFileAccess(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setUserAgentString(ws.getUserAgentString() + " PortariaApp/1.2");

        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true means the app owns this chooser and must answer cb exactly once, with
            // a result or null.
            @Override public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb,
                                                       FileChooserParams fc) {
                // A still-pending callback is answered with null before being replaced, so the
                // page is not left waiting on an earlier chooser.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb;
                // Abre direto a câmera; sem permissão, pede antes
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    abrirCameraDireta();
                } else {
                    permissaoCameraLauncher.launch(Manifest.permission.CAMERA);
                }
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                h.cancel();
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap ic) {
                erroPagina = false;
                status.setText("Carregando…");
            }
            @Override public void onPageFinished(WebView v, String url) {
                // onPageFinished also fires for the error page, so without this early return the
                // warning would be replaced by the URL.
                if (erroPagina) return; // a página de erro mantém o aviso e o botão
                status.setText(url);
                // Saves any URL containing "/app" or on port 8766 or 8767, so later launches
                // reopen the page the user last reached.
                if (url != null && (url.contains("/app") || url.contains(":8766")
                        || url.contains(":8767"))) {
                    salvarUrl(url);
                }
                injetarCssJs();
                atualizarBotaoPorConteudo();
                // Verifica uma única vez se o servidor oferece uma versão mais nova do app
                if (!atualizacaoChecada && estaConectado(url)) {
                    atualizacaoChecada = true;
                    checarAtualizacao(url);
                }
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r,
                                                  WebResourceError err) {
                // Subresource failures such as images or scripts are ignored; only a failed
                // top-level page shows the reconnect message and button.
                if (r != null && r.isForMainFrame()) {
                    erroPagina = true;
                    status.setText("⚠️ Não conectou (IP mudou?). Toque em Escanear QR.");
                    atualizarBotaoEscanear(null, true);
                }
            }
        });
    }

    // ===== Botão / barra visíveis conforme a página =====
    private boolean estaConectado(String url) {
        // For example "/app/painel" counts as connected, while "/app/conectar", "/app/escanear" or
        // any URL containing "login" does not.
        return url != null && url.contains("/app")
                && !url.contains("/app/conectar") && !url.contains("/app/escanear")
                && !url.contains("login");
    }

    private void atualizarBotaoEscanear(String url, boolean erro) {
        // An error always shows the button; otherwise it shows only when the URL is not a
        // connected page.
        boolean mostrar = erro || !estaConectado(url);
        int v = mostrar ? View.VISIBLE : View.GONE;
        btnEscanear.setVisibility(v);
        status.setVisibility(v);
    }

    private void atualizarBotaoPorConteudo() {
        String js = "javascript:(function(){ return document.querySelector('input[type=password]') "
                + "? 'LOGIN' : 'LOGADO'; })()";
        try {
            webView.evaluateJavascript(js, valor -> {
                // evaluateJavascript returns the value JSON-encoded, so the string arrives quoted
                // and contains() is used instead of equals(); a password field on the page means
                // the login screen.
                boolean login = valor != null && valor.contains("LOGIN");
                int v = login ? View.VISIBLE : View.GONE;
                btnEscanear.setVisibility(v);
                status.setVisibility(v);
                if (login) status.setText("Escaneie o QR da Portaria ou digite a senha.");
            });
        } catch (Exception ignored) { }
    }

    // ===== Câmera direta para o upload de foto =====
    private final ActivityResultLauncher<String> permissaoCameraLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    concedido -> {
                        if (concedido) abrirCameraDireta();
                        else abrirGaleria(); // sem permissão → galeria como reserva
                    });

    private final ActivityResultLauncher<Intent> filePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A null callback means no chooser is pending, so a late or repeated
                        // result is dropped.
                        if (filePathCallback == null) return;
                        Uri[] resultados = null;
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            // A gallery pick returns its URI in the data; a camera capture with
                            // EXTRA_OUTPUT usually returns none, so the prepared file is used only
                            // if it exists and is non-empty, since createTempFile leaves it at
                            // zero bytes.
                            if (data != null && data.getDataString() != null) {
                                resultados = new Uri[]{Uri.parse(data.getDataString())};
                            } else if (cameraUri != null && cameraArquivo != null
                                    && cameraArquivo.exists() && cameraArquivo.length() > 0) {
                                resultados = new Uri[]{cameraUri};
                            }
                        }
                        // Cancel, failure or an empty camera file yield null, which still answers
                        // the page so it can open another chooser later.
                        filePathCallback.onReceiveValue(resultados);
                        filePathCallback = null; cameraUri = null; cameraArquivo = null;
                    });

    private void abrirCameraDireta() {
        Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File arq = criarArquivoFoto();
        if (arq != null) {
            cameraArquivo = arq;
            // getUriForFile throws if the file's directory is not covered by the provider's
            // configured paths, so criarArquivoFoto's locations must match them.
            cameraUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", arq);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // Lets the camera app write the photo into the provider URI.
            cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            filePickerLauncher.launch(cam);
        } else {
            cameraUri = null;
            abrirGaleria(); // falha ao criar arquivo → galeria
        }
    }

    private void abrirGaleria() {
        Intent g = new Intent(Intent.ACTION_GET_CONTENT);
        g.addCategory(Intent.CATEGORY_OPENABLE);
        g.setType("image/*");
        filePickerLauncher.launch(Intent.createChooser(g, "Foto da etiqueta"));
    }

    // ===== Verificar nova versão do app no servidor =====
    private void checarAtualizacao(String urlAtual) {
        new Thread(() -> {
            try {
                Uri u = Uri.parse(urlAtual);
                String base = u.getScheme() + "://" + u.getHost()
                        + (u.getPort() != -1 ? ":" + u.getPort() : "");
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL(base + "/app/app_version").openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(5000);
                try {
                    if (c.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                        String resp;
                        try (java.io.InputStream is = c.getInputStream()) {
                            // The "\A" delimiter makes the whole stream a single token, so next()
                            // reads the full body.
                            resp = new java.util.Scanner(is, "UTF-8")
                                    .useDelimiter("\\A").next();
                        }
                        // optInt falls back to 0 when versionCode is missing or not numeric, so
                        // such a reply never shows the update bar.
                        int servidor = new org.json.JSONObject(resp).optInt("versionCode", 0);
                        if (servidor > BuildConfig.VERSION_CODE) {
                            // The request runs on a worker thread, but the view may only be
                            // touched on the UI thread.
                            runOnUiThread(() -> updateBar.setVisibility(View.VISIBLE));
                        }
                    }
                } finally {
                    c.disconnect();
                }
            } catch (Exception ignored) { }
        }).start();
    }

    private void baixarAtualizacao() {
        // Derives the same scheme, host and port base from the saved URL as the version check and
        // hands the APK link to whatever app handles ACTION_VIEW.
        String urlSalva = prefs.getString(KEY_URL, "");
        try {
            Uri u = Uri.parse(urlSalva);
            String base = u.getScheme() + "://" + u.getHost()
                    + (u.getPort() != -1 ? ":" + u.getPort() : "");
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(base + "/app/portaria.apk")));
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível abrir o download.", Toast.LENGTH_SHORT).show();
        }
    }

    // ===== Esconde TUDO de "Instalar App" DENTRO do site (o app já é nativo) =====
    private void injetarCssJs() {
        String js =
            "javascript:(function(){"
          + "if(window.__portariaCssInjetado) return; window.__portariaCssInjetado=1;"
          + "var s=document.createElement('style');"
          + "s.innerHTML='#bannerInstalar,#btnInstalar,#btnInstalarBanner,#modalComoInstalar"
          + "{display:none !important;}';"
          + "document.head.appendChild(s);"
          + "window.mostrarPassosInstalar=function(){};"
          + "window.instalarApp=function(){};"
          // Oculta por id e também varre botões/links pelo texto
          + "function ocultarTudo(){"
          + "  ['bannerInstalar','btnInstalar','btnInstalarBanner','modalComoInstalar'].forEach("
          + "function(id){    var el=document.getElementById(id); if(el) el.style.display='none';  });"
          + "  document.querySelectorAll('a,button').forEach(function(el){"
          + "    var t=(el.textContent||'').trim();"
          + "    if(t.indexOf('Reconectar')>=0||t.indexOf('reconectar')>=0"
          + "||t.indexOf('Não consegue conectar')>=0"
          + "       ||t.indexOf('Instalar App')>=0||t.indexOf('Instalar app')>=0"
          + "||t.indexOf('Como instalar')>=0"
          + "       ||t.indexOf('Criar Atalho')>=0"
          + "||t.indexOf('Instale o app')>=0){"
          + "      el.style.display='none';"
          + "    }"
          + "  });"
          + "}"
          + "ocultarTudo();setInterval(ocultarTudo,1500);"
          + "})();";
        try { webView.evaluateJavascript(js, null); } catch (Exception ignored) { }
    }

    private File criarArquivoFoto() {
        // createTempFile adds random digits to this prefix, so two photos in the same second still
        // get distinct names.
        String nome = "foto_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.US).format(new Date());
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Falls back to the internal cache when external storage is unavailable; a null return
            // sends abrirCameraDireta to the gallery.
            if (dir == null) dir = getCacheDir();
            return File.createTempFile(nome, ".jpg", dir);
        } catch (IOException e) {
            return null;
        }
    }

    // ===== QR Code =====
    private void escanearQr() {
        ScanOptions opts = new ScanOptions();
        opts.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        opts.setPrompt("Aponte para o QR Code da tela do PC da Portaria");
        opts.setCameraId(0);                 // câmera traseira
        opts.setBeepEnabled(true);
        opts.setBarcodeImageEnabled(false);
        opts.setOrientationLocked(false);
        barcodeLauncher.launch(opts);
    }

    private void onQrResult(ScanIntentResult result) {
        // Null or empty contents means the scan was cancelled; the prompt is restored only when no
        // server has been saved yet.
        String conteudo = result.getContents();
        if (conteudo != null && !conteudo.isEmpty()) {
            String url = conteudo.trim();
            // Only http and https links are accepted; the URL is saved before loading so a later
            // launch reconnects even if this load fails.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                salvarUrl(url);
                carregarServidor(url);
                Toast.makeText(this, "Conectando…", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "QR inválido (não é um link).", Toast.LENGTH_LONG).show();
            }
        } else if (prefs.getString(KEY_URL, null) == null) {
            status.setText("Escaneie o QR Code da Portaria para conectar.");
        }
    }

    private void salvarUrl(String url) { prefs.edit().putString(KEY_URL, url).apply(); }
    private void carregarServidor(String url) { status.setText("Conectando…"); webView.loadUrl(url); }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first and closes the activity only when there
        // is none left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) { webView.goBack(); return true; }
        return super.onKeyDown(keyCode, event);
    }
}
