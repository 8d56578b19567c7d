/*
 * Holds the remote-control app's interface strings in fifteen languages and returns them by key.
 * build() fills one HashMap per two-letter language code. It starts from the buildXx() base
 * tables, then adds shared key arrays through putAll(), and publishes the finished map through the
 * volatile TABLES field. init() reads the system locale and stores the chosen code in currentLang.
 * t() looks a key up in that language, then in English, then returns the key itself. Either public
 * method builds the tables on first use, so no call order is required, but until init() runs every
 * lookup uses English.
 */
package com.renrerix.remotecontrol;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Traductions de l'interface, choisies d'après la langue du système avec repli
 * sur l'anglais.
 *
 * Robustesse : aucune exception ne propage vers l'appelant.
 */
public final class Lang {

    /**
     * Private constructor: the class holds only static state and is never instantiated.
     */
    private Lang() {}

    /**
     * Code of the fallback language: init() chooses it when the locale is missing or not listed,
     * and t() consults its table second when the current table lacks a key.
     */
    private static final String DEFAULT_LANG = "en";

    /**
     * Codes init() may select. isSupported() compares against them with exact, case-sensitive
     * equals, which is why init() lowercases first. Each code here has a table put under the same
     * key in build(). A code listed here without a table would still be selected, and t() would
     * then serve English because TABLES.get returns null for it.
     */
    private static final String[] SUPPORTED = new String[]{
            "fr", "en", "es", "pt", "de", "it", "nl", "ru", "tr", "ar", "zh", "ja", "ko", "hi", "id"
    };

    /**
     * All translation tables, keyed by language code and then by string key. It stays null until
     * build() completes. It is volatile so that a thread calling t() without the lock sees either
     * null or the fully filled map, because build() assigns it only as its last step.
     */
    private static volatile Map<String, Map<String, String>> TABLES = null;

    /**
     * Language code read by t(). It starts as English and is written only inside init(), which
     * leaves it either a code from SUPPORTED or DEFAULT_LANG.
     */
    private static String currentLang = DEFAULT_LANG;

    /** Résout la langue courante à partir de la locale du système. */
    public static synchronized void init() {
        // The whole body is wrapped so that any failure, including one thrown while building the
        // tables, resets the language to English instead of reaching the caller. Building here
        // first means a t() call made after a successful init() finds the tables ready.
        try {
            if (TABLES == null) build();
            // lang stays null if no default locale is available or reading it throws;
            // isSupported(null) then returns false and English is chosen.
            String lang = null;
            try {
                // Only the locale in force at the moment of the call counts; calling init() again
                // later reads the default locale afresh and can change currentLang.
                Locale locale = Locale.getDefault();
                if (locale != null) lang = locale.getLanguage();
            } catch (Throwable ignored) {
                // Locale indisponible : on retombera sur le défaut.
            }
            if (lang != null) lang = lang.toLowerCase(Locale.ROOT);
            // Android still reports Indonesian under its legacy code "in".
            if ("in".equals(lang)) lang = "id";
            // Worked cases: a pt_BR locale gives "pt" and selects the Portuguese table. A sv_SE
            // locale gives "sv", which is not in SUPPORTED, so currentLang becomes "en". Only the
            // language part is used, so regional variants share one table.
            if (isSupported(lang)) currentLang = lang; else currentLang = DEFAULT_LANG;
        } catch (Throwable ignored) {
            // Reached on any Throwable, even an Error raised by build(). t() then serves English
            // strings, or the bare key if the tables never got built.
            currentLang = DEFAULT_LANG;
        }
    }

    /**
     * Retourne la traduction de la clé dans la langue courante, avec repli sur
     * l'anglais puis sur la clé elle-même. Ne doit jamais jeter d'exception.
     */
    public static String t(String key) {
        // A null key yields the empty string, so t() never returns null to its callers.
        if (key == null) return "";
        try {
            // Lazy build without the lock: once TABLES is set this is a single volatile read.
            // build() rechecks under its lock, so two threads racing on the first call build only
            // once.
            if (TABLES == null) build();
            // table is null if currentLang has no entry in TABLES; the lookup then falls through
            // to English.
            Map<String, String> table = TABLES.get(currentLang);
            String v = null;
            // v stays null both for a missing table and for a key the table lacks, so both cases
            // share the fallback below.
            if (table != null) v = table.get(key);
            // Lookup order, traced: with currentLang "de", t("n_volup") finds "Lauter" here. A key
            // absent from the German table would be read from the English one. A key absent from
            // both is returned unchanged, so t("no_such_key") yields "no_such_key".
            if (v != null) return v;
            // Second chance for keys missing in the current language. When currentLang is already
            // "en", this repeats the same lookup and finds nothing new.
            Map<String, String> en = TABLES.get(DEFAULT_LANG);
            if (en != null) v = en.get(key);
            if (v != null) return v;
            // Returning the key rather than an empty string makes a missing translation show up as
            // its key name instead of a blank label.
            return key;
        } catch (Throwable ignored) {
            // Any exception during lookup, including a build() that throws, degrades to the key
            // itself rather than propagating.
            return (key == null) ? "" : key;
        }
    }

    /**
     * Enregistre un bloc clé/traduction dans une table langue, par paires de
     * tableaux parallèles.
     */
    private static void putAll(Map<String, String> table, String[] keys, String[] values) {
        // A null table, which t.get() returns for a code absent from the outer map, is skipped so
        // the remaining languages of the block still load.
        if (table == null) return;
        // Pairs are matched by position: values[i] becomes the text of keys[i]. The loop stops at
        // the shorter array, so a short values array leaves its trailing keys unset for that
        // language, and t() falls back to English for them. A value dropped from the middle would
        // instead shift every later value onto the wrong key.
        for (int i = 0; i < keys.length && i < values.length; i++) {
            // put replaces any existing entry, so a key written here overrides the same key from a
            // buildXx() table or from an earlier block.
            table.put(keys[i], values[i]);
        }
    }

    /**
     * Linear scan over the fifteen codes; init() is its only caller.
     */
    private static boolean isSupported(String lang) {
        // Null and empty codes are rejected up front; Locale.getLanguage() reports an empty string
        // when the locale defines no language.
        if (lang == null || lang.length() == 0) return false;
        for (int i = 0; i < SUPPORTED.length; i++) {
            // Exact match only: "pt" matches, but "pt-br" or "PT" would not, which is why init()
            // passes in the bare lowercased language part.
            if (SUPPORTED[i].equals(lang)) return true;
        }
        return false;
    }

    // -------- Tables --------

