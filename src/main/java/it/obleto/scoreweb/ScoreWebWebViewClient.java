package it.obleto.scoreweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Holds no fields, so onRenderProcessGone can attach the very same instance to the replacement
 * WebView; any state added here would be shared by the crashed view's successor and must stay
 * valid across that swap.
 */
public final class ScoreWebWebViewClient extends WebViewClient {
    /**
     * Picks its work by URL prefix: any address starting with http gets the script bundle, the
     * bundled start page gets a network report, and every other address, including other asset
     * pages, gets nothing. It runs again when the write-entry rewrite reloads the game page, so
     * the injected code keeps its own guards rather than relying on being evaluated once.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // Java text-block escapes are applied before the page sees this script, so every
        // JavaScript backslash is written doubled: \\/BilWeb\\/ reaches the regex as \/BilWeb\/,
        // and a new regex written with single backslashes would change meaning. The three
        // functions run in order, and the second calls window.ScoreWebLogoHold defined by the
        // first. Flags on the document element and window make a repeated evaluation skip
        // installation, and the Bar fit only reschedules. The second also exposes
        // window.ScoreWebNetworkStatus, ranking device offline, last watched jQuery AJAX error, a
        // reply within 30 s, an older reply, then no reply yet.
        final String scriptBundle;
        // Matches both http and https. On the game page, a path ending in /BilWeb/ScoreWeb/ or its
        // index.php, a URL with wr=1 must carry exactly one scotimewr=0; otherwise every scotimewr
        // is deleted, one 0 is appended and location.replace reloads without a new history entry.
        // So ?wr=1&scotimewr=17 becomes ?wr=1&scotimewr=0, and a doubled scotimewr=0 collapses to
        // one; the reloaded page finishes here again and then passes the check. Pages outside
        // /BilWeb/ and /CommWeb/ still receive the bundle, but the second script returns at once.
        if (url.startsWith("http")) {
            // install counts taps on an img.logo found from the event target, never from
            // coordinates, outside #screentotale, while no keyboard panel or settings overlay is
            // visible; a tap must end within 550 ms and move at most 18 px. A pointerdown followed
            // by a touchstart within 18 px becomes one touch session, so one finger counts once.
            // Five taps within 2600 ms of the first open settings: taps at 0, 500, 1000, 1500 and
            // 2000 ms open it, but a fifth at 2700 ms restarts counting at one. Logo clicks within
            // 800 ms after opening are swallowed.
            scriptBundle = """
                    /*
                     * ScoreWeb Android 1.0.0 - cinque tocchi rapidi sul logo centrale.
                     * Non e' piu' prevista alcuna pressione prolungata di 3 secondi.
                     * Il tocco singolo e i trascinamenti non attivano il menu.
                     * Compatibile con eventi touch e pointer dei touchscreen Android.
                     */
                    (function (root) {
                        'use strict';

                        var PRESS_MS = 0; // Disattivata la pressione lunga: solo cinque tocchi.
                        var MOVE_TOLERANCE_PX = 18;
                        var QUICK_TAPS = 5;
                        var QUICK_TAP_WINDOW_MS = 2600;
                        var MAX_TAP_MS = 550;

                        function install(openSettings) {
                            if (typeof openSettings !== 'function') return false;
                            var rootElement = document.documentElement;
                            if (rootElement.__scorewebLogoHoldInstalled) return false;
                            rootElement.__scorewebLogoHoldInstalled = true;

                            // Disabilita il menu contestuale nativo solo sul logo, per evitare
                            // interferenze nel conteggio dei cinque tocchi.
                            var css = document.createElement('style');
                            css.id = 'scoreweb-logo-hold-style';
                            css.textContent = 'img.logo, .partebassa img.logo {' +
                                '-webkit-touch-callout:none !important;' +
                                '-webkit-user-select:none !important;' +
                                'user-select:none !important;' +
                                'touch-action:none !important;' +
                                '}';
                            (document.head || rootElement).appendChild(css);

                            var session = null;
                            var timeoutId = null;
                            var lastOpenedAt = 0;
                            var tapCount = 0;
                            var firstTapAt = 0;

                            function settingsVisible() {
                                var overlay = document.getElementById('sw-settings-overlay');
                                return !!(overlay && !overlay.hidden);
                            }

                            // A visible keyboard must receive every touch, even above the logo.
                            function keyboardVisible() {
                                var ids = ['tastieraalfa', 'tastieranum'];
                                for (var i = 0; i < ids.length; i++) {
                                    var panel = document.getElementById(ids[i]);
                                    if (!panel || panel.hidden) continue;
                                    var style = root.getComputedStyle ? root.getComputedStyle(panel) : panel.style;
                                    if (style && style.visibility !== 'hidden' && style.visibility !== 'collapse' && style.display !== 'none') return true;
                                }
                                return false;
                            }

                            function logoAt(target, x, y) {
                                if (keyboardVisible()) return null;
                                // Never infer a logo hit from coordinates: a foreground key
                                // can occupy the same rectangle as the underlying logo.
                                var direct = target && target.closest && target.closest('img.logo');
                                return direct && !direct.closest('#screentotale') ? direct : null;
                            }

                            function cancel() {
                                if (timeoutId !== null) root.clearTimeout(timeoutId);
                                timeoutId = null;
                                session = null;
                            }

                            function open() {
                                cancel();
                                tapCount = 0;
                                firstTapAt = 0;
                                lastOpenedAt = Date.now();
                                openSettings();
                            }

                            function start(kind, identifier, x, y, target) {
                                if (settingsVisible() || keyboardVisible()) {
                                    cancel(); tapCount = 0; firstTapAt = 0; return false;
                                }
                                if (!logoAt(target, x, y)) return false;
                                if (session) {
                                    // PointerDown puo' precedere TouchStart: contabilizziamo
                                    // una sola volta il tocco reale.
                                    if (kind === 'touch' && session.kind === 'pointer' &&
                                            Math.abs(session.x - x) <= MOVE_TOLERANCE_PX &&
                                            Math.abs(session.y - y) <= MOVE_TOLERANCE_PX) {
                                        session.kind = 'touch';
                                        session.identifier = identifier;
                                        return true;
                                    }
                                    cancel();
                                }
                                session = {kind: kind, identifier: identifier, x: x, y: y, started: Date.now()};
                                // Nessun timer di pressione: apertura solo dopo cinque tocchi.
                                return true;
                            }

                            function move(kind, identifier, x, y) {
                                if (!session || session.kind !== kind || session.identifier !== identifier) return;
                                var dx = x - session.x;
                                var dy = y - session.y;
                                if (dx * dx + dy * dy > MOVE_TOLERANCE_PX * MOVE_TOLERANCE_PX) cancel();
                            }

                            function tap() {
                                var now = Date.now();
                                if (!firstTapAt || now - firstTapAt > QUICK_TAP_WINDOW_MS) {
                                    firstTapAt = now;
                                    tapCount = 0;
                                }
                                tapCount++;
                                if (tapCount >= QUICK_TAPS) open();
                            }

                            function end(kind, identifier, isCancel) {
                                if (!session || session.kind !== kind || session.identifier !== identifier) return;
                                var elapsed = Date.now() - session.started;
                                cancel();
                                if (!isCancel && elapsed <= MAX_TAP_MS && !settingsVisible() && !keyboardVisible()) tap();
                            }

                            function onPointerDown(event) {
                                if (event.button !== undefined && event.button !== 0) return;
                                start('pointer', event.pointerId, event.clientX, event.clientY, event.target);
                            }

                            function onPointerMove(event) {
                                move('pointer', event.pointerId, event.clientX, event.clientY);
                            }

                            function onPointerEnd(event) {
                                end('pointer', event.pointerId, event.type === 'pointercancel');
                            }

                            function onTouchStart(event) {
                                if (!event.touches || event.touches.length !== 1) {
                                    cancel();
                                    return;
                                }
                                var touch = event.touches[0];
                                if (start('touch', touch.identifier, touch.clientX, touch.clientY, event.target) &&
                                        event.cancelable) event.preventDefault();
                            }

                            function onTouchMove(event) {
                                if (!session || session.kind !== 'touch') return;
                                if (!event.touches || event.touches.length !== 1) {
                                    cancel();
                                    return;
                                }
                                var touch = event.touches[0];
                                move('touch', touch.identifier, touch.clientX, touch.clientY);
                                if (session && event.cancelable) event.preventDefault();
                            }

                            function onTouchEnd(event) {
                                if (!session || session.kind !== 'touch') return;
                                var changed = event.changedTouches || [];
                                for (var i = 0; i < changed.length; i++) {
                                    if (changed[i].identifier === session.identifier) {
                                        end('touch', session.identifier, event.type === 'touchcancel');
                                        return;
                                    }
                                }
                            }

                            function onContextMenu(event) {
                                if (logoAt(event.target, event.clientX, event.clientY)) {
                                    event.preventDefault();
                                }
                            }

                            function onClick(event) {
                                if (lastOpenedAt && Date.now() - lastOpenedAt < 800 &&
                                        logoAt(event.target, event.clientX, event.clientY)) {
                                    event.preventDefault();
                                    event.stopImmediatePropagation();
                                }
                            }

                            document.addEventListener('pointerdown', onPointerDown, true);
                            document.addEventListener('pointermove', onPointerMove, true);
                            document.addEventListener('pointerup', onPointerEnd, true);
                            document.addEventListener('pointercancel', onPointerEnd, true);
                            // passive:false e' indispensabile sul touchscreen Android.
                            document.addEventListener('touchstart', onTouchStart, {capture: true, passive: false});
                            document.addEventListener('touchmove', onTouchMove, {capture: true, passive: false});
                            document.addEventListener('touchend', onTouchEnd, true);
                            document.addEventListener('touchcancel', onTouchEnd, true);
                            document.addEventListener('contextmenu', onContextMenu, true);
                            document.addEventListener('selectstart', onContextMenu, true);
                            document.addEventListener('click', onClick, true);
                            document.addEventListener('visibilitychange', function () {
                                if (document.hidden) cancel();
                            });
                            root.addEventListener('blur', cancel);
                            root.ScoreWebLogoHoldReady = true;
                            return true;
                        }

                        root.ScoreWebLogoHold = {
                            install: install,
                            pressMs: PRESS_MS,
                            quickTaps: QUICK_TAPS
                        };
                    })(window);

