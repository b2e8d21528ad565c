package fr.cysatra.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    private static final int DEMANDE_NOTIFICATIONS = 4201;

    private static final String ORIGINE = "https://appli.example";
    private static final String HOTE = "appli.example";
    private static final String ACCUEIL = ORIGINE + "/compte";

    // Retour vers l'accueil : son historique sera vidé une fois chargé.
    private boolean retourAccueil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On installe le pont natif, puis le pont JavaScript
        installerPontNatif();
        injecterPont();

        // On gère elle-même le bouton « retour » (historique du WebView d'abord)
        installerBoutonRetour();

        // Au cas où l'appli a été lancée/réveillée via un lien vers le site
        chargerLienEntrant(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later calls to getIntent() return this link and not
        // the one that first launched the activity.
        setIntent(intent);
        chargerLienEntrant(intent);
    }

    /** Expose au site une fonction native pour redemander la permission de notifications. */
    private void installerPontNatif() {
        WebView webView = getBridge().getWebView();
        // Without a WebView, no interface is added. The injected script checks for
        // window.BotaniqueNatif, so a call from the site then does nothing.
        if (webView != null) {
            webView.addJavascriptInterface(new PontNatif(), "BotaniqueNatif");
        }
    }

    private void demanderPermissionNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Earlier versions have
        // nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // If the permission is already granted, no dialog is shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, DEMANDE_NOTIFICATIONS);
    }

    /** Injecte le pont JavaScript dans chaque page chargée. */
    private void injecterPont() {
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                // This runs on every page load. The script returns early if
                // window.BotaniqueApp.version is already set, so running it again on the same
                // document does nothing.
                webView.evaluateJavascript(PONT_JS, null);
                if (retourAccueil) {
                    retourAccueil = false;
                    webView.clearHistory();
                }
            }
        });
    }

    /**
     * Le bouton « retour » d'Android remonte l'historique du WebView avant d'obliger
     * à quitter l'app. Une fois arrivé sur l'accueil (au-delà il n'y a pas d'historique),
     * un nouvel appui quitte l'application.
     */
    private void installerBoutonRetour() {
        // The callback is enabled from the start and handles every back press, so the app only
        // closes through finish().
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                gererRetour();
            }
        });
    }

    private void gererRetour() {
        WebView webView = getBridge().getWebView();
        if (webView == null) {
            finish();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // Pas d'historique : si on est déjà sur l'accueil, on quitte ; sinon on y revient.
        String url = webView.getUrl();
        // A null URL also falls through to loading ACCUEIL.
        if (url != null && estRacine(url)) {
            finish();
        } else {
            retourAccueil = true;
            webView.loadUrl(ACCUEIL);
        }
    }

    private boolean estRacine(String url) {
        try {
            String chemin = Uri.parse(url).getPath();
            // A URL with no path counts as the home page, so the back button then quits.
            if (chemin == null) return true;
            // Drops one trailing slash, but leaves "/" as it is. For example, "/compte/" becomes
            // "/compte".
            if (chemin.endsWith("/") && chemin.length() > 1) {
                chemin = chemin.substring(0, chemin.length() - 1);
            }
            return chemin.equals("/compte") || chemin.equals("") || chemin.equals("/");
        } catch (Exception e) {
            // A URL that cannot be parsed counts as not home, so the back button loads ACCUEIL
            // instead of quitting.
            return false;
        }
    }

    /** Si l'intent vient d'un lien vers le site, on y navigue directement. */
    private void chargerLienEntrant(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri uri = intent.getData();
        if (uri == null) return;
        // A link with no host gives null here, and equalsIgnoreCase(null) is false, so such links
        // are ignored.
        if (!HOTE.equalsIgnoreCase(uri.getHost())) return;
        String cible = uri.toString();
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            // Posting queues the load on the UI thread, so it runs after the current onCreate or
            // onNewIntent call has returned.
            webView.post(() -> webView.loadUrl(cible));
        }
    }

    /** Pont appelé par le site (window.BotaniqueNatif.demanderNotifications()). */
    public class PontNatif {
        @JavascriptInterface
        public void demanderNotifications() {
            // JavascriptInterface methods are called on a WebView background thread, but the
            // permission request must be made on the UI thread.
            runOnUiThread(MainActivity.this::demanderPermissionNotifications);
        }
    }

    /**
     * Pont JavaScript injecté dans chaque page du site (window.BotaniqueApp).
     *
     * Il permet au site de :
     *  - ouvrir un lien dans le navigateur via @capacitor/browser
     *    (repli sur window.location.href si Browser n'est pas dispo) ;
     *  - cacher l'écran de démarrage natif (@capacitor/splash-screen) ;
     *  - demander l'autorisation de notifications (pont natif BotaniqueNatif) ;
     *  - régler le style et la couleur de fond de la barre d'état selon le thème
     *    clair/sombre, via @capacitor/status-bar.
     *
     * On lit les plugins via window.Capacitor.Plugins. Le thème suit
     * 'prefers-color-scheme' et est réappliqué à chaque changement.
     */
    private static final String PONT_JS =
        "(function(){" +
        "  if (window.BotaniqueApp && window.BotaniqueApp.version) { return; }" +
        "  var plugins = function(){ return (window.Capacitor && window.Capacitor.Plugins) || {}; };" +
        "  var api = {" +
        "    version: '1.0'," +
        "    plateforme: 'android'," +
        "    openExternal: function(url){" +
        "      var b = plugins().Browser;" +
        "      if (!b) { window.location.href = url; return Promise.resolve(); }" +
        "      return b.open({ url: url, toolbarColor: '#faf3ee', presentationStyle: 'popover' });" +
        "    }," +
        "    hideSplash: function(){" +
        "      var s = plugins().SplashScreen;" +
        "      return s ? s.hide({ fadeOutDuration: 250 }) : Promise.resolve();" +
        "    }," +
        "    demanderNotifications: function(){" +
        "      try { if (window.BotaniqueNatif) { window.BotaniqueNatif.demanderNotifications(); } } catch (e) {}" +
        "    }," +
        "    setTheme: function(theme){" +
        "      var sb = plugins().StatusBar;" +
        "      if (!sb) { return Promise.resolve(); }" +
        "      var sombre = theme === 'sombre' || theme === 'dark';" +
        // 'style' choisit la couleur des icônes, 'color' le fond de la barre d'état.
        "      try { sb.setStyle({ style: sombre ? 'DARK' : 'LIGHT' }); } catch (e) {}" +
        "      try { sb.setBackgroundColor({ color: sombre ? '#221a15' : '#faf3ee' }); } catch (e) {}" +
        "      return Promise.resolve();" +
        "    }" +
        "  };" +
        "  window.BotaniqueApp = api;" +
        "  document.documentElement.setAttribute('data-botanique-app', '1');" +
        // Réagit au thème clair/sombre du système et le réapplique à chaque changement.
        "  var mq = window.matchMedia && window.matchMedia('(prefers-color-scheme: dark)');" +
        "  var appliquer = function(){ api.setTheme(mq && mq.matches ? 'sombre' : 'clair'); };" +
        "  appliquer();" +
        "  if (mq && mq.addEventListener) { mq.addEventListener('change', appliquer); }" +
        "  api.hideSplash();" +
        "})();";
}