    private static synchronized void build() {
        // Second check under the lock: a thread that waited while another finished building
        // returns here without rebuilding.
        if (TABLES != null) return;

        // Filled in a local map and published only at the end, so TABLES never points at a
        // half-filled set of tables.
        Map<String, Map<String, String>> t = new HashMap<String, Map<String, String>>();
        // Base tables: each buildXx() supplies the same set of pairing-screen keys, from title to
        // paired_ok, which the blocks below extend.
        t.put("fr", buildFr());
        // English is loaded like any other language; t() finds it under DEFAULT_LANG for the
        // fallback step.
        t.put("en", buildEn());

        // Each remaining code matches an entry in SUPPORTED, which is what lets init() select it;
        // adding a language needs both a line here and a code there.
        t.put("es", buildEs());
        t.put("pt", buildPt());
        t.put("de", buildDe());
        t.put("it", buildIt());
        t.put("nl", buildNl());
        t.put("ru", buildRu());
        t.put("tr", buildTr());
        t.put("ar", buildAr());
        t.put("zh", buildZh());
        t.put("ja", buildJa());
        t.put("ko", buildKo());
        t.put("hi", buildHi());
        t.put("id", buildId());

        // Variantes pour la box TV et choix du type d'appareil.
        final String[] boxTitleKeys = new String[]{"title_box"};
        // Each block below declares its key list once and then adds one value array per language.
        // A language left out of a block would show the English text for those keys.
        putAll(t.get("fr"), boxTitleKeys, new String[]{"Appairer la box TV (pour allumer la télé)"});
        // title_box is a separate key from title, so each table ends up holding both the TV and
        // the box version of the screen title.
        putAll(t.get("en"), boxTitleKeys, new String[]{"Pair the TV box (to turn the TV on)"});
        putAll(t.get("es"), boxTitleKeys, new String[]{"Emparejar el decodificador (para encender la TV)"});
        putAll(t.get("pt"), boxTitleKeys, new String[]{"Emparelhar a box de TV (para ligar a TV)"});
        putAll(t.get("de"), boxTitleKeys, new String[]{"TV-Box koppeln (zum Einschalten des Fernsehers)"});
        putAll(t.get("it"), boxTitleKeys, new String[]{"Associa il box TV (per accendere la TV)"});
        putAll(t.get("nl"), boxTitleKeys, new String[]{"Tv-box koppelen (om de tv aan te zetten)"});
        putAll(t.get("ru"), boxTitleKeys, new String[]{"Сопряжение ТВ-приставки (для включения телевизора)"});
        putAll(t.get("tr"), boxTitleKeys, new String[]{"TV kutusunu eşleştir (TV'yi açmak için)"});
        putAll(t.get("ar"), boxTitleKeys, new String[]{"إقران جهاز التلفاز (لتشغيل التلفاز)"});
        putAll(t.get("zh"), boxTitleKeys, new String[]{"配对电视盒子（用于打开电视）"});
        putAll(t.get("ja"), boxTitleKeys, new String[]{"テレビボックスをペアリング（テレビの電源を入れるため）"});
        putAll(t.get("ko"), boxTitleKeys, new String[]{"TV 박스 페어링(TV를 켜기 위해)"});
        putAll(t.get("hi"), boxTitleKeys, new String[]{"टीवी बॉक्स पेयर करें (टीवी चालू करने के लिए)"});
        putAll(t.get("id"), boxTitleKeys, new String[]{"Pasangkan boks TV (untuk menyalakan TV)"});

        // Keys for the box variant of the pairing screen and for the device-role question. They
        // sit alongside the base TV keys rather than replacing them, so each table holds both scan
        // and scan_box, for example.
        final String[] boxAndRoleKeys = new String[]{"ip_label_box", "scan_box", "code_hint_box", "some_found_box", "look_tv_box", "role_q", "role_tv", "role_box"};
        // Eight values per line, in the order of boxAndRoleKeys. The last two start with an emoji
        // that is part of the label text.
        putAll(t.get("fr"), boxAndRoleKeys, new String[]{"Adresse IP de la box (même Wi-Fi)", "Chercher ma box", "Code affiché par la box", "Choisis ta box", "Regarde l'écran de la box (sur la télé) : un code s'affiche.", "Cet appareil, c'est :", "📺 Ma télé", "📦 Ma box TV (branchée sur la télé)"});
        // These English values are what any language returns for these eight keys if its own line
        // lacks them or is shorter than the key list.
        putAll(t.get("en"), boxAndRoleKeys, new String[]{"Box IP address (same Wi-Fi)", "Find my box", "Code shown by the box", "Choose your box", "Look at the box screen (on the TV): a code appears.", "This device is:", "📺 My TV", "📦 My TV box (plugged into the TV)"});
        putAll(t.get("es"), boxAndRoleKeys, new String[]{"Dirección IP del decodificador (misma Wi-Fi)", "Buscar mi decodificador", "Código que muestra el decodificador", "Elige tu decodificador", "Mira la pantalla del decodificador (en la TV): aparece un código.", "Este dispositivo es:", "📺 Mi TV", "📦 Mi decodificador (conectado a la TV)"});
        putAll(t.get("pt"), boxAndRoleKeys, new String[]{"Endereço IP da box (mesma Wi-Fi)", "Procurar a minha box", "Código mostrado pela box", "Escolha a sua box", "Olhe para o ecrã da box (na TV): aparece um código.", "Este aparelho é:", "📺 A minha TV", "📦 A minha box de TV (ligada à TV)"});
        putAll(t.get("de"), boxAndRoleKeys, new String[]{"IP-Adresse der Box (gleiches WLAN)", "Meine Box suchen", "Von der Box angezeigter Code", "Wähle deine Box", "Schau auf das Bild der Box (am Fernseher): Ein Code erscheint.", "Dieses Gerät ist:", "📺 Mein Fernseher", "📦 Meine TV-Box (am Fernseher angeschlossen)"});
        putAll(t.get("it"), boxAndRoleKeys, new String[]{"Indirizzo IP del box (stessa Wi-Fi)", "Cerca il mio box", "Codice mostrato dal box", "Scegli il tuo box", "Guarda lo schermo del box (sulla TV): appare un codice.", "Questo dispositivo è:", "📺 La mia TV", "📦 Il mio box TV (collegato alla TV)"});
        putAll(t.get("nl"), boxAndRoleKeys, new String[]{"IP-adres van de box (zelfde wifi)", "Mijn box zoeken", "Code die de box toont", "Kies je box", "Kijk naar het scherm van de box (op de tv): er verschijnt een code.", "Dit apparaat is:", "📺 Mijn tv", "📦 Mijn tv-box (aangesloten op de tv)"});
        // Russian uses "приставка" throughout this line, matching the Russian title_box text
        // above, so the box wording stays consistent across its keys.
        putAll(t.get("ru"), boxAndRoleKeys, new String[]{"IP-адрес приставки (та же Wi-Fi)", "Найти приставку", "Код, показанный приставкой", "Выберите приставку", "Посмотрите на экран приставки (на телевизоре): появится код.", "Это устройство:", "📺 Мой телевизор", "📦 Моя ТВ-приставка (подключена к телевизору)"});
        putAll(t.get("tr"), boxAndRoleKeys, new String[]{"Kutunun IP adresi (aynı Wi-Fi)", "Kutumu bul", "Kutunun gösterdiği kod", "Kutunu seç", "Kutunun ekranına bakın (TV'de): bir kod görünür.", "Bu cihaz:", "📺 TV'm", "📦 TV kutum (TV'ye bağlı)"});
        putAll(t.get("ar"), boxAndRoleKeys, new String[]{"عنوان IP للجهاز (نفس شبكة Wi-Fi)", "ابحث عن جهازي", "الرمز الذي يعرضه الجهاز", "اختر جهازك", "انظر إلى شاشة الجهاز (على التلفاز): سيظهر رمز.", "هذا الجهاز هو:", "📺 تلفازي", "📦 جهاز التلفاز الخاص بي (موصول بالتلفاز)"});
        putAll(t.get("zh"), boxAndRoleKeys, new String[]{"盒子的 IP 地址（同一 Wi-Fi）", "查找我的盒子", "盒子显示的代码", "选择你的盒子", "请看盒子的画面（在电视上）：会出现一个代码。", "这个设备是：", "📺 我的电视", "📦 我的电视盒子（连接在电视上）"});
        putAll(t.get("ja"), boxAndRoleKeys, new String[]{"ボックスの IP アドレス（同じ Wi-Fi）", "ボックスを探す", "ボックスに表示されたコード", "ボックスを選んでください", "ボックスの画面（テレビ上）を見てください：コードが表示されます。", "この機器は：", "📺 テレビ", "📦 テレビボックス（テレビに接続）"});
        putAll(t.get("ko"), boxAndRoleKeys, new String[]{"박스 IP 주소(같은 Wi-Fi)", "내 박스 찾기", "박스에 표시된 코드", "박스를 선택하세요", "박스 화면(TV)에 코드가 표시됩니다.", "이 기기는:", "📺 내 TV", "📦 내 TV 박스(TV에 연결됨)"});
        putAll(t.get("hi"), boxAndRoleKeys, new String[]{"बॉक्स का IP पता (एक ही वाई-फ़ाई)", "मेरा बॉक्स खोजें", "बॉक्स द्वारा दिखाया गया कोड", "अपना बॉक्स चुनें", "बॉक्स की स्क्रीन (टीवी पर) देखें: एक कोड दिखेगा।", "यह डिवाइस है:", "📺 मेरा टीवी", "📦 मेरा टीवी बॉक्स (टीवी से जुड़ा)"});
        putAll(t.get("id"), boxAndRoleKeys, new String[]{"Alamat IP boks (Wi-Fi yang sama)", "Cari boks saya", "Kode yang ditampilkan boks", "Pilih boks Anda", "Lihat layar boks (di TV): sebuah kode muncul.", "Perangkat ini adalah:", "📺 TV saya", "📦 Boks TV saya (terhubung ke TV)"});

        // Libellés de la notification (état de la TV, touches).
        final String[] notificationKeys = new String[]{"n_channel", "n_connected", "n_standby", "n_searching", "n_offline", "n_nowifi", "n_unpaired", "n_power", "n_voldown", "n_volup", "n_tv", "n_wakehint", "n_waking"};
        // The key list has thirteen entries, so each value array below must hold thirteen strings
        // in the same order, with n_channel first and n_waking last.
        putAll(t.get("fr"), notificationKeys, new String[]{"Connexion à la télé", "Connectée", "En veille", "Recherche de la télé…", "Éteinte ou hors réseau", "Wi-Fi coupé", "Ré-appairage nécessaire", "Marche", "Vol −", "Vol +", "Télé", "Rallumage impossible : activez « Réseau en veille » sur la télé", "Démarrage de la télé…"});
        // n_wakehint is the longest value in the block and names a TV setting in quotation marks;
        // each language quotes the setting's name in its own typographic style.
        putAll(t.get("en"), notificationKeys, new String[]{"TV connection", "Connected", "Standby", "Looking for the TV…", "Off or unreachable", "Wi-Fi off", "Pairing needed", "Power", "Vol −", "Vol +", "TV", "Can't turn on: enable “Network standby” on the TV", "TV starting up…"});
        putAll(t.get("es"), notificationKeys, new String[]{"Conexión con la TV", "Conectada", "En espera", "Buscando la TV…", "Apagada o inaccesible", "Wi-Fi desconectado", "Hay que emparejar de nuevo", "Encender", "Vol −", "Vol +", "TV", "No se puede encender: activa «Red en espera» en la TV", "Encendiendo la TV…"});
        putAll(t.get("pt"), notificationKeys, new String[]{"Ligação à TV", "Conectada", "Em espera", "Procurando a TV…", "Desligada ou inacessível", "Wi-Fi desligado", "É preciso emparelhar de novo", "Ligar", "Vol −", "Vol +", "TV", "Não é possível ligar: ative «Rede em espera» na TV", "A ligar a TV…"});
        // Only de, ru, tr, ar, zh, ja, ko and hi translate the volume labels; the other languages
        // reuse the short "Vol" form verbatim.
        putAll(t.get("de"), notificationKeys, new String[]{"Verbindung zum Fernseher", "Verbunden", "Standby", "Suche Fernseher…", "Aus oder nicht erreichbar", "WLAN getrennt", "Neu koppeln nötig", "Ein/Aus", "Leiser", "Lauter", "Fernseher", "Einschalten nicht möglich: „Netzwerk-Standby“ am Fernseher aktivieren", "Fernseher startet…"});
        putAll(t.get("it"), notificationKeys, new String[]{"Connessione alla TV", "Connessa", "In standby", "Ricerca della TV…", "Spenta o non raggiungibile", "Wi-Fi disconnesso", "Serve una nuova associazione", "Accendi", "Vol −", "Vol +", "TV", "Impossibile accendere: attiva «Standby di rete» sulla TV", "Avvio della TV…"});
        putAll(t.get("nl"), notificationKeys, new String[]{"Verbinding met de tv", "Verbonden", "Stand-by", "Tv zoeken…", "Uit of onbereikbaar", "Wifi verbroken", "Opnieuw koppelen nodig", "Aan/uit", "Vol −", "Vol +", "Tv", "Aanzetten lukt niet: zet „Netwerk-stand-by” aan op de tv", "Tv start op…"});
        putAll(t.get("ru"), notificationKeys, new String[]{"Подключение к телевизору", "Подключено", "Режим ожидания", "Поиск телевизора…", "Выключен или недоступен", "Wi-Fi отключён", "Нужно повторное сопряжение", "Питание", "Громк. −", "Громк. +", "ТВ", "Не удаётся включить: включите «Сеть в режиме ожидания» на телевизоре", "Телевизор включается…"});
        putAll(t.get("tr"), notificationKeys, new String[]{"TV bağlantısı", "Bağlı", "Bekleme modunda", "TV aranıyor…", "Kapalı veya erişilemiyor", "Wi-Fi bağlantısı yok", "Yeniden eşleştirme gerekli", "Güç", "Ses −", "Ses +", "TV", "Açılamıyor: TV'de “Ağ bekleme modu”nu açın", "TV açılıyor…"});
        putAll(t.get("ar"), notificationKeys, new String[]{"الاتصال بالتلفاز", "متصل", "في وضع الاستعداد", "جارٍ البحث عن التلفاز…", "مطفأ أو يتعذّر الوصول إليه", "Wi-Fi غير متصل", "يلزم إعادة الإقران", "تشغيل", "الصوت −", "الصوت +", "التلفاز", "تعذّر التشغيل: فعّل «الشبكة في وضع الاستعداد» على التلفاز", "جارٍ تشغيل التلفاز…"});
        putAll(t.get("zh"), notificationKeys, new String[]{"电视连接", "已连接", "待机", "正在查找电视…", "已关闭或无法访问", "Wi-Fi 已断开", "需要重新配对", "电源", "音量 −", "音量 +", "电视", "无法开机：请在电视上开启“网络待机”", "电视正在启动…"});
        putAll(t.get("ja"), notificationKeys, new String[]{"テレビとの接続", "接続済み", "スタンバイ", "テレビを検索中…", "電源オフまたは接続不可", "Wi-Fi 未接続", "再ペアリングが必要", "電源", "音量 −", "音量 +", "テレビ", "電源を入れられません：テレビで「ネットワークスタンバイ」をオンにしてください", "テレビを起動中…"});
        putAll(t.get("ko"), notificationKeys, new String[]{"TV 연결", "연결됨", "대기 모드", "TV 찾는 중…", "꺼져 있거나 연결할 수 없음", "Wi-Fi 연결 끊김", "다시 페어링 필요", "전원", "음량 −", "음량 +", "TV", "켤 수 없음: TV에서 ‘네트워크 대기’를 켜세요", "TV 시작 중…"});
        putAll(t.get("hi"), notificationKeys, new String[]{"टीवी कनेक्शन", "कनेक्टेड", "स्टैंडबाय", "टीवी खोजा जा रहा है…", "बंद या पहुँच से बाहर", "वाई-फ़ाई डिस्कनेक्ट", "फिर से पेयर करना होगा", "पावर", "वॉल्यूम −", "वॉल्यूम +", "टीवी", "चालू नहीं हो सका: टीवी पर “नेटवर्क स्टैंडबाय” चालू करें", "टीवी चालू हो रहा है…"});
        putAll(t.get("id"), notificationKeys, new String[]{"Koneksi TV", "Terhubung", "Siaga", "Mencari TV…", "Mati atau tak terjangkau", "Wi-Fi terputus", "Perlu dipasangkan ulang", "Daya", "Vol −", "Vol +", "TV", "Tidak bisa menyalakan: aktifkan “Siaga jaringan” di TV", "TV sedang menyala…"});

        // Messages d'erreur d'appairage.
        final String[] errorKeys = new String[]{"err_noreply", "err_failed", "err_code", "err_code_new"};
        // Four pairing error messages in key order: no reply, general failure, wrong code to
        // re-enter, and wrong code that needs a fresh code from the TV.
        putAll(t.get("fr"), errorKeys, new String[]{"La télé n'a pas répondu. Éteins puis rallume la télé, attends 10 s et réessaie.", "L'appairage a échoué. Vérifie que le téléphone et la télé sont sur le même Wi-Fi et réessaie.", "Code incorrect. Vérifie le code affiché sur la télé et saisis-le de nouveau.", "Code incorrect. Touche le bouton d'appairage pour obtenir un nouveau code sur la télé."});
        // The err_noreply text repeats the advice of the base tip_reboot key, including the 10 s
        // wait, so a change to one wording should be mirrored in the other.
        putAll(t.get("en"), errorKeys, new String[]{"The TV didn't answer. Turn the TV off and on, wait 10 s and try again.", "Pairing failed. Check that your phone and TV are on the same Wi-Fi and try again.", "Wrong code. Check the code shown on the TV and enter it again.", "Wrong code. Tap the pairing button to get a new code on the TV."});
        putAll(t.get("es"), errorKeys, new String[]{"El televisor no respondió. Apágalo y enciéndelo, espera 10 s y vuelve a intentarlo.", "La vinculación falló. Comprueba que el teléfono y el televisor están en la misma Wi-Fi y vuelve a intentarlo.", "Código incorrecto. Comprueba el código que muestra el televisor e introdúcelo de nuevo.", "Código incorrecto. Pulsa el botón de vincular para recibir un código nuevo en el televisor."});
        putAll(t.get("pt"), errorKeys, new String[]{"A TV não respondeu. Desligue e volte a ligar a TV, aguarde 10 s e tente de novo.", "O emparelhamento falhou. Verifique se o telefone e a TV estão na mesma Wi-Fi e tente de novo.", "Código incorreto. Verifique o código mostrado na TV e introduza-o de novo.", "Código incorreto. Toque no botão de emparelhar para receber um novo código na TV."});
        putAll(t.get("de"), errorKeys, new String[]{"Der Fernseher hat nicht geantwortet. Fernseher aus- und wieder einschalten, 10 s warten und erneut versuchen.", "Die Kopplung ist fehlgeschlagen. Prüfe, ob Handy und Fernseher im selben WLAN sind, und versuche es erneut.", "Falscher Code. Prüfe den Code am Fernseher und gib ihn erneut ein.", "Falscher Code. Tippe auf die Kopplungs-Taste, um einen neuen Code am Fernseher zu erhalten."});
        putAll(t.get("it"), errorKeys, new String[]{"La TV non ha risposto. Spegni e riaccendi la TV, attendi 10 s e riprova.", "Abbinamento non riuscito. Controlla che telefono e TV siano sulla stessa Wi-Fi e riprova.", "Codice errato. Controlla il codice mostrato sulla TV e inseriscilo di nuovo.", "Codice errato. Tocca il pulsante di abbinamento per ricevere un nuovo codice sulla TV."});
        putAll(t.get("nl"), errorKeys, new String[]{"De tv reageerde niet. Zet de tv uit en weer aan, wacht 10 s en probeer opnieuw.", "Koppelen mislukt. Controleer of je telefoon en tv op hetzelfde wifi-netwerk zitten en probeer opnieuw.", "Verkeerde code. Controleer de code op de tv en voer hem opnieuw in.", "Verkeerde code. Tik op de koppelknop om een nieuwe code op de tv te krijgen."});
        putAll(t.get("ru"), errorKeys, new String[]{"Телевизор не ответил. Выключите и включите телевизор, подождите 10 с и повторите.", "Не удалось подключить. Проверьте, что телефон и телевизор в одной сети Wi-Fi, и повторите.", "Неверный код. Проверьте код на экране телевизора и введите его снова.", "Неверный код. Нажмите кнопку подключения, чтобы получить новый код на телевизоре."});
        putAll(t.get("tr"), errorKeys, new String[]{"TV yanıt vermedi. TV'yi kapatıp aç, 10 sn bekle ve tekrar dene.", "Eşleştirme başarısız. Telefonun ve TV'nin aynı Wi-Fi'de olduğunu kontrol et ve tekrar dene.", "Kod yanlış. TV'de görünen kodu kontrol edip yeniden gir.", "Kod yanlış. TV'de yeni bir kod almak için eşleştirme düğmesine dokun."});
        putAll(t.get("ar"), errorKeys, new String[]{"لم يستجب التلفاز. أطفئ التلفاز وأعد تشغيله، وانتظر 10 ثوانٍ ثم أعد المحاولة.", "فشل الإقران. تأكد من أن الهاتف والتلفاز على شبكة Wi-Fi نفسها ثم أعد المحاولة.", "الرمز غير صحيح. تحقق من الرمز المعروض على التلفاز وأدخله مجددًا.", "الرمز غير صحيح. اضغط على زر الإقران للحصول على رمز جديد على التلفاز."});
        putAll(t.get("zh"), errorKeys, new String[]{"电视没有响应。请关闭再打开电视，等待 10 秒后重试。", "配对失败。请确认手机和电视连接同一个 Wi-Fi，然后重试。", "代码错误。请核对电视上显示的代码并重新输入。", "代码错误。点按配对按钮，在电视上获取新代码。"});
        putAll(t.get("ja"), errorKeys, new String[]{"テレビが応答しませんでした。テレビの電源を切って入れ直し、10 秒待ってからもう一度お試しください。", "ペアリングに失敗しました。スマートフォンとテレビが同じ Wi-Fi に接続されているか確認して、もう一度お試しください。", "コードが違います。テレビに表示されたコードを確認して、もう一度入力してください。", "コードが違います。ペアリングボタンをタップして、テレビで新しいコードを表示してください。"});
        putAll(t.get("ko"), errorKeys, new String[]{"TV가 응답하지 않았습니다. TV를 껐다 켜고 10초 기다린 뒤 다시 시도하세요.", "페어링에 실패했습니다. 휴대폰과 TV가 같은 Wi-Fi에 연결되어 있는지 확인하고 다시 시도하세요.", "코드가 올바르지 않습니다. TV에 표시된 코드를 확인하고 다시 입력하세요.", "코드가 올바르지 않습니다. 페어링 버튼을 눌러 TV에서 새 코드를 받으세요."});
        putAll(t.get("hi"), errorKeys, new String[]{"टीवी ने जवाब नहीं दिया। टीवी बंद करके फिर चालू करें, 10 सेकंड रुकें और दोबारा कोशिश करें।", "पेयरिंग विफल रही। जाँचें कि फ़ोन और टीवी एक ही वाई-फ़ाई पर हैं और दोबारा कोशिश करें।", "कोड गलत है। टीवी पर दिख रहा कोड जाँचें और फिर से दर्ज करें।", "कोड गलत है। टीवी पर नया कोड पाने के लिए पेयर बटन दबाएँ।"});
        putAll(t.get("id"), errorKeys, new String[]{"TV tidak merespons. Matikan lalu nyalakan TV, tunggu 10 detik dan coba lagi.", "Pemasangan gagal. Pastikan ponsel dan TV berada di Wi-Fi yang sama, lalu coba lagi.", "Kode salah. Periksa kode yang tampil di TV lalu masukkan lagi.", "Kode salah. Ketuk tombol pasangkan untuk mendapatkan kode baru di TV."});

        // Explication de l'erreur WebView.
        final String[] webviewKeys = new String[]{"err_webview"};
        // Single key whose text names the app and the system WebView package by their display
        // names; renaming the app means editing all fifteen lines.
        putAll(t.get("fr"), webviewKeys, new String[]{"WebView indisponible. Mets à jour « Android System WebView » dans Google Play, puis rouvre BrK Apk TV Remote."});
        putAll(t.get("en"), webviewKeys, new String[]{"WebView is unavailable. Update “Android System WebView” in Google Play, then reopen BrK Apk TV Remote."});
        putAll(t.get("es"), webviewKeys, new String[]{"WebView no está disponible. Actualiza «Android System WebView» en Google Play y vuelve a abrir BrK Apk TV Remote."});
        putAll(t.get("pt"), webviewKeys, new String[]{"O WebView não está disponível. Atualize o «Android System WebView» na Google Play e abra o BrK Apk TV Remote de novo."});
        putAll(t.get("de"), webviewKeys, new String[]{"WebView ist nicht verfügbar. Aktualisiere „Android System WebView“ bei Google Play und öffne BrK Apk TV Remote erneut."});
        putAll(t.get("it"), webviewKeys, new String[]{"WebView non è disponibile. Aggiorna «Android System WebView» su Google Play e riapri BrK Apk TV Remote."});
        putAll(t.get("nl"), webviewKeys, new String[]{"WebView is niet beschikbaar. Werk „Android System WebView” bij in Google Play en open BrK Apk TV Remote opnieuw."});
        putAll(t.get("ru"), webviewKeys, new String[]{"WebView недоступен. Обновите «Android System WebView» в Google Play и снова откройте BrK Apk TV Remote."});
        putAll(t.get("tr"), webviewKeys, new String[]{"WebView kullanılamıyor. Google Play'de “Android System WebView”i güncelle ve BrK Apk TV Remote'u yeniden aç."});
        putAll(t.get("ar"), webviewKeys, new String[]{"WebView غير متاح. حدّث «Android System WebView» من Google Play ثم أعد فتح BrK Apk TV Remote."});
        putAll(t.get("zh"), webviewKeys, new String[]{"WebView 不可用。请在 Google Play 中更新“Android System WebView”，然后重新打开 BrK Apk TV Remote。"});
        putAll(t.get("ja"), webviewKeys, new String[]{"WebView を利用できません。Google Play で「Android System WebView」を更新してから、BrK Apk TV Remote を開き直してください。"});
        putAll(t.get("ko"), webviewKeys, new String[]{"WebView를 사용할 수 없습니다. Google Play에서 ‘Android System WebView’를 업데이트한 뒤 BrK Apk TV Remote를 다시 여세요."});
        putAll(t.get("hi"), webviewKeys, new String[]{"WebView उपलब्ध नहीं है। Google Play में “Android System WebView” अपडेट करें और BrK Apk TV Remote फिर से खोलें।"});
        putAll(t.get("id"), webviewKeys, new String[]{"WebView tidak tersedia. Perbarui “Android System WebView” di Google Play, lalu buka BrK Apk TV Remote lagi."});

        // Libellé « Plus tard ».
        final String[] laterKeys = new String[]{"pair_later"};
        // Short button label. A language whose translation equals the English word still gets its
        // own entry, as nl does here, so its lookup never reaches the fallback.
        putAll(t.get("fr"), laterKeys, new String[]{"Plus tard"});
        putAll(t.get("en"), laterKeys, new String[]{"Later"});
        putAll(t.get("es"), laterKeys, new String[]{"Más tarde"});
        putAll(t.get("pt"), laterKeys, new String[]{"Mais tarde"});
        putAll(t.get("de"), laterKeys, new String[]{"Später"});
        putAll(t.get("it"), laterKeys, new String[]{"Più tardi"});
        putAll(t.get("nl"), laterKeys, new String[]{"Later"});
        putAll(t.get("ru"), laterKeys, new String[]{"Позже"});
        putAll(t.get("tr"), laterKeys, new String[]{"Daha sonra"});
        putAll(t.get("ar"), laterKeys, new String[]{"لاحقًا"});
        putAll(t.get("zh"), laterKeys, new String[]{"稍后"});
        putAll(t.get("ja"), laterKeys, new String[]{"あとで"});
        putAll(t.get("ko"), laterKeys, new String[]{"나중에"});
        putAll(t.get("hi"), laterKeys, new String[]{"बाद में"});
        putAll(t.get("id"), laterKeys, new String[]{"Nanti"});

        // Publishing assignment: it runs after every putAll(), so readers of the volatile field
        // see either null or the complete map.
        TABLES = t;
    }