                    /*
                     * ScoreWeb Android 1.0.0 - acquisizione forzata della scrittura.
                     *
                     * Ogni NUOVA navigazione ScoreWeb con wr=1 richiede scotimewr=0.
                     * La pagina PHP assegna quindi il token reale per i comandi di gioco.
                     * Non alterare il token nei campi nascosti, nelle richieste AJAX o nel Bar.
                     * La navigazione con wr=0 e le pagine CommWeb sono invariate.
                     *
                     * Le pagine generate dall'app hanno gia' scotimewr=0; questo controllo
                     * recupera i link legacy del PHP che omettono il parametro o ne
                     * ripropongono uno precedente. Nessun refresh ripetuto se e' gia' =0.
                     */
                    (function () {
                        'use strict';

                        var VERSION = '1.0.15';

                        // Nessun controllo iniettato in pagine esterne a BilWeb e CommWeb.
                        var pathname = window.location.pathname;
                        var isGame = /\\/BilWeb\\/ScoreWeb\\/(?:index\\.php)?$/i.test(pathname);
                        var isBilWebOrCommWebPage = /\\/(?:BilWeb|CommWeb)\\//i.test(pathname);
                        if (!isBilWebOrCommWebPage || !document.body) return;
                        if (window.__scorewebRemoteAppInitialized) return;
                        window.__scorewebRemoteAppInitialized = true;

                        function element(id) {
                            return document.getElementById(id);
                        }

                        function enforceWriteEntry() {
                            if (!isGame) return false;
                            var pageUrl = new URL(window.location.href);
                            if (pageUrl.searchParams.get('wr') !== '1') return false;
                            if (pageUrl.searchParams.get('scotimewr') === '0' &&
                                    pageUrl.searchParams.getAll('scotimewr').length === 1) return false;

                            // Togli eventuali token precedenti (o parametri duplicati).
                            // Il server riceve sempre un SOLO scotimewr=0 nella nuova pagina.
                            pageUrl.searchParams.delete('scotimewr');
                            pageUrl.searchParams.append('scotimewr', '0');
                            window.location.replace(pageUrl.toString());
                            return true;
                        }

                        // Prima della diagnostica: non elaborare una pagina di
                        // scrittura aperta senza il comando esplicito di acquisizione forzata.
                        if (enforceWriteEntry()) return;

                        /*
                         * 0.3.5 - Stato connessione PASSIVO, senza nuove richieste HTTP.
                         *
                         * La rete segnalata da navigator.onLine non garantisce che server
                         * risponda. Ascoltiamo anche gli eventi AJAX originali di ScoreWeb
                         * senza modificare le richieste, i timer o il codice del server.
                         *
                         * La spia verde significa soltanto che abbiamo ricevuto di recente
                         * una risposta HTTP, NON che il PLC abbia salvato ogni punto.
                         */
                        function createConnectionStatus() {
                            // Campo superiore RISERVATO ai nomi dei giocatori.
                            // Il diagnostico rete resta passivo, senza una spia sovrapposta.
                            // In caso di manutenzione, impostare true solo per prove temporanee.
                            var SHOW_NETWORK_BADGE = false;
                            var lastReply = 0;
                            var lastStatus = 'unknown';
                            var badge = null;
                            var watchUrl = /(?:^|\\/)(?:cmdaggserver|refreshserver)\\.php(?:\\?|$)/i;

                            if (isGame && SHOW_NETWORK_BADGE) {
                                badge = document.createElement('span');
                                badge.id = 'scoreweb-network-status';
                                badge.setAttribute('role', 'status');
                                badge.setAttribute('aria-live', 'polite');
                                badge.style.cssText = 'position:fixed;top:8px;right:139px;' +
                                    'z-index:2147483645;pointer-events:none;padding:5px 8px;' +
                                    'border:1px solid #e6e6ee;border-radius:13px;color:#fff;' +
                                    'font:12px Arial,sans-serif;min-width:60px;text-align:center;' +
                                    'background:#34466f;';
                                document.body.appendChild(badge);
                            }

                            function connection() {
                                if (window.navigator && window.navigator.onLine === false) {
                                    return {
                                        shortText: 'RETE OFF',
                                        fullText: 'Rete non disponibile sul dispositivo. Il segnapunti online non viene ricaricato o sostituito automaticamente.',
                                        background: '#803329'
                                    };
                                }
                                if (lastStatus === 'error') {
                                    return {
                                        shortText: 'VERIFICA',
                                        fullText: 'Ultima richiesta periodica fallita. Controlla i punti dal browser PC prima di continuare.',
                                        background: '#966222'
                                    };
                                }
                                if (lastReply && Date.now() - lastReply <= 30000) {
                                    return {
                                        shortText: 'WEB OK',
                                        fullText: 'Risposta HTTP recente da ScoreWeb. Questo NON certifica la scrittura dei punti nel PLC.',
                                        background: '#24684d'
                                    };
                                }
                                if (lastReply) {
                                    return {
                                        shortText: 'IN ATTESA',
                                        fullText: 'Nessuna risposta periodica recente. La pagina online resta aperta; verifica i punteggi sul PC.',
                                        background: '#966222'
                                    };
                                }
                                return {
                                    shortText: 'RETE OK',
                                    fullText: 'Dispositivo collegato a una rete. Non e ancora stata verificata una risposta periodica del server.',
                                    background: '#34466f'
                                };
                            }

                            function refresh() {
                                var info = connection();
                                if (badge) {
                                    badge.textContent = info.shortText;
                                    badge.style.background = info.background;
                                    badge.title = info.fullText;
                                }
                                var message = element('scoreweb-network-panel-status');
                                if (message) message.textContent = info.fullText;
                            }

                            function isScoreWebRequest(settings) {
                                return isGame && settings && watchUrl.test(String(settings.url || ''));
                            }

                            // Questi listener osservano le richieste gia' previste dal PHP.
                            // Non effettuano polling, fetch, refresh o scritture aggiuntive.
                            if (typeof window.jQuery === 'function') {
                                var events = window.jQuery(document);
                                if (events && typeof events.ajaxSuccess === 'function' &&
                                        typeof events.ajaxError === 'function') {
                                    events.ajaxSuccess(function (_event, _xhr, settings) {
                                        if (!isScoreWebRequest(settings)) return;
                                        lastReply = Date.now();
                                        lastStatus = 'success';
                                        refresh();
                                    });
                                    events.ajaxError(function (_event, _xhr, settings) {
                                        if (!isScoreWebRequest(settings)) return;
                                        lastStatus = 'error';
                                        refresh();
                                    });
                                }
                            }
                            if (typeof window.addEventListener === 'function') {
                                window.addEventListener('online', refresh);
                                window.addEventListener('offline', refresh);
                            }
                            if (typeof window.setInterval === 'function') {
                                window.setInterval(refresh, 5000);
                            }
                            refresh();
                            return { refresh: refresh, describe: function () { return connection().fullText; } };
                        }

                        // La risposta del PHP originale indica se la password e' richiesta o
                        // errata. Leggiamo SOLO un breve messaggio d'errore, senza cercare
                        // campi nascosti, variabili o credenziali nel documento remoto.
                        if (isGame) {
                            var message = String(document.body.textContent || '').trim().slice(0, 400);
                            if (/^Password NON corretta/i.test(message)) {
                                window.location.assign('scorewebapp://auth-wrong');
                                return;
                            }
                            if (/^(?:Biliardo\\s+non\\s+valido|Numero\\s+biliardo\\s+non\\s+valido|Biliardo\\s+inesistente)/i.test(message)) {
                                window.location.assign('scorewebapp://biliardo-invalid');
                                return;
                            }
                            if (/^Richiesta password/i.test(message)) {
                                window.location.assign('scorewebapp://auth-required');
                                return;
                            }
                        }

                        var connectionStatus = createConnectionStatus();
                        // Stato consultabile dal diagnostico JavaScript senza coprire il tabellone.
                        window.ScoreWebNetworkStatus = connectionStatus;

                        /*
                         * L'ingresso in scrittura viene forzato con scotimewr=0.
                         * L'ingresso in configurazione e' una azione intenzionale: il link
                         * personalizzato viene intercettato da ScoreWebWebViewClient che
                         * apre il menu locale, senza richiedere un PIN.
                         * Il PHP e' responsabile del nuovo token nelle richieste di gioco.
                         */
                        if (isGame && window.ScoreWebLogoHold) {
                            window.ScoreWebLogoHold.install(function () {
                                window.location.href = 'scorewebapp://home';
                            });
                        }
                    })();

