/*
 * Launches MainActivity from the manifest's launcher intent under Robolectric, then checks what
 * the app does. Every script the app hands to the WebView is captured by ShadowLoadedWebView. The
 * first captured script runs in Rhino against the fake page in PAGE, whose functions log each call
 * into appels, and the tests compare that log. Other tests drive back presses, notification
 * permission and incoming VIEW intents through the same activity. The Rhino context is entered
 * lazily by js and must be exited in fermer on the same thread.
 */
package fr.cysatra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The app, started from the launcher intent of its manifest as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowServiceWorkerController.class, MainActivityTest.ShadowLoadedWebView.class})
public class MainActivityTest {

    // The URL the launcher loads first, and the page a back press returns to when there is no
    // history.
    private static final String ACCUEIL = "https://appli.example/compte";

    /** A page of the site in Rhino; its plugins, matchMedia and BotaniqueNatif record each call. */
    private static final String PAGE = "var window = this, appels = [], changements = [], location = {};"
        + "var noter = function(nom){ return function(arg){ appels.push(nom + ' ' + JSON.stringify(arg)); }; };"
        + "var document = { documentElement: { setAttribute: function(){} } };"
        + "var schema = { matches: true, addEventListener: function(type, f){ changements.push(f); } };"
        + "var matchMedia = function(){ return schema; };"
        + "var BotaniqueNatif = { demanderNotifications: noter('BotaniqueNatif.demanderNotifications') };"
        + "var Capacitor = { Plugins: { Browser: { open: noter('Browser.open') }, SplashScreen: { hide: noter('SplashScreen.hide') },"
        + " StatusBar: { setStyle: noter('StatusBar.setStyle'), setBackgroundColor: noter('StatusBar.setBackgroundColor') } } };";
    // Expected log for the dark theme: setStyle, then setBackgroundColor, one per line, matching
    // how appels joins calls.
    private static final String SOMBRE = "StatusBar.setStyle {\"style\":\"DARK\"}\nStatusBar.setBackgroundColor {\"color\":\"#221a15\"}";
    private static final String CLAIR = "StatusBar.setStyle {\"style\":\"LIGHT\"}\nStatusBar.setBackgroundColor {\"color\":\"#faf3ee\"}";

    private ActivityController<MainActivity> app;
    private WebView webView;
    // Stays null until the first js call, so fermer exits the context only when a test entered
    // one.
    private Context cx;
    private Scriptable page;

    @Before
    public void lancer() {
        // If the manifest declared no launcher activity this would be null, and the next line
        // would fail with a NullPointerException rather than a failed assertion.
        Intent lanceur = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("fr.cysatra.app");
        assertEquals(MainActivity.class.getName(), lanceur.getComponent().getClassName());
        // A device's WebView package, whose version Capacitor checks.
        PackageInfo paquet = new PackageInfo();
        paquet.packageName = "com.google.android.webview";
        paquet.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(paquet);
        // No browser here offers the Custom Tabs that @capacitor/browser binds to.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        // The WebView package and the unbindable Custom Tabs action must already be in place here,
        // because setup() runs the activity through create, start and resume.
        app = Robolectric.buildActivity(MainActivity.class, lanceur).setup();
        webView = app.get().getBridge().getWebView();
    }

    @After
    public void fermer() {
        // Context.enter binds the context to the current thread, so each enter in js needs this
        // matching exit.
        if (cx != null) Context.exit();
    }

    /** A page load, told to Capacitor's WebViewClient; gives the scripts evaluated so far. */
    private List<String> chargerPage() {
        // Each call reports one more finished load, and Capacitor's client evaluates the bridge
        // script again each time.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        // Returns the shadow's live list, so a list returned earlier also grows on later calls.
        return ((ShadowLoadedWebView) Shadow.extract(webView)).scripts;
    }

    private Object js(String source) {
        // The first call builds the page: the standard objects, then PAGE, then the script from
        // the first reported load. Any js call therefore triggers one page load as a side effect.
        if (cx == null) {
            cx = Context.enter();
            cx.setLanguageVersion(Context.VERSION_ES6);
            page = cx.initStandardObjects();
            js(PAGE);
            js(chargerPage().get(0));
        }
        // The result is the value of the last expression in the source.
        return cx.evaluateString(page, source, "page", 1, null);
    }

    /** The calls recorded since the last look, one a line. */
    private String appels() {
        // splice(0) empties the array while returning its contents, so each call reports only
        // calls made since the previous one. The doubled backslash reaches JavaScript as a newline
        // escape.
        return Context.toString(js("appels.splice(0).join('\\n')"));
    }

    private void retour() {
        // Goes through the dispatcher, as a system back press does, so the activity's registered
        // callbacks handle it.
        app.get().getOnBackPressedDispatcher().onBackPressed();
    }