    /**
     * French base table, stored under "fr". Each call returns a fresh HashMap, which build() then
     * extends with the shared blocks.
     */
    private static Map<String, String> buildFr() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "Appairer une télé");
        m.put("ip_label", "Adresse IP de la télé (même Wi-Fi)");
        m.put("ip_hint", "IP de la télé — ou touche Chercher");
        m.put("scan", "Chercher ma télé");
        m.put("pair", "Appairer");
        m.put("pairing", "Appairage en cours…");
        m.put("look_tv", "Regarde ta télé : un code s'affiche.");
        m.put("code_hint", "Code affiché sur la télé");
        m.put("validate", "Valider le code");
        m.put("open_remote", "Ouvrir la télécommande");
        m.put("searching", "Recherche des télés sur le Wi-Fi…");
        m.put("none_found", "Aucune télé trouvée — entre l'IP à la main");
        m.put("some_found", "Choisis ta télé");
        // tip_reboot carries the same advice as the err_noreply message added in build(), worded
        // as a tip shown before any failure.
        m.put("tip_reboot", "Si l'appairage échoue : éteins puis rallume ta télé, attends 10 s et réessaie.");
        m.put("tv_generic", "Télé Android");
        m.put("paired_ok", "Appairé !");
        return m;
    }

    /**
     * English base table. Because DEFAULT_LANG names it, these values back every other language's
     * missing keys, so it must hold every key any caller asks for.
     */
    private static Map<String, String> buildEn() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "Pair a TV");
        m.put("ip_label", "TV IP address (same Wi-Fi)");
        m.put("ip_hint", "TV IP — or tap Search");
        m.put("scan", "Find my TV");
        m.put("pair", "Pair");
        m.put("pairing", "Pairing…");
        m.put("look_tv", "Look at your TV: a code appears.");
        m.put("code_hint", "Code shown on the TV");
        m.put("validate", "Validate code");
        m.put("open_remote", "Open the remote");
        // searching and none_found are the two outcomes of a network scan; some_found below covers
        // the case where TVs were listed.
        m.put("searching", "Searching for TVs on Wi-Fi…");
        m.put("none_found", "No TV found — enter the IP manually");
        m.put("some_found", "Choose your TV");
        m.put("tip_reboot", "If pairing fails: turn your TV off and on, wait 10 s and retry.");
        m.put("tv_generic", "Android TV");
        m.put("paired_ok", "Paired!");
        return m;
    }

    /**
     * Spanish base table under "es"; it uses the same keys as the English table, so no Spanish
     * lookup of these keys reaches the fallback.
     */
    private static Map<String, String> buildEs() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "Vincular un televisor");
        m.put("ip_label", "Dirección IP del televisor (misma Wi-Fi)");
        m.put("ip_hint", "IP del televisor — o pulsa Buscar");
        m.put("scan", "Buscar mi televisor");
        m.put("pair", "Vincular");
        m.put("pairing", "Vinculando…");
        m.put("look_tv", "Mira tu televisor: aparece un código.");
        m.put("code_hint", "Código mostrado en el televisor");
        m.put("validate", "Validar el código");
        m.put("open_remote", "Abrir el mando");
        m.put("searching", "Buscando televisores en la Wi-Fi…");
        m.put("none_found", "No se encontró ningún televisor — introduce la IP a mano");
        m.put("some_found", "Elige tu televisor");
        m.put("tip_reboot", "Si la vinculación falla: apaga y enciende el televisor, espera 10 s y reinténtalo.");
        m.put("tv_generic", "TV Android");
        m.put("paired_ok", "¡Vinculado!");
        return m;
    }

    /**
     * Portuguese base table under "pt", shared by every locale whose language part is "pt",
     * whatever its region.
     */
    private static Map<String, String> buildPt() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "Emparelhar uma TV");
        m.put("ip_label", "Endereço IP da TV (mesma Wi-Fi)");
        m.put("ip_hint", "IP da TV — ou toque em Procurar");
        m.put("scan", "Procurar minha TV");
        m.put("pair", "Emparelhar");
        m.put("pairing", "Emparelhando…");
        m.put("look_tv", "Olhe para a sua TV: aparece um código.");
        m.put("code_hint", "Código exibido na TV");
        m.put("validate", "Validar o código");
        m.put("open_remote", "Abrir o controle remoto");
        m.put("searching", "Procurando TVs no Wi-Fi…");
        m.put("none_found", "Nenhuma TV encontrada — digite o IP manualmente");
        m.put("some_found", "Escolha a sua TV");
        m.put("tip_reboot", "Se o emparelhamento falhar: desligue e ligue a TV, aguarde 10 s e tente de novo.");
        m.put("tv_generic", "TV Android");
        m.put("paired_ok", "Emparelhado!");
        return m;
    }

    /**
     * German base table under "de"; its strings are among the longest in the file, which matters
     * wherever a label has limited room.
     */
    private static Map<String, String> buildDe() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "Fernseher koppeln");
        m.put("ip_label", "IP-Adresse des Fernsehers (gleiches WLAN)");
        m.put("ip_hint", "TV-IP — oder auf Suchen tippen");
        m.put("scan", "Meinen Fernseher suchen");
        m.put("pair", "Koppeln");
        m.put("pairing", "Kopplung läuft…");
        m.put("look_tv", "Schau auf deinen Fernseher: ein Code erscheint.");
        m.put("code_hint", "Auf dem Fernseher angezeigter Code");
        m.put("validate", "Code bestätigen");
        m.put("open_remote", "Fernbedienung öffnen");
        m.put("searching", "Suche nach Fernsehern im WLAN…");
        m.put("none_found", "Kein Fernseher gefunden — IP manuell eingeben");
        m.put("some_found", "Wähle deinen Fernseher");
        m.put("tip_reboot", "Wenn die Kopplung fehlschlägt: Fernseher aus- und einschalten, 10 s warten und erneut versuchen.");
        m.put("tv_generic", "Android-Fernseher");
        m.put("paired_ok", "Gekoppelt!");
        return m;
    }

    /**
     * Italian base table under "it". The title uses the verb Abbina while paired_ok uses
     * Associato, so the two keys need not share a verb.
     */
    private static Map<String, String> buildIt() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "Abbina una TV");
        m.put("ip_label", "Indirizzo IP della TV (stessa Wi-Fi)");
        m.put("ip_hint", "IP della TV — o tocca Cerca");
        m.put("scan", "Trova la mia TV");
        m.put("pair", "Abbina");
        m.put("pairing", "Abbinamento in corso…");
        m.put("look_tv", "Guarda la tua TV: appare un codice.");
        m.put("code_hint", "Codice mostrato sulla TV");
        m.put("validate", "Conferma il codice");
        m.put("open_remote", "Apri il telecomando");
        m.put("searching", "Ricerca di TV sul Wi-Fi…");
        m.put("none_found", "Nessuna TV trovata — inserisci l'IP a mano");
        m.put("some_found", "Scegli la tua TV");
        m.put("tip_reboot", "Se l'abbinamento non riesce: spegni e riaccendi la TV, attendi 10 s e riprova.");
        m.put("tv_generic", "TV Android");
        m.put("paired_ok", "Associato!");
        return m;
    }

    /**
     * Dutch base table under "nl"; like the other tables it keeps the same key set as English.
     */
    private static Map<String, String> buildNl() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "Een tv koppelen");
        m.put("ip_label", "IP-adres van de tv (zelfde wifi)");
        m.put("ip_hint", "IP van de tv — of tik op Zoeken");
        m.put("scan", "Mijn tv zoeken");
        m.put("pair", "Koppelen");
        m.put("pairing", "Koppelen…");
        m.put("look_tv", "Kijk naar je tv: er verschijnt een code.");
        m.put("code_hint", "Code op de tv");
        m.put("validate", "Code bevestigen");
        m.put("open_remote", "Afstandsbediening openen");
        m.put("searching", "Tv's zoeken op wifi…");
        m.put("none_found", "Geen tv gevonden — voer het IP handmatig in");
        m.put("some_found", "Kies je tv");
        m.put("tip_reboot", "Als het koppelen mislukt: zet je tv uit en weer aan, wacht 10 s en probeer opnieuw.");
        m.put("tv_generic", "Android-tv");
        m.put("paired_ok", "Gekoppeld!");
        return m;
    }

    /**
     * Russian base table under "ru"; the title and pair keys both use the same verb, Подключить.
     */
    private static Map<String, String> buildRu() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "Подключить телевизор");
        m.put("ip_label", "IP-адрес телевизора (та же сеть Wi-Fi)");
        m.put("ip_hint", "IP телевизора — или нажмите Поиск");
        m.put("scan", "Найти мой телевизор");
        m.put("pair", "Подключить");
        m.put("pairing", "Подключение…");
        m.put("look_tv", "Посмотрите на телевизор: появится код.");
        m.put("code_hint", "Код, показанный на телевизоре");
        m.put("validate", "Подтвердить код");
        m.put("open_remote", "Открыть пульт");
        m.put("searching", "Поиск телевизоров в сети Wi-Fi…");
        m.put("none_found", "Телевизор не найден — введите IP вручную");
        m.put("some_found", "Выберите свой телевизор");
        m.put("tip_reboot", "Если подключение не удалось: выключите и включите телевизор, подождите 10 с и повторите.");
        m.put("tv_generic", "Android ТВ");
        m.put("paired_ok", "Подключено!");
        return m;
    }

    /**
     * Turkish base table under "tr". init() lowercases its code with Locale.ROOT, so a Turkish
     * system locale still resolves to this table.
     */
    private static Map<String, String> buildTr() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "Bir TV eşleştir");
        m.put("ip_label", "TV'nin IP adresi (aynı Wi-Fi)");
        m.put("ip_hint", "TV'nin IP'si — ya da Ara'ya dokun");
        m.put("scan", "TV'mi bul");
        m.put("pair", "Eşleştir");
        m.put("pairing", "Eşleştiriliyor…");
        m.put("look_tv", "TV'ne bak: bir kod görünür.");
        m.put("code_hint", "TV'de gösterilen kod");
        m.put("validate", "Kodu onayla");
        m.put("open_remote", "Kumandayı aç");
        m.put("searching", "Wi-Fi'de TV'ler aranıyor…");
        m.put("none_found", "TV bulunamadı — IP'yi elle gir");
        m.put("some_found", "TV'ni seç");
        m.put("tip_reboot", "Eşleştirme başarısız olursa: TV'ni kapatıp aç, 10 sn bekle ve tekrar dene.");
        m.put("tv_generic", "Android TV");
        m.put("paired_ok", "Eşleştirildi!");
        return m;
    }

    /**
     * Arabic base table under "ar". The strings are right-to-left text mixed with Latin fragments
     * such as IP and Wi-Fi, stored in logical order like any other string.
     */
    private static Map<String, String> buildAr() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "إقران تلفاز");
        m.put("ip_label", "عنوان IP للتلفاز (نفس شبكة Wi-Fi)");
        m.put("ip_hint", "IP التلفاز — أو اضغط بحث");
        m.put("scan", "ابحث عن تلفازي");
        m.put("pair", "إقران");
        m.put("pairing", "جارٍ الإقران…");
        m.put("look_tv", "انظر إلى تلفازك: يظهر رمز.");
        m.put("code_hint", "الرمز المعروض على التلفاز");
        m.put("validate", "تأكيد الرمز");
        m.put("open_remote", "فتح جهاز التحكم");
        m.put("searching", "البحث عن أجهزة تلفاز على Wi-Fi…");
        m.put("none_found", "لم يُعثر على تلفاز — أدخل IP يدويًا");
        m.put("some_found", "اختر تلفازك");
        m.put("tip_reboot", "إذا فشل الإقران: أطفئ التلفاز ثم شغّله، وانتظر 10 ثوانٍ ثم أعد المحاولة.");
        m.put("tv_generic", "تلفاز أندرويد");
        m.put("paired_ok", "تم الإقران!");
        return m;
    }

    /**
     * Chinese base table under "zh". Every zh locale, whichever script or region it names, maps to
     * this one table, because init() uses only the language part.
     */
    private static Map<String, String> buildZh() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "配对电视");
        m.put("ip_label", "电视的 IP 地址（同一 Wi-Fi）");
        m.put("ip_hint", "电视 IP — 或点按搜索");
        m.put("scan", "查找我的电视");
        m.put("pair", "配对");
        m.put("pairing", "正在配对…");
        m.put("look_tv", "看你的电视：会显示一个验证码。");
        m.put("code_hint", "电视上显示的验证码");
        m.put("validate", "确认验证码");
        m.put("open_remote", "打开遥控器");
        m.put("searching", "正在 Wi-Fi 上搜索电视…");
        m.put("none_found", "未找到电视 — 请手动输入 IP");
        m.put("some_found", "选择你的电视");
        m.put("tip_reboot", "如果配对失败：关闭电视再打开，等待 10 秒后重试。");
        m.put("tv_generic", "Android 电视");
        m.put("paired_ok", "已配对！");
        return m;
    }

    /**
     * Japanese base table under "ja"; it uses full-width punctuation such as the colon in look_tv.
     */
    private static Map<String, String> buildJa() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "テレビをペアリング");
        m.put("ip_label", "テレビの IP アドレス（同じ Wi-Fi）");
        m.put("ip_hint", "テレビの IP — または検索をタップ");
        m.put("scan", "テレビを探す");
        m.put("pair", "ペアリング");
        m.put("pairing", "ペアリング中…");
        m.put("look_tv", "テレビを見てください：コードが表示されます。");
        m.put("code_hint", "テレビに表示されたコード");
        m.put("validate", "コードを確定");
        m.put("open_remote", "リモコンを開く");
        m.put("searching", "Wi-Fi 上のテレビを検索中…");
        m.put("none_found", "テレビが見つかりません — IP を手動で入力");
        m.put("some_found", "テレビを選択");
        m.put("tip_reboot", "ペアリングに失敗したら：テレビの電源を切って入れ直し、10 秒待って再試行してください。");
        m.put("tv_generic", "Android TV");
        m.put("paired_ok", "ペアリング完了！");
        return m;
    }

    /**
     * Korean base table under "ko", with the same keys as the other base tables.
     */
    private static Map<String, String> buildKo() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "TV 페어링");
        m.put("ip_label", "TV의 IP 주소 (같은 Wi-Fi)");
        m.put("ip_hint", "TV IP — 또는 검색을 누르세요");
        m.put("scan", "내 TV 찾기");
        m.put("pair", "페어링");
        m.put("pairing", "페어링 중…");
        m.put("look_tv", "TV를 보세요: 코드가 표시됩니다.");
        m.put("code_hint", "TV에 표시된 코드");
        m.put("validate", "코드 확인");
        m.put("open_remote", "리모컨 열기");
        m.put("searching", "Wi-Fi에서 TV 검색 중…");
        m.put("none_found", "TV를 찾을 수 없음 — IP를 직접 입력하세요");
        m.put("some_found", "TV를 선택하세요");
        m.put("tip_reboot", "페어링에 실패하면: TV를 껐다 켜고 10초 기다린 후 다시 시도하세요.");
        m.put("tv_generic", "안드로이드 TV");
        m.put("paired_ok", "페어링 완료!");
        return m;
    }

    /**
     * Hindi base table under "hi"; the Latin acronyms IP and Wi-Fi are kept inside the Devanagari
     * text.
     */
    private static Map<String, String> buildHi() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "टीवी पेयर करें");
        m.put("ip_label", "टीवी का IP पता (वही Wi-Fi)");
        m.put("ip_hint", "टीवी का IP — या खोजें दबाएँ");
        m.put("scan", "मेरा टीवी ढूँढें");
        m.put("pair", "पेयर करें");
        m.put("pairing", "पेयर हो रहा है…");
        m.put("look_tv", "अपने टीवी को देखें: एक कोड दिखता है।");
        m.put("code_hint", "टीवी पर दिखाया गया कोड");
        m.put("validate", "कोड सत्यापित करें");
        m.put("open_remote", "रिमोट खोलें");
        m.put("searching", "Wi-Fi पर टीवी खोजे जा रहे हैं…");
        m.put("none_found", "कोई टीवी नहीं मिला — IP मैन्युअल रूप से डालें");
        m.put("some_found", "अपना टीवी चुनें");
        m.put("tip_reboot", "अगर पेयरिंग विफल हो: अपना टीवी बंद करके चालू करें, 10 सेकंड रुकें और फिर से कोशिश करें।");
        m.put("tv_generic", "एंड्रॉइड टीवी");
        m.put("paired_ok", "पेयर हो गया!");
        return m;
    }

    /**
     * The map key for this table is "id", and init() selects it when the system language code is
     * "id" or its legacy form "in".
     */
    private static Map<String, String> buildId() {
        // The later blocks in build() add the box, notification, error, WebView and "later" keys
        // to this map, just as they do for the other languages.
        Map<String, String> m = new HashMap<String, String>();
        m.put("title", "Pasangkan TV");
        m.put("ip_label", "Alamat IP TV (Wi-Fi yang sama)");
        m.put("ip_hint", "IP TV — atau ketuk Cari");
        m.put("scan", "Temukan TV saya");
        m.put("pair", "Pasangkan");
        m.put("pairing", "Memasangkan…");
        m.put("look_tv", "Lihat TV Anda: sebuah kode muncul.");
        m.put("code_hint", "Kode yang ditampilkan di TV");
        m.put("validate", "Validasi kode");
        m.put("open_remote", "Buka remote");
        m.put("searching", "Mencari TV di Wi-Fi…");
        m.put("none_found", "TV tidak ditemukan — masukkan IP secara manual");
        m.put("some_found", "Pilih TV Anda");
        m.put("tip_reboot", "Jika pemasangan gagal: matikan lalu nyalakan TV, tunggu 10 dtk dan coba lagi.");
        m.put("tv_generic", "TV Android");
        m.put("paired_ok", "Berhasil dipasangkan!");
        return m;
    }
}