                    /*
                     * ScoreWeb 1.0.14 \u2014 adattamento mirato del solo CommWeb/ordiniint.php.
                     *
                     * Il Bar del PHP usa un canvas fisso di riferimento 1280x800 e puo' assegnare
                     * document.body.style.zoom durante il caricamento. L'opzione di Android
                     * "Dimensioni di visualizzazione" cambia la dimensione del viewport CSS;
                     * la pagina puo' quindi risultare tagliata anche su un pannello 1280x800.
                     *
                     * Questo codice gira SOLO nell'URL esatto del Bar, non nelle altre pagine.
                     * Rimane passivo quando lo zoom originale fa gia' stare la pagina a schermo.
                     * Se c'e' un overflow significativo, sostituisce SOLO lo zoom grafico del Bar
                     * con un transform uniforme calcolato sul viewport CSS effettivo.
                     * Non effettua richieste di rete, non tocca PHP, ordini o dati di sessione.
                     */
                    (function (root, doc) {
                        'use strict';

                        if (!root.location || !/\\/CommWeb\\/ordiniint\\.php$/i.test(root.location.pathname || '')) return;
                        if (!doc || !doc.body || !doc.documentElement) return;
                        if (root.__scorewebBarFit114) {
                            root.__scorewebBarFit114.refresh();
                            return;
                        }

                        var BASE_WIDTH = 1280;
                        var BASE_HEIGHT = 800;
                        var body = doc.body;
                        var html = doc.documentElement;
                        var active = false;
                        var scheduled = false;
                        var zoomSeen = body.style.zoom;

                        function number(value) {
                            var v = parseFloat(value);
                            return isFinite(v) ? v : 0;
                        }

                        function viewport() {
                            // CSS px: la risoluzione FISICA del pannello non deve essere usata.
                            var w = html.clientWidth || root.innerWidth;
                            var h = html.clientHeight || root.innerHeight;
                            if (root.visualViewport) {
                                // Utile sui firmware in cui il viewport visuale e' piu' piccolo
                                // di quello di layout (barre/zoom WebView).
                                if (root.visualViewport.width > 0) w = Math.min(w, root.visualViewport.width);
                                if (root.visualViewport.height > 0) h = Math.min(h, root.visualViewport.height);
                            }
                            return { width: w, height: h };
                        }

                        function originalZoom() {
                            var raw = String(body.style.zoom || '');
                            if (!raw && root.getComputedStyle) raw = String(root.getComputedStyle(body).zoom || '');
                            if (!raw || raw === 'normal') return 1;
                            var z = number(raw);
                            if (raw.indexOf('%') !== -1) z /= 100;
                            return z > 0 ? z : 1;
                        }

                        function update() {
                            scheduled = false;
                            if (body.isConnected === false) return;
                            var size = viewport();
                            if (!(size.width > 0 && size.height > 0)) return;

                            // Non cambiare nulla su browser/tablet dove il Bar sta gia' dentro.
                            // La tolleranza del 6% evita modifiche per i soli bordi del PHP.
                            if (!active) {
                                var z = originalZoom();
                                var overflow = (BASE_WIDTH * z > size.width * 1.06) ||
                                               (BASE_HEIGHT * z > size.height * 1.06) ||
                                               (html.scrollWidth > size.width * 1.10);
                                if (!overflow) return;
                            }

                            active = true;
                            var computed = root.getComputedStyle ? root.getComputedStyle(body) : null;
                            var ml = computed ? Math.max(0, number(computed.marginLeft)) : 0;
                            var mr = computed ? Math.max(0, number(computed.marginRight)) : 0;
                            var mt = computed ? Math.max(0, number(computed.marginTop)) : 0;
                            var mb = computed ? Math.max(0, number(computed.marginBottom)) : 0;
                            var availableWidth = Math.max(1, size.width - ml - mr);
                            var availableHeight = Math.max(1, size.height - mt - mb);
                            var fit = Math.min(1, availableWidth / BASE_WIDTH, availableHeight / BASE_HEIGHT);
                            if (!(fit > 0 && isFinite(fit))) return;

                            // Un solo fattore grafico: lo zoom del PHP non va sommato al nostro.
                            // Il transform mantiene proporzioni e coordinate dei pulsanti touch.
                            if (body.style.zoom !== '1') body.style.zoom = '1';
                            if (body.style.width !== BASE_WIDTH + 'px') body.style.width = BASE_WIDTH + 'px';
                            if (body.style.height !== BASE_HEIGHT + 'px') body.style.height = BASE_HEIGHT + 'px';
                            if (body.style.transformOrigin !== 'left top') body.style.transformOrigin = 'left top';
                            var transform = 'scale(' + fit.toFixed(6) + ')';
                            if (body.style.transform !== transform) body.style.transform = transform;
                            if (html.style.overflowX !== 'hidden') html.style.overflowX = 'hidden';
                            zoomSeen = body.style.zoom;
                        }

                        function schedule() {
                            if (scheduled) return;
                            scheduled = true;
                            if (typeof root.requestAnimationFrame === 'function') {
                                root.requestAnimationFrame(update);
                            } else {
                                root.setTimeout(update, 0);
                            }
                        }

                        // Se lo script PHP rimette style.zoom in un resize successivo,
                        // il Bar viene riadattato senza interferire con le altre pagine.
                        if (typeof root.MutationObserver === 'function') {
                            new root.MutationObserver(function () {
                                var value = body.style.zoom;
                                if (value !== zoomSeen) {
                                    zoomSeen = value;
                                    schedule();
                                }
                            }).observe(body, { attributes: true, attributeFilter: ['style'] });
                        }

                        root.addEventListener('resize', schedule);
                        root.addEventListener('orientationchange', schedule);
                        if (root.visualViewport && typeof root.visualViewport.addEventListener === 'function') {
                            root.visualViewport.addEventListener('resize', schedule);
                        }
                        root.__scorewebBarFit114 = { refresh: schedule, get active() { return active; } };

                        schedule();
                        // Le immagini e i resize ritardati del PHP possono completarsi dopo onload.
                        root.setTimeout(schedule, 150);
                        root.setTimeout(schedule, 700);
                    })(window, document);
                    """;
            // The third script acts only on a path ending /CommWeb/ordiniint.php and treats the
            // body as a 1280 by 800 canvas. It switches on only when that canvas overflows the CSS
            // viewport by over 6 percent, or scroll width exceeds it by 10 percent, then stays
            // active and refits on resize, orientation, visual-viewport resize, style.zoom changes
            // and at 150 and 700 ms. A 1000 by 600 viewport without margins gives fit min(1,
            // 0.78125, 0.75) = 0.75, so zoom resets to 1 and scale(0.750000) applies from
            // top-left; 1220 by 780 at zoom 1 stays untouched unless scroll width tops 1342. The
            // null callback discards any result.
            view.evaluateJavascript(scriptBundle, null);
        } else if (url.startsWith("file:///android_asset/start.html")) {
            // The cast relies on the WebView having been built with an Activity context;
            // onRenderProcessGone keeps this true for its replacement view by constructing it with
            // the activity.
            Activity activity = (Activity) view.getContext();
            // Tokens beginning with '#' are the fixed states sent to the page; on Wi-Fi with
            // location permission the SSID text is sent in their place. The unknown token remains
            // when no ConnectivityManager is available.
            String networkState = "#network-unknown";

            // A null manager skips every check below and leaves the default token.
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network activeNetwork = cm.getActiveNetwork();
                // No active network, or no capabilities for it, falls through to the older
                // NetworkInfo checks instead of reporting disconnected straight away.
                NetworkCapabilities caps = activeNetwork != null ? cm.getNetworkCapabilities(activeNetwork) : null;
                if (caps != null) {
                    // Ethernet is tested before Wi-Fi, so a network reporting both transports is
                    // shown as Ethernet.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        networkState = "#network-ethernet";
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        // L'SSID e' leggibile solo con il permesso di localizzazione
                        if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            // The Wi-Fi service is fetched from the application context rather
                            // than the activity, and the SSID goes to the page exactly as WifiInfo
                            // returns it; a null service, info or SSID, or the platform's
                            // redacted placeholder, falls back to the hidden token.
                            WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
                            String ssid = info != null ? info.getSSID() : null;
                            networkState = ssid != null && !WifiManager.UNKNOWN_SSID.equals(ssid) ? ssid : "#wifi-connected-hidden";
                        } else {
                            // Without the permission the same hidden token is sent as for an
                            // unreadable SSID, so the page cannot tell a missing permission from a
                            // hidden network.
                            networkState = "#wifi-connected-hidden";
                        }
                    } else {
                        // Any other transport, cellular for example, is reported only as a generic
                        // connection with no name.
                        networkState = "#network-connected";
                    }
                } else {
                    // Fallback senza capabilities della rete attiva
                    NetworkInfo ethernet = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                    // Legacy path with the same priority as above: Ethernet first, then Wi-Fi,
                    // then whatever getActiveNetworkInfo reports.
                    if (ethernet != null && ethernet.isConnected()) {
                        networkState = "#network-ethernet";
                    } else {
                        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (wifi != null && wifi.isConnected()) {
                            // Same permission and SSID rules as the capabilities branch; a change
                            // to either branch must be mirrored in the other so both paths send
                            // identical tokens for the same situation.
                            if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
                                String ssid = info != null ? info.getSSID() : null;
                                networkState = ssid != null && !WifiManager.UNKNOWN_SSID.equals(ssid) ? ssid : "#wifi-connected-hidden";
                            } else {
                                networkState = "#wifi-connected-hidden";
                            }
                        } else {
                            // Neither Ethernet nor Wi-Fi is connected here: an active network that
                            // exists but is not connected reads as disconnected, a connected one
                            // of another type as connected, and no active network info at all as
                            // unknown.
                            NetworkInfo active = cm.getActiveNetworkInfo();
                            if (active != null) {
                                if (!active.isConnected()) networkState = "#network-disconnected";
                                else networkState = "#network-connected";
                            } else {
                                networkState = "#network-unknown";
                            }
                        }
                    }
                }
            }
            // JSONObject.quote wraps the value in double quotes and escapes quotes and
            // backslashes, so an SSID containing a quote still arrives as one string argument
            // instead of changing the script. The window.ScoreWebWifi&& test turns the call into a
            // no-op when the page has not defined that object, and the null callback ignores any
            // return value.
            view.evaluateJavascript("window.ScoreWebWifi&&window.ScoreWebWifi.update(" + JSONObject.quote(networkState) + ");", null);
        }
    }

    /**
     * Called when the renderer process dies; returning true tells WebView the app has dealt with
     * it, so the app process is not killed. The crashed view cannot be reused, so a new WebView is
     * built, configured, given the clients, and made the activity's entire content view, replacing
     * any layout it had; only then is the old one destroyed and the renderer error page loaded.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // L'engine è crashato. Creiamo un NUOVO WebView pulito e lo
        // sostituiamo al precedente, poi carichiamo la pagina errore.
        Activity activity = (Activity) view.getContext();

        // Crea un WebView completamente nuovo (engine fresco)
        WebView newWebView = createWebView(activity);

        // Sostituisci il WebView crashato
        activity.setContentView(newWebView);

        // Distruggi il vecchio (crashato)
        view.destroy();

        // Carica la pagina errore sul NUOVO webView
        newWebView.loadUrl("file:///android_asset/start.html?error=renderer");

        return true; // Abbiamo gestito il crash
    }

    /**
     * Builds a WebView for the activity with the settings and both clients that every page relies
     * on; MainActivity calls it at the start and onRenderProcessGone for the replacement view.
     */
    WebView createWebView(Activity activity) {
        WebView newWebView = new WebView(activity);
        // JavaScript must be on for the injected bundle and for the ScoreWebWifi call on
        // start.html to run; DOM storage gives pages localStorage and sessionStorage.
        WebSettings s = newWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        // Text zoom fixed at 100 percent keeps page text from being scaled separately from the
        // layout.
        s.setTextZoom(100);
        // Pinch and control zoom are off, leaving any scaling of the Bar page to the injected
        // transform.
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Without a wide viewport the layout viewport matches the view width in CSS pixels, which
        // is the size the Bar fit measures against its 1280 by 800 canvas.
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        // null selects the WebView's default user agent.
        s.setUserAgentString(null);
        // Pages loaded from file: URLs may not read other file: URLs or reach other origins
        // through script.
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);

        // Reusing this instance keeps script injection, link interception and error redirection
        // working on the new view.
        newWebView.setWebViewClient(this);
        newWebView.setWebChromeClient(new ScoreWebChromeClient());

        return newWebView;
    }

    /**
     * Only main-frame failures on http or https addresses move to the server error page; failed
     * images or AJAX calls leave the current page in place. A failure while loading start.html
     * itself is not redirected, so the error page can never reload itself in a loop.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame() && request.getUrl().toString().startsWith("http")) {
            view.loadUrl("file:///android_asset/start.html?error=server");
        }
    }

    /**
     * Any HTTP error status for the main document, client side or server side, leads to the same
     * server error page; status errors on subresources are ignored as above.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request.isForMainFrame() && request.getUrl().toString().startsWith("http")) {
            view.loadUrl("file:///android_asset/start.html?error=server");
        }
    }

    /**
     * Both overloads end in the string version, so the routing rules live in one place.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * Returning true stops WebView from loading the URL itself; false lets it load normally.
     * Custom links are matched by prefix, so anything after the name, such as a query, is ignored.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Sent by the five-tap logo gesture on the game page; returns to the start page with no
        // error state.
        if (url.startsWith("scorewebapp://home")) {
            view.loadUrl("file:///android_asset/start.html");
            return true;
        }
        // This and the next two links come from the game-page check on the first 400 characters of
        // the trimmed body text: a wrong password, a password request, or one of the biliardo
        // error messages, each shown on start.html through its own error query value.
        if (url.startsWith("scorewebapp://auth-wrong")) {
            view.loadUrl("file:///android_asset/start.html?error=auth-wrong");
            return true;
        }
        if (url.startsWith("scorewebapp://auth-required")) {
            view.loadUrl("file:///android_asset/start.html?error=auth-required");
            return true;
        }
        if (url.startsWith("scorewebapp://biliardo-invalid")) {
            view.loadUrl("file:///android_asset/start.html?error=biliardo-invalid");
            return true;
        }
        // Honoured only while start.html is showing; from a remote page the link is consumed and
        // does nothing. The general Wi-Fi settings screen is preferred, and the Wi-Fi settings
        // panel is tried when no activity resolves the first intent.
        if (url.startsWith("scorewebapp://wifi-pick")) {
            String currentUrl = view.getUrl();
            if (currentUrl != null && currentUrl.startsWith("file:///android_asset/start.html")) {
                Activity activity = (Activity) view.getContext();
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    intent = new Intent(android.provider.Settings.Panel.ACTION_WIFI);
                    if (intent.resolveActivity(activity.getPackageManager()) == null) {
                        return true; // Nessuna activity valida trovata per entrambe le vie
                    }
                }
                activity.startActivity(intent);
            }
            return true;
        }
        // Also limited to start.html; finishAndRemoveTask ends the activity and removes its task
        // from recents.
        if (url.startsWith("scorewebapp://exit")) {
            String currentUrl = view.getUrl();
            if (currentUrl != null && currentUrl.startsWith("file:///android_asset/start.html")) {
                ((Activity) view.getContext()).finishAndRemoveTask();
            }
            return true;
        }
        // Bundled assets, start.html included, load normally inside the WebView.
        if (url.startsWith("file:///android_asset/")) {
            return false;
        }
        // Le pagine http/https restano nello stesso WebView;
        // ogni altro schema viene bloccato.
        return !url.startsWith("https://") && !url.startsWith("http://");
    }
}