    private void demanderNotifications() {
        ((MainActivity.PontNatif) shadowOf(webView).getJavascriptInterface("BotaniqueNatif")).demanderNotifications();
        // Runs any work the call posted to the main looper before the test looks for a permission
        // request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leLanceurOuvreLaPageCompte() {
        assertEquals(ACCUEIL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void chaquePageChargeeRecoitLePont() {
        // Exactly one script per load: the first load gives size 1 and the second gives size 2.
        assertEquals(1, chargerPage().size());
        assertEquals(2, chargerPage().size());
    }

    @Test
    public void leBridgeAChaquePluginQueLePontAppelle() {
        for (String plugin : new String[] {"Browser", "SplashScreen", "StatusBar"}) {
            // A null result means the bridge has no plugin registered under that name.
            assertNotNull(plugin, app.get().getBridge().getPlugin(plugin));
        }
    }

    @Test
    public void lePontSuitLeThemeDuSystemeEtCacheLeSplash() {
        // At start schema.matches is true, so the bridge applies the dark style and then hides the
        // splash with a 250 fade.
        assertEquals(SOMBRE + "\nSplashScreen.hide {\"fadeOutDuration\":250}", appels());
        // Flips the media query and fires the listeners registered through addEventListener, as a
        // system switch to light would.
        js("schema.matches = false; changements.forEach(function(f){ f(); })");
        assertEquals(CLAIR, appels());
        js("window.BotaniqueApp.setTheme('dark')");
        assertEquals(SOMBRE, appels());
        js("window.BotaniqueApp.setTheme('clair')");
        assertEquals(CLAIR, appels());
    }

    @Test
    public void lePontOuvreLesLiensEtDemandeLesNotifications() {
        // Drops the startup calls so the next assertion sees only the calls made on the next line.
        appels();
        // demanderNotifications is forwarded with no argument, and JSON.stringify(undefined) logs
        // as "undefined".
        js("window.BotaniqueApp.openExternal('https://exemple.org/fiche'); window.BotaniqueApp.demanderNotifications()");
        assertEquals("Browser.open {\"url\":\"https://exemple.org/fiche\",\"toolbarColor\":\"#faf3ee\",\"presentationStyle\":\"popover\"}\n"
                + "BotaniqueNatif.demanderNotifications undefined", appels());
        // Without the Browser plugin, openExternal falls back to setting location.href.
        js("delete Capacitor.Plugins.Browser; window.BotaniqueApp.openExternal('https://exemple.org/fiche')");
        assertEquals("https://exemple.org/fiche", js("location.href"));
    }

    @Test
    public void unSecondPassageDuPontNeChangeRien() {
        appels();
        // Runs the script from a second load on the same page; an empty log shows that the second
        // run repeats none of the setup calls.
        js(chargerPage().get(1));
        assertEquals("", appels());
    }

    @Test
    public void lePontNatifDemandeLesNotificationsSiEllesNeSontPasAccordees() {
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        demanderNotifications();
        // With the permission already granted, no request is made and the last requested
        // permission stays null.
        assertNull(shadowOf(app.get()).getLastRequestedPermission());

        shadowOf(app.get().getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        demanderNotifications();
        // Once the permission is denied, exactly one permission is requested.
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(app.get()).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void leRetourRemonteLHistoriqueEtQuitteALaRacine() {
        shadowOf(webView).setCanGoBack(true);
        retour();
        // While history exists, back calls goBack once instead of finishing.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // With no history at the site root, back finishes the activity.
        webView.loadUrl("https://appli.example/");
        retour();
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void sansHistoriqueLeRetourRevientALAccueilPuisQuitte() {
        shadowOf(webView).pushEntryToHistory("https://appli.example/plantes/12");
        retour();
        // With one entry on another page, back loads ACCUEIL and the activity stays open.
        assertEquals(ACCUEIL, shadowOf(webView).getLastLoadedUrl());
        assertFalse(app.get().isFinishing());
        shadowOf(webView).pushEntryToHistory(ACCUEIL);
        // Reports the finished load of ACCUEIL before the next back press, which then finishes the
        // activity.
        chargerPage();
        retour();
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void seulUnLienVersLeSiteEstChargeDansLAppliLancee() {
        // A link to another host and a VIEW intent with no data are both ignored, so ACCUEIL stays
        // loaded.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://autre.example/compte/plantes")));
        app.newIntent(new Intent(Intent.ACTION_VIEW));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ACCUEIL, shadowOf(webView).getLastLoadedUrl());

        // The host is upper-cased, yet it still matches, and the URL is loaded exactly as given.
        Intent lien = new Intent(Intent.ACTION_VIEW, Uri.parse("https://APPLI.example/plantes/12"));
        // The manifest's intent filter must route this link to MainActivity.
        assertEquals(MainActivity.class.getName(), app.get().getPackageManager().resolveActivity(lien, 0).activityInfo.name);
        app.newIntent(lien);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://APPLI.example/plantes/12", shadowOf(webView).getLastLoadedUrl());
        // The activity replaces its intent with the new one, so getIntent returns the very same
        // object.
        assertSame(lien, app.get().getIntent());
    }

    /** Test stand-in: Robolectric has no WebView provider, so the real getInstance() throws. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns null settings and ignores any client, which gives Capacitor's service-worker
            // setup a controller to call without failing.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Test stand-in: a loaded page (Robolectric's progress stays 0) that keeps each script. */
    @Implements(WebView.class)
    public static class ShadowLoadedWebView extends ShadowWebView {
        /**
         * Scripts are kept in the order they were evaluated, so index 0 is the one from the first
         * reported load.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected int getProgress() {
            return 100;
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Keeps the superclass behaviour before recording the script.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }
    }
}
