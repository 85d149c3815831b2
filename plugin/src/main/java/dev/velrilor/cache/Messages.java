/*
 * Keeps a fixed table of message texts in English and German, keyed by dotted names, and renders
 * them in whichever language is currently active. The table is filled once when the class
 * initializes, from the entry pairs passed to buildTranslations, and cannot change afterwards.
 * translate looks up a key, picks the German or English text according to the shared language
 * field, and fills numbered placeholders with its arguments in order. setLanguage writes that
 * field and every later translate call reads it, so one switch changes all output that follows.
 * tag goes through translate with the lang.* keys, so language names also appear in the active
 * language.
 */
package dev.velrilor.cache;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Messages in English and German, looked up by message key.
 *
 * `{0}`, `{1}`, ... in the text are replaced by the arguments of {@link #translate}.
 * Unknown keys are returned as they are.
 */
public final class Messages {

    /** Output language. */
    public enum Language {
        /**
         * The lower-cased constant names form the suffix of the lang.* keys that tag looks up, so
         * a new constant needs a matching lang.<code> entry in the table, or tag returns the raw
         * key such as lang.fr.
         */
        EN,
        DE;

        /**
         * Parses a language code or name (`en`, `de`, `english`, ...), case-insensitive.
         * Null and unknown values give the fallback.
         */
        public static Language parse(String value, Language fallback) {
            // The null check has to come before trim, which would otherwise throw on a null value.
            if (value == null) {
                return fallback;
            }
            // Input is trimmed and lower-cased before matching, so for example "  DE-de " becomes
            // "de-de" and selects DE, and "English" becomes "english" and selects EN.
            switch (value.trim().toLowerCase()) {
                case "de":
                case "de-de":
                case "deutsch":
                case "german":
                    return DE;
                case "en":
                case "en-us":
                case "en-gb":
                case "english":
                    return EN;
                // Every other input, including an empty or all-blank string, returns the caller's
                // fallback unchanged; that fallback may itself be null, since parse does not
                // replace it.
                default:
                    return fallback;
            }
        }

        /** Lower-case code of the language, for example `de` instead of `DE`. */
        public String code() {
            // Gives en for EN and de for DE, which is exactly the part tag appends after "lang.".
            return name().toLowerCase();
        }
    }

    /**
     * Starts as EN, so translate returns English text until setLanguage is called; volatile makes
     * a change made on one thread visible to later reads on other threads.
     */
    private static volatile Language language = Language.EN;

    /**
     * Private and empty because every member is static; the class only serves as a holder for the
     * table and the active language.
     */
    private Messages() {
    }

    /** Name of the given language in the active output language. */
    public static String tag(Language lang) {
        // With English active, tag(Language.DE) resolves lang.de to "German"; with German active
        // the same call gives "Deutsch". The result depends on the active language, not on the
        // argument's own language.
        return translate("lang." + lang.code());
    }

    /** Active output language. */
    public static Language getLanguage() {
        return language;
    }

    /** Sets the active output language; null selects English. */
    public static void setLanguage(Language lang) {
        // Mapping null to EN means getLanguage never returns null, and translate's comparison
        // against DE always has a real constant to check.
        language = lang == null ? Language.EN : lang;
    }

    /** A text in both languages. */
    static final class Translation {
        /**
         * translate reads this field and german directly rather than through the getters; both are
         * final, so a Translation never changes once the table has been built.
         */
        private final String english;
        private final String german;

        /**
         * Takes the English text first and the German text second, the same order entry uses when
         * it builds each table row.
         */
        Translation(String english, String german) {
            this.english = english;
            this.german = german;
        }

        /** English text. */
        public String getEnglish() {
            return english;
        }

        /** German text. */
        public String getGerman() {
            return german;
        }

        /**
         * Two translations are equal when both texts match; Objects.equals also treats two null
         * texts as equal instead of throwing.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // The instanceof check also rejects null, so equals(null) returns false before the
            // cast on the next lines is reached.
            if (!(other instanceof Translation)) {
                return false;
            }
            Translation o = (Translation) other;
            return Objects.equals(english, o.english) && Objects.equals(german, o.german);
        }

        /**
         * Hashes the same two fields that equals compares, so equal translations always produce
         * equal hash codes.
         */
        @Override
        public int hashCode() {
            return Objects.hash(english, german);
        }

        @Override
        public String toString() {
            // Only for display, such as logging or debugging; translate never uses this text when
            // rendering a message.
            return "Text[en=" + english + ", de=" + german + "]";
        }
    }

    /**
     * Built once during class initialization from the entry calls below; each argument pairs a key
     * with its English and German text, and a key given twice would keep only its later texts,
     * because buildTranslations stores the entries in order with put.
     */
    private static final Map<String, Translation> translations = buildTranslations(
            entry("config.invalid", "Invalid configuration: {0}", "Konfiguration ungültig: {0}"),

            // Banner for a newly generated secret key
            entry("banner.line", "==================================================================",
                    "=================================================================="),
            entry("banner.title", " VoxelMap: A new secret key was generated.",
                    " VoxelMap: Ein neuer Secret Key wurde erzeugt."),
            entry("banner.show", " Show it:  /voxelmap secret   (console or OP)",
                    " Anzeigen:   /voxelmap secret   (Konsole oder OP)"),
            entry("banner.setup1", " Set up:    Log in to the dashboard ({0}), choose \"Add server\"",
                    " Einrichten: Im Dashboard ({0}) anmelden, \"Server hinzufügen\""),
            entry("banner.setup2", "            and paste the secret key. The server then connects",
                    "            wählen und den Secret Key einfügen. Danach verbindet sich der"),
            entry("banner.setup3", "            automatically and the map is available at your subdomain.",
                    "            Server automatisch und die Karte ist unter deiner Subdomain erreichbar."),
            entry("secret.loaded", "Secret key loaded from {0} (id {1})",
                    "Secret Key aus {0} geladen (Kennung {1})"),
            // Sources of the secret key, appear in the sentence above
            entry("source.env", "environment variable {0}", "Umgebungsvariable {0}"),
            entry("source.config", "config.yml", "config.yml"),
            entry("source.file", "secret.key", "secret.key"),

            // Server not registered in the dashboard
            entry("not.registered",
                    "This server is not registered in the dashboard yet. Show the secret key with "
                            + "/voxelmap secret and add it in the dashboard under \"Add server\" ({0}).",
                    "Dieser Server ist noch nicht im Dashboard registriert. Zeige den Secret Key mit "
                            + "/voxelmap secret an und trage ihn im Dashboard unter \"Server hinzufügen\" ein ({0})."),

            // Migration of old settings
            entry("migrated", "Settings and secret key were taken over from the old {0} folder.",
                    "Einstellungen und Secret Key wurden aus dem alten Ordner {0} übernommen."),
            entry("migrate.failed", "Could not take over the old settings: {0}",
                    "Die alten Einstellungen konnten nicht übernommen werden: {0}"),

            // Language names
            entry("lang.en", "English", "Englisch"),
            entry("lang.de", "German", "Deutsch"),
            entry("language.changed", "Language set to {0}.", "Sprache auf {0} gestellt."),

            // New version notice
            entry("update.available", "A new version of VoxelMap is available: {0} (installed: {1}). Download: {2}",
                    "Eine neue Version von VoxelMap ist verfügbar: {0} (installiert: {1}). Download: {2}"),
            entry("update.title", "A new version is available", "Eine neue Version ist verfügbar"),
            entry("update.installed", "installed: {0}", "installiert: {0}"),
            entry("update.download", "Download", "Herunterladen"),
            entry("update.hover", "Open the download page", "Download-Seite öffnen"),

            // Gateway connection
            entry("gw.connected", "Connected to the gateway ({0})", "Mit dem Gateway verbunden ({0})"),
            entry("gw.disconnected", "Lost the connection to the gateway. Reconnecting...",
                    "Verbindung zum Gateway verloren. Es wird erneut verbunden ..."),
            entry("gw.failed", "Could not connect to VoxelMap. Retrying in the background.",
                    "Verbindung zu VoxelMap nicht möglich. Es wird im Hintergrund erneut versucht."),
            entry("gw.cannot", "Could not start the connection: {0}", "Verbindungsaufbau nicht möglich: {0}"),
            entry("gw.badchunk", "Ignored an invalid chunk request from the gateway: {0}",
                    "Ungültige Chunk-Anfrage vom Gateway ignoriert: {0}"),
            entry("unknown", "unknown", "unbekannt"),
            entry("chunk.encode", "Chunk {0} could not be encoded",
                    "Chunk {0} konnte nicht kodiert werden"),

            // /voxelmap secret
            entry("cmd.secret.title", "Secret key of this server", "Secret Key dieses Servers"),
            entry("cmd.secret.warn", "Only for you, never share it.", "Nur für dich, nie weitergeben."),
            entry("cmd.secret.copy", "Click to copy", "Klicken zum Kopieren"),
            entry("cmd.secret.add", "Add it in the dashboard under \"Add server\":",
                    "Trage ihn im Dashboard unter \"Server hinzufügen\" ein:"),
            entry("cmd.link.hover", "Open in the browser", "Im Browser öffnen"),

            // /voxelmap status
            entry("cmd.status.id", "Server ID", "Server-ID"),
            entry("cmd.status.id.source", "secret from {0}", "Secret aus {0}"),
            entry("cmd.status.gw", "Gateway", "Gateway"),
            entry("cmd.status.gw.ok", "connected", "verbunden"),
            entry("cmd.status.gw.unregistered", "not registered in the dashboard", "nicht im Dashboard registriert"),
            entry("cmd.status.gw.down", "disconnected (attempts: {0})", "getrennt (Versuche: {0})"),
            entry("cmd.status.register", "» Show secret key and register", "» Secret Key anzeigen und registrieren"),
            entry("cmd.status.messages", "Messages", "Nachrichten"),
            entry("cmd.status.messages.value", "{0} sent · {1} dropped while offline", "{0} gesendet · {1} offline verworfen"),
            entry("cmd.status.players", "Players", "Spieler"),
            entry("cmd.status.chunks", "Chunks", "Chunks"),
            entry("cmd.status.chunks.value", "{0} tracked · {1} queued · {2} dropped", "{0} verfolgt · {1} in Warteschlange · {2} verworfen"),
            entry("cmd.status.updates", "Updates", "Updates"),
            entry("cmd.status.updates.value", "{0} snapshots · {1} deltas", "{0} Snapshots · {1} Deltas"),
            entry("cmd.status.language", "Language", "Sprache"),

            // /voxelmap resync and /voxelmap reload
            entry("cmd.resync.offline", "Not connected to the gateway.", "Nicht mit dem Gateway verbunden."),
            entry("cmd.resync.done", "Resynchronized; the connection is being renewed.",
                    "Neu synchronisiert; Verbindung wird erneuert."),
            entry("cmd.reload.ok", "Configuration reloaded.", "Konfiguration neu geladen."),
            entry("cmd.reload.bad", "Invalid configuration, see the console. VoxelMap is inactive.",
                    "Konfiguration ungültig, siehe Konsole. VoxelMap ist inaktiv."),

            // Command dispatch
            entry("cmd.usage", "Usage: /{0} <status|secret|resync|reload|help>",
                    "Verwendung: /{0} <status|secret|resync|reload|help>"),
            entry("cmd.unknown", "Unknown subcommand: {0}", "Unbekannter Unterbefehl: {0}"),

            // Help overview
            entry("cmd.help.title", "Commands", "Befehle"),
            entry("cmd.help.alias", "short form: /vm", "Kurzform: /vm"),
            entry("cmd.help.insert", "Click to insert", "Klicken zum Einfügen"),
            entry("cmd.help.status", "Connection to VoxelMap, server ID and transfer statistics",
                    "Verbindung zu VoxelMap, Server-ID und Übertragungsstatistik"),
            entry("cmd.help.secret", "Shows the secret key you add in the dashboard",
                    "Zeigt den Secret Key, den du im Dashboard einträgst"),
            entry("cmd.help.resync", "Sends all players and chunks to the map again",
                    "Schickt alle Spieler und Chunks erneut an die Karte"),
            entry("cmd.help.reload", "Reloads config.yml and reconnects",
                    "Lädt die config.yml neu und verbindet sich neu"),
            entry("cmd.help.help", "This overview", "Diese Übersicht"),
            entry("cmd.help.update", "Checks for a new version; \"update install\" downloads it",
                    "Prüft auf eine neue Version; \"update install\" lädt sie herunter"),

            // /voxelmap update
            entry("cmd.update.install.button", "[Install]", "[Installieren]"),
            entry("cmd.update.install.hover", "Download, verify and install on the next restart",
                    "Herunterladen, prüfen und beim nächsten Neustart installieren"),
            entry("cmd.update.install.console", "Install: /voxelmap update install",
                    "Installieren: /voxelmap update install"),
            entry("cmd.update.downloading", "Downloading v{0} and verifying it...",
                    "Lade v{0} herunter und prüfe sie..."),
            entry("cmd.update.ready", "Update v{0} downloaded and verified.",
                    "Update v{0} heruntergeladen und geprüft."),
            entry("cmd.update.ready2", "It is installed on the next restart. Restart now?",
                    "Es wird beim nächsten Neustart installiert. Jetzt neu starten?"),
            entry("cmd.update.restart.button", "[YES, RESTART]", "[JA, NEU STARTEN]"),
            entry("cmd.update.restart.hover", "Warns all players and restarts the server in 10 seconds",
                    "Warnt alle Spieler und startet den Server in 10 Sekunden neu"),
            entry("cmd.update.later.button", "[LATER]", "[SPÄTER]"),
            entry("cmd.update.later", "Fine. The update is installed on the next restart.",
                    "Alles klar. Das Update wird beim nächsten Neustart installiert."),
            entry("cmd.update.restart.note",
                    "Note: a real restart needs a restart script (spigot.yml) or a host that starts the"
                    + " server again; otherwise the server only stops.",
                    "Hinweis: Ein echter Neustart braucht ein Neustart-Skript (spigot.yml) oder einen Hoster,"
                    + " der den Server wieder startet; sonst wird er nur beendet."),
            entry("cmd.update.restart.console", "Restart now: /voxelmap update restart",
                    "Jetzt neu starten: /voxelmap update restart"),
            entry("cmd.update.restarting", "The server restarts in {0} seconds for a VoxelMap update.",
                    "Der Server startet in {0} Sekunden für ein VoxelMap-Update neu."),
            entry("cmd.update.none", "No update is ready. Run /voxelmap update install first.",
                    "Kein Update bereit. Zuerst /voxelmap update install ausführen."),
            entry("cmd.update.install.failed", "Update failed: {0}", "Update fehlgeschlagen: {0}"),
            entry("cmd.update.busy", "An update is already being downloaded.",
                    "Ein Update wird bereits heruntergeladen."),
            entry("update.applied", "VoxelMap update installed as {0}; it loads on the next start.",
                    "VoxelMap-Update als {0} installiert; es wird beim nächsten Start geladen."),
            entry("update.applied.fallback",
                    "The old jar could not be removed; the update was placed in the update folder as {0} instead.",
                    "Die alte Jar ließ sich nicht entfernen; das Update liegt stattdessen im Update-Ordner als {0}."),
            entry("update.apply.failed", "Could not install the VoxelMap update: {0}",
                    "VoxelMap-Update konnte nicht installiert werden: {0}"),
            entry("cmd.update.checking", "Checking for updates...", "Suche nach Updates..."),
            entry("cmd.update.current", "You are running the latest version ({0}).",
                    "Du nutzt die neueste Version ({0})."),
            entry("cmd.update.failed", "Update check failed ({0}). Is the website reachable?",
                    "Update-Prüfung fehlgeschlagen ({0}). Ist die Website erreichbar?"),
            entry("cmd.help.anonym", "Hide yourself from the map on this server (on/off/reset) or everywhere (global on)",
                    "Dich auf diesem Server (an/aus/reset) oder überall (global on) von der Karte verbergen"),

            // Permissions and anonymity
            entry("cmd.noperm", "You don't have permission for this.",
                    "Dafür fehlt dir die Berechtigung."),
            entry("cmd.players.only", "Only players can do that.",
                    "Das geht nur als Spieler."),
            entry("anon.title", "Anonymous mode", "Anonym-Modus"),
            entry("anon.map", "On this server's map:", "Auf der Karte dieses Servers:"),
            entry("anon.state.hidden", "hidden (not even shown as online)",
                    "unsichtbar (nicht einmal als online)"),
            entry("anon.state.visible", "visible", "sichtbar"),
            entry("anon.state.unknown", "unknown (map service not reachable)",
                    "unbekannt (Kartendienst nicht erreichbar)"),
            entry("anon.why", "Because:", "Grund:"),
            entry("anon.why.here.on", "you turned it on for this server",
                    "auf diesem Server eingeschaltet"),
            entry("anon.why.here.off", "you made yourself visible on this server, this overrides global",
                    "auf diesem Server sichtbar gestellt, das überschreibt global"),
            entry("anon.why.global", "your global anonymous mode",
                    "dein globaler Anonym-Modus"),
            entry("anon.why.none", "anonymous mode is off here and globally",
                    "Anonym-Modus hier und global aus"),
            entry("anon.why.unknown", "this server follows your global setting, which cannot be read right now",
                    "dieser Server folgt deiner globalen Einstellung, die gerade nicht abrufbar ist"),
            entry("anon.server", "This server:", "Dieser Server:"),
            entry("anon.server.follow", "follows global", "folgt global"),
            entry("anon.server.visible", "visible", "sichtbar"),
            entry("anon.global", "Global (all maps):", "Global (alle Karten):"),
            entry("anon.on", "on", "an"),
            entry("anon.off", "off", "aus"),
            entry("anon.hint", "/vm anonym on|off|reset for this server, global in your profile on the website",
                    "/vm anonym on|off|reset für diesen Server, global in deinem Profil auf der Website"),
            entry("cmd.anon.global.on", "You are now anonymous on all maps. You can turn it off in your profile on the website.",
                    "Du bist jetzt auf allen Karten anonym. Ausschalten kannst du es in deinem Profil auf der Website."),
            entry("cmd.anon.global.off", "Global anonymity can only be turned off in your profile on the website.",
                    "Die globale Anonymität lässt sich nur in deinem Profil auf der Website ausschalten."),
            entry("cmd.anon.global.offline", "The map service is not reachable right now. Please try again later.",
                    "Der Kartendienst ist gerade nicht erreichbar. Bitte versuche es später erneut."),

            // Configuration errors
            entry("err.url", "The VoxelMap address is invalid.",
                    "Die VoxelMap-Adresse ist ungültig."),
            entry("err.secret.io", "Could not read or save the secret key: {0}",
                    "Secret Key konnte nicht gelesen/gespeichert werden: {0}"),
            entry("err.secret.invalid",
                    "The secret key ({0}) is invalid: 32 to 128 characters from A-Z, a-z, 0-9, - and _ are allowed."
                            + " Delete secret.key (and connection.secret) to generate a new key.",
                    "Der Secret Key ({0}) ist ungültig: 32 bis 128 Zeichen aus A-Z, a-z, 0-9, - und _ erlaubt."
                            + " Lösche secret.key (und connection.secret), um einen neuen Key zu erzeugen."),
            entry("err.reconnect", "connection.reconnect-min-ms/-max-ms are invalid (min >= 100, max >= min)",
                    "connection.reconnect-min-ms/-max-ms ungültig (min >= 100, max >= min)"),
            entry("err.range", "{0} must be between {1} and {2}",
                    "{0} muss zwischen {1} und {2} liegen")
    );

    /**
     * Wraps one key and its two texts into an immutable pair; the pair only lives until
     * buildTranslations has copied it into the map.
     */
    private static Map.Entry<String, Translation> entry(String key, String english, String german) {
        return new AbstractMap.SimpleImmutableEntry<>(key, new Translation(english, german));
    }

    /**
     * SafeVarargs is allowed here because the method is static and only reads the entries array,
     * never storing it or writing into it.
     */
    @SafeVarargs
    private static Map<String, Translation> buildTranslations(Map.Entry<String, Translation>... entries) {
        // A HashMap gives constant-time lookups by key; iteration order is never used, so the
        // order of the entries above only matters when the same key appears more than once.
        Map<String, Translation> map = new HashMap<>();
        for (Map.Entry<String, Translation> e : entries) {
            // put replaces any earlier value, so for a repeated key the last pair in the argument
            // list is the one that ends up in the table.
            map.put(e.getKey(), e.getValue());
        }
        // The plain map is only referenced through this unmodifiable view, so after class
        // initialization no code can add, remove or change a message.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Translates a message key into the active language and inserts the arguments.
     * Unknown keys are returned unchanged.
     */
    public static String translate(String key, Object... args) {
        // A missing key gives null here; a null key also gives null, since HashMap accepts null in
        // get, and that null is then returned unchanged.
        Translation translation = translations.get(key);
        if (translation == null) {
            // Returning the key itself means a missing entry shows up in the output as its dotted
            // name, for example cmd.foo, instead of failing or printing nothing.
            return key;
        }
        // The volatile field is read once per call, so one message never mixes languages; every
        // value other than DE selects the English text.
        String text = language == Language.DE ? translation.german : translation.english;
        // Replaces {0}, {1} and so on in index order; translate("err.range", "port", 1, 65535)
        // gives "port must be between 1 and 65535". Extra arguments are ignored, and a placeholder
        // without a matching argument stays in the text as it is.
        for (int i = 0; i < args.length; i++) {
            // String.valueOf turns each argument into text, so a null argument is inserted as
            // "null" and numbers appear in their plain toString form.
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        // Returns the filled text; with no arguments this is exactly the stored text of the active
        // language.
        return text;
    }
}
