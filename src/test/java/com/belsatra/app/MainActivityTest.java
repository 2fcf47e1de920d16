/*
 * Robolectric tests that drive MainActivity by hand, with no real pages loaded. They call the
 * WebViewClient and WebChromeClient that the activity installed, deliver activity results and
 * permission answers, and run a local HttpServer. Each test starts the activity with iniciar(),
 * sometimes after seeding the "PortariaApp" preferences. It then checks the status text, view
 * visibility, started intents, toasts and the stored server_url. The update tests share the
 * servidor, base and pedidos fields, and pararServidor stops the server after each test. The
 * file-chooser tests take a different path depending on whether CAMERA was granted before start.
 */
package com.belsatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Status text expected when no server_url is stored, and again after a scan is cancelled.
     */
    private static final String CONECTAR = "Escaneie o QR Code da Portaria para conectar.";
    /**
     * Kept distinct from null, so a test can tell an unanswered callback from one answered with
     * null.
     */
    private static final Uri[] NADA = new Uri[0]; // the page's callback was not answered yet

    /**
     * Same preferences file the activity keeps server_url in, so values written here before
     * iniciar() are seen at start.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("PortariaApp", Context.MODE_PRIVATE);
    }

    /**
     * setup() runs create, start and resume, so launches made in onCreate, such as the QR scanner,
     * are already recorded when this returns.
     */
    private static MainActivity iniciar() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    private static WebView webView(MainActivity a) { return a.findViewById(R.id.webview); }

    /**
     * The client captured by ShadowWebView; tests call its callbacks directly to simulate page
     * loads and errors.
     */
    private static WebViewClient cliente(MainActivity a) {
        return shadowOf(webView(a)).getWebViewClient();
    }

    private static int visivel(MainActivity a, int id) { return a.findViewById(id).getVisibility(); }

    /**
     * Every method of this proxy returns principal, so only boolean getters such as
     * isForMainFrame() give a usable answer; here it marks a main-frame or sub-resource request.
     */
    private static WebResourceRequest pedido(boolean principal) {
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> principal);
    }

    // ===== Start =====
    @Test public void startSemUrlMostraMensagemEAbreScanner() {
        // No server_url is stored, so start shows CONECTAR and launches the scanner for a result.
        MainActivity a = iniciar();
        assertEquals(CONECTAR, status(a));
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
    }

    @Test public void startComUrlSalvaCarregaSemScanner() {
        String url = "http://127.0.0.1:8766/app";
        // commit() writes synchronously, so the URL is stored before onCreate reads it.
        prefs().edit().putString("server_url", url).commit();
        MainActivity a = iniciar();
        assertEquals(url, shadowOf(webView(a)).getLastLoadedUrl());
        // A stored URL means no scanner is started at all.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // ===== Connect by QR =====
    @Test public void botaoEscaneiaELinkConecta() {
        MainActivity a = iniciar();
        // Drains the scanner launched at start, so the next intent taken is the one the button
        // started.
        shadowOf(a).getNextStartedActivityForResult();
        a.findViewById(R.id.btn_escanear).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        // The scanned text has spaces around it; the asserts below show it is trimmed before it is
        // saved and loaded.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", " https://127.0.0.1:8767/app "));
        assertEquals("https://127.0.0.1:8767/app", prefs().getString("server_url", null));
        assertEquals("https://127.0.0.1:8767/app", shadowOf(webView(a)).getLastLoadedUrl());
        assertEquals("Conectando…", ShadowToast.getTextOfLatestToast());
    }

    @Test public void qrQueNaoELinkOuCanceladoNaoConecta() {
        MainActivity a = iniciar();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        // Text without a URL form is rejected with a toast; nothing is saved and nothing is
        // loaded.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "PORTARIA-42"));
        assertEquals("QR inválido (não é um link).", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("server_url", null));
        assertNull(shadowOf(webView(a)).getLastLoadedUrl());

        // Puts the status into the loading state first, so the later check proves a cancelled scan
        // resets it to CONECTAR.
        cliente(a).onPageStarted(webView(a), "http://127.0.0.1/", null);
        shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(CONECTAR, status(a));
    }

    // ===== Follow the page =====
    @Test public void paginaDaPortariaESalvaEBotaoSoNoLogin() {
        MainActivity a = iniciar();
        WebView w = webView(a);
        String login = "http://127.0.0.1:8767/app/login";
        // Start shows "Carregando…"; finish shows the URL and saves it as server_url.
        cliente(a).onPageStarted(w, login, null);
        assertEquals("Carregando…", status(a));
        cliente(a).onPageFinished(w, login);
        assertEquals(login, status(a));
        assertEquals(login, prefs().getString("server_url", null));

        // onPageFinished also evaluates JavaScript; its callback gets the page state as a JSON
        // string, hence the quotes.
        ValueCallback<String> conteudo = shadowOf(w).getLastEvaluatedJavascriptCallback();
        // "LOGIN" shows the scan button with the login hint; "LOGADO" hides both the button and
        // the status line.
        conteudo.onReceiveValue("\"LOGIN\"");
        assertEquals(View.VISIBLE, visivel(a, R.id.btn_escanear));
        assertEquals("Escaneie o QR da Portaria ou digite a senha.", status(a));
        conteudo.onReceiveValue("\"LOGADO\"");
        assertEquals(View.GONE, visivel(a, R.id.btn_escanear));
        assertEquals(View.GONE, visivel(a, R.id.status));

        // This finished URL is not stored, so server_url still holds the login address.
        cliente(a).onPageFinished(w, "http://127.0.0.1/outro");
        assertEquals(login, prefs().getString("server_url", null));
    }

    @Test public void erroSoDaPaginaPrincipalMostraAvisoQueFicaESslCancela() {
        MainActivity a = iniciar();
        WebView w = webView(a);
        String url = "http://127.0.0.1:8766/app";
        // Reaches the logged-in state first, so the button is hidden and a later VISIBLE is a real
        // change.
        cliente(a).onPageFinished(w, "http://127.0.0.1/");
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"LOGADO\"");
        // A sub-resource error leaves the button hidden; only main-frame errors count.
        cliente(a).onReceivedError(w, pedido(false), null);
        assertEquals(View.GONE, visivel(a, R.id.btn_escanear));
        cliente(a).onPageStarted(w, url, null);
        // The main-frame error shows the warning and the button, and the following onPageFinished
        // does not replace that text.
        cliente(a).onReceivedError(w, pedido(true), null);
        cliente(a).onPageFinished(w, url); // the error page keeps the warning
        assertEquals(View.VISIBLE, visivel(a, R.id.btn_escanear));
        assertEquals("⚠️ Não conectou (IP mudou?). Toque em Escanear QR.", status(a));
        // A fresh start and finish of the same URL clears the warning and shows the URL again.
        cliente(a).onPageStarted(w, url, null);
        cliente(a).onPageFinished(w, url);
        assertEquals(url, status(a));

        boolean[] cancelou = {false};
        // proceed() fails the test, so passing requires the client to cancel; the SslError itself
        // is null.
        cliente(a).onReceivedSslError(w, new SslErrorHandler() {
            @Override public void proceed() { throw new AssertionError("proceeded"); }
            @Override public void cancel() { cancelou[0] = true; }
        }, null);
        assertTrue(cancelou[0]);
    }

    // ===== New version =====
    private final AtomicInteger pedidos = new AtomicInteger();
    /**
     * Server for the update tests only; it stays null elsewhere, so pararServidor skips it.
     */
    private HttpServer servidor;
    private String base;

    /**
     * Runs after each test; stop(0) frees the port without waiting for open exchanges.
     */
    @After public void pararServidor() {
        if (servidor != null) servidor.stop(0);
    }

    /** Plays the gatehouse server answering versionCode, then shows MainActivity its first page. */
    private MainActivity conectar(int versionCode) throws Exception {
        // Port 0 lets the OS pick a free port, which is read back through getAddress().
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request is counted in pedidos and answered with a JSON body carrying the given
        // versionCode; the exact length is sent because the body is written in one piece.
        servidor.createContext("/app/app_version", t -> {
            pedidos.incrementAndGet();
            byte[] b = ("{\"versionCode\": " + versionCode + "}").getBytes(StandardCharsets.UTF_8);
            t.sendResponseHeaders(HttpURLConnection.HTTP_OK, b.length);
            t.getResponseBody().write(b);
            t.close();
        });
        servidor.start();
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        // A stored URL under /app makes the activity start on the login page without scanning.
        prefs().edit().putString("server_url", base + "/app/login").commit();
        MainActivity a = iniciar();
        // The first finished page triggers the version check, served at base + "/app/app_version".
        cliente(a).onPageFinished(webView(a), base + "/app");
        return a;
    }

    /**
     * Polls for up to 10 s in 20 ms steps, idling the main looper so work posted from the
     * background request runs; on timeout it just returns and leaves the failure to the caller's
     * assertion.
     */
    private static void esperar(java.util.function.BooleanSupplier feito) throws Exception {
        for (long fim = System.currentTimeMillis() + 10_000;
             !feito.getAsBoolean() && System.currentTimeMillis() < fim; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300); // leaves time for a late or repeated answer
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void versaoMaisNovaMostraBarraUmaVezEBaixaApk() throws Exception {
        // One above the build's own VERSION_CODE counts as newer, so the update bar must appear.
        MainActivity a = conectar(BuildConfig.VERSION_CODE + 1);
        esperar(() -> visivel(a, R.id.update_bar) == View.VISIBLE);
        assertEquals(View.VISIBLE, visivel(a, R.id.update_bar));
        // Another finished page must not ask again; pedidos staying at 1 proves it.
        cliente(a).onPageFinished(webView(a), base + "/app/painel");
        Thread.sleep(300); // a second check would have asked by now
        assertEquals(1, pedidos.get());

        // Clicking the bar starts ACTION_VIEW on base + "/app/portaria.apk".
        a.findViewById(R.id.update_bar).performClick();
        Intent baixar = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, baixar.getAction());
        assertEquals(base + "/app/portaria.apk", baixar.getDataString());
    }

    @Test public void versaoIgualNaoMostraBarraEDownloadSemAppAvisa() throws Exception {
        // An equal versionCode shows no bar, so the wait is on the request count instead.
        MainActivity a = conectar(BuildConfig.VERSION_CODE);
        esperar(() -> pedidos.get() > 0);
        assertEquals(View.GONE, visivel(a, R.id.update_bar));

        // With checkActivities(true), startActivity throws when nothing resolves the intent, which
        // drives the click into its failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.update_bar).performClick();
        assertEquals("Não foi possível abrir o download.", ShadowToast.getTextOfLatestToast());
    }

    // ===== Label photo =====
    private static AtomicReference<Uri[]> escolherArquivo(MainActivity a) {
        // Starts at NADA, so null in the reference means the page was answered with null.
        AtomicReference<Uri[]> resposta = new AtomicReference<>(NADA);
        WebChromeClient chrome = shadowOf(webView(a)).getWebChromeClient();
        // resposta::set serves as the ValueCallback<Uri[]>; the FileChooserParams are null.
        chrome.onShowFileChooser(webView(a), resposta::set, null);
        return resposta;
    }

    @Test public void comPermissaoCameraFotoVaiParaPagina() throws Exception {
        // Granted before start, so the chooser goes straight to camera capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = iniciar();
        // Drains the scanner launched at start.
        shadowOf(a).getNextStartedActivityForResult();
        AtomicReference<Uri[]> resposta = escolherArquivo(a);

        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        // The capture target is a content URI under the app's FileProvider authority.
        Uri foto = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.belsatra.app.fileprovider", foto.getAuthority());
        // Gives the output URI some content before the result arrives, as a real camera would.
        try (OutputStream out = a.getContentResolver().openOutputStream(foto)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
        }
        // RESULT_OK with null data; the page still receives the EXTRA_OUTPUT URI.
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{foto}, resposta.get());
    }

    @Test public void semPermissaoGaleriaEscolheCancelaEPendenteRecebeNull() {
        // CAMERA is not granted, so choosing a file first requests that permission.
        MainActivity a = iniciar();
        shadowOf(a).getNextStartedActivityForResult();
        AtomicReference<Uri[]> primeira = escolherArquivo(a);
        // Denying the camera falls back to a gallery chooser for images.
        Intent galeria = recusarCamera(a);
        assertEquals(Intent.ACTION_CHOOSER, galeria.getAction());
        assertEquals("Foto da etiqueta", galeria.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("image/*", ((Intent) galeria.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri imagem = Uri.parse("content://media/external/images/media/7");
        // The picked image's data URI is passed to the page.
        shadowOf(a).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(imagem));
        assertArrayEquals(new Uri[]{imagem}, primeira.get());

        AtomicReference<Uri[]> pendente = escolherArquivo(a);
        AtomicReference<Uri[]> segunda = escolherArquivo(a);
        // A second chooser request while one is pending answers the earlier callback with null.
        assertNull(pendente.get());
        // Cancelling the gallery answers the current callback with null.
        shadowOf(a).receiveResult(recusarCamera(a), Activity.RESULT_CANCELED, null);
        assertNull(segunda.get());
    }

    private static Intent recusarCamera(MainActivity a) {
        // Takes the latest request, checks it asks only for CAMERA, and denies it with the same
        // request code so the activity can match it.
        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, pedido.requestedPermissions);
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    // ===== Back =====
    @Test public void voltarSegueHistoricoDoWebViewEnquantoPode() {
        MainActivity a = iniciar();
        ShadowWebView w = shadowOf(webView(a));
        // While the WebView can go back, Back calls goBack and keeps the activity; once it cannot,
        // Back finishes the activity.
        w.setCanGoBack(true);
        voltar(a);
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(a.isFinishing());
        w.setCanGoBack(false);
        voltar(a);
        assertTrue(a.isFinishing());
    }

    private static void voltar(MainActivity a) {
        // Sends a full press, down then up, as the hardware key would.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
