/*
 * Holds a fixed table of English and German texts keyed by strings, plus one process-wide current
 * language. get() looks up a key, picks the text for that language and fills numbered {n}
 * placeholders from its arguments. setLanguage changes the language for every later get() call on
 * any thread. Lang.parse turns user-given language names into the enum, and languageName renders a
 * language's name through the same table.
 */
package dev.velrilor.plugin;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class Messages {

    public enum Lang {
        EN,
        DE;

        /**
         * Trims and lower-cases the input before matching, so " DE " and "Deutsch" both give DE.
         * For example, parse("en-GB", DE) returns EN. Null, blank or unrecognised input returns
         * the fallback unchanged, even when that fallback is null.
         */
        public static Lang parse(String value, Lang fallback) {
            if (value == null) return fallback;
            switch (value.trim().toLowerCase()) {
                case "de":
                case "de-de":
                case "german":
                case "deutsch":
                    return DE;
                case "en":
                case "en-us":
                case "en-gb":
                case "english":
                    return EN;
                default:
                    return fallback;
            }
        }

        /**
         * Returns the lower-cased constant name, "en" or "de". languageName appends it to "lang."
         * to form the keys "lang.en" and "lang.de".
         */
        public String code() {
            return name().toLowerCase();
        }
    }

    /**
     * Read by every get() call and written by setLanguage. It is volatile so a change made on one
     * thread is visible to the others without locking. It starts as EN.
     */
    private static volatile Lang lang = Lang.EN;

    private Messages() {
    }

    /**
     * The name comes out in the current language, not in the given one. With DE current,
     * languageName(EN) gives "Englisch". A null argument fails in code() with a
     * NullPointerException.
     */
    public static String languageName(Lang language) {
        return get("lang." + language.code());
    }

    public static Lang language() {
        return lang;
    }

    /**
     * A null argument maps to EN, so lang is never null and get() always selects one of the two
     * texts.
     */
    public static void setLanguage(Lang language) {
        lang = language == null ? Lang.EN : language;
    }

    /**
     * Immutable pair of the English and German text for one key. equals and hashCode compare both
     * strings by value.
     */
    private static final class Text {

        private final String en;
        private final String de;

        Text(String en, String de) {
            this.en = en;
            this.de = de;
        }

        public String en() {
            return en;
        }

        public String de() {
            return de;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Text)) {
                return false;
            }
            Text other = (Text) o;
            return Objects.equals(en, other.en) && Objects.equals(de, other.de);
        }

        @Override
        public int hashCode() {
            return Objects.hash(en, de);
        }

        @Override
        public String toString() {
            return "Text[en=" + en + ", de=" + de + "]";
        }
    }
    /**
     * Built once during class initialisation and read-only afterwards. Placeholders {0}, {1} and
     * {2} are filled by get() from its arguments in order. Some keys have the same text in both
     * languages, which keeps the lookup uniform.
     */
    private static final Map<String, Text> TEXTS = build(
        e("config.invalid", "Invalid configuration: {0}", "Konfiguration ungültig: {0}"),
        e("banner.line", "==================================================================",
                "=================================================================="),
        e("banner.title", " VoxelMap: A new secret key was generated.",
                " VoxelMap: Ein neuer Secret Key wurde erzeugt."),
        e("banner.show", " Show it:  /voxelmap secret   (console or OP)",
                " Anzeigen:   /voxelmap secret   (Konsole oder OP)"),
        e("banner.setup1", " Set up:    Log in to the dashboard ({0}), choose \"Add server\"",
                " Einrichten: Im Dashboard ({0}) anmelden, \"Server hinzufügen\""),
        e("banner.setup2", "            and paste the secret key. The server then connects",
                "            wählen und den Secret Key einfügen. Danach verbindet sich der"),
        e("banner.setup3", "            automatically and the map is available at your subdomain.",
                "            Server automatisch und die Karte ist unter deiner Subdomain erreichbar."),
        e("secret.loaded", "Secret key loaded from {0} (id {1})", "Secret Key aus {0} geladen (Kennung {1})"),
        e("source.env", "environment variable {0}", "Umgebungsvariable {0}"),
        e("source.config", "config.yml", "config.yml"),
        e("source.file", "secret.key", "secret.key"),
        e("not.registered",
                "This server is not registered in the dashboard yet. Show the secret key with "
                        + "/voxelmap secret and add it in the dashboard under \"Add server\" ({0}).",
                "Dieser Server ist noch nicht im Dashboard registriert. Zeige den Secret Key "
                        + "mit /voxelmap secret an und trage ihn im Dashboard unter \"Server "
                        + "hinzufügen\" ein ({0})."),
        e("migrated", "Settings and secret key were taken over from the old {0} folder.",
                "Einstellungen und Secret Key wurden aus dem alten Ordner {0} übernommen."),
        e("migrate.failed", "Could not take over the old settings: {0}",
                "Die alten Einstellungen konnten nicht übernommen werden: {0}"),
        e("lang.en", "English", "Englisch"),
        e("lang.de", "German", "Deutsch"),
        e("language.changed", "Language set to {0}.", "Sprache auf {0} gestellt."),
        e("gw.connected", "Connected to the gateway ({0})", "Mit dem Gateway verbunden ({0})"),
        e("gw.disconnected", "Lost the connection to the gateway. Reconnecting...",
                "Verbindung zum Gateway verloren. Es wird erneut verbunden ..."),
        e("gw.failed", "Could not connect to VoxelMap. Retrying in the background.",
                "Verbindung zu VoxelMap nicht möglich. Es wird im Hintergrund erneut versucht."),
        e("gw.cannot", "Could not start the connection: {0}", "Verbindungsaufbau nicht möglich: {0}"),
        e("gw.badchunk", "Ignored an invalid chunk request from the gateway: {0}",
                "Ungültige Chunk-Anfrage vom Gateway ignoriert: {0}"),
        e("unknown", "unknown", "unbekannt"),
        e("chunk.encode", "Chunk {0} could not be encoded", "Chunk {0} konnte nicht kodiert werden"),
        e("cmd.secret.title", "Secret key of this server", "Secret Key dieses Servers"),
        e("cmd.secret.warn", "Only for you, never share it.", "Nur für dich, nie weitergeben."),
        e("cmd.secret.copy", "Click to copy", "Klicken zum Kopieren"),
        e("cmd.secret.add", "Add it in the dashboard under \"Add server\":",
                "Trage ihn im Dashboard unter \"Server hinzufügen\" ein:"),
        e("cmd.link.hover", "Open in the browser", "Im Browser öffnen"),
        e("cmd.status.id", "Server ID", "Server-ID"),
        e("cmd.status.id.source", "secret from {0}", "Secret aus {0}"),
        e("cmd.status.gw", "Gateway", "Gateway"),
        e("cmd.status.gw.ok", "connected", "verbunden"),
        e("cmd.status.gw.unregistered", "not registered in the dashboard", "nicht im Dashboard registriert"),
        e("cmd.status.gw.down", "disconnected (attempts: {0})", "getrennt (Versuche: {0})"),
        e("cmd.status.register", "» Show secret key and register", "» Secret Key anzeigen und registrieren"),
        e("cmd.status.messages", "Messages", "Nachrichten"),
        e("cmd.status.messages.value", "{0} sent · {1} dropped while offline",
                "{0} gesendet · {1} offline verworfen"),
        e("cmd.status.players", "Players", "Spieler"),
        e("cmd.status.chunks", "Chunks", "Chunks"),
        e("cmd.status.chunks.value", "{0} tracked · {1} queued · {2} dropped",
                "{0} verfolgt · {1} in Warteschlange · {2} verworfen"),
        e("cmd.status.updates", "Updates", "Updates"),
        e("cmd.status.updates.value", "{0} snapshots · {1} deltas", "{0} Snapshots · {1} Deltas"),
        e("cmd.status.language", "Language", "Sprache"),
        e("cmd.resync.offline", "Not connected to the gateway.", "Nicht mit dem Gateway verbunden."),
        e("cmd.resync.done", "Resynchronized; the connection is being renewed.",
                "Neu synchronisiert; Verbindung wird erneuert."),
        e("cmd.reload.ok", "Configuration reloaded.", "Konfiguration neu geladen."),
        e("cmd.reload.bad", "Invalid configuration, see the console. VoxelMap is inactive.",
                "Konfiguration ungültig, siehe Konsole. VoxelMap ist inaktiv."),
        e("cmd.usage", "Usage: /{0} <status|secret|resync|reload|help>",
                "Verwendung: /{0} <status|secret|resync|reload|help>"),
        e("cmd.unknown", "Unknown subcommand: {0}", "Unbekannter Unterbefehl: {0}"),
        e("cmd.help.title", "Commands", "Befehle"),
        e("cmd.help.alias", "short form: /vm", "Kurzform: /vm"),
        e("cmd.help.insert", "Click to insert", "Klicken zum Einfügen"),
        e("cmd.help.status", "Connection to VoxelMap, server ID and transfer statistics",
                "Verbindung zu VoxelMap, Server-ID und Übertragungsstatistik"),
        e("cmd.help.secret", "Shows the secret key you add in the dashboard",
                "Zeigt den Secret Key, den du im Dashboard einträgst"),
        e("cmd.help.resync", "Sends all players and chunks to the map again",
                "Schickt alle Spieler und Chunks erneut an die Karte"),
        e("cmd.help.reload", "Reloads config.yml and reconnects",
                "Lädt die config.yml neu und verbindet sich neu"),
        e("cmd.help.help", "This overview", "Diese Übersicht"),
        e("cmd.help.anonymous", "Show yourself on the map anonymously (on/off)",
                "Dich auf der Karte anonym zeigen (an/aus)"),
        e("cmd.noperm", "You don't have permission for this.", "Dafür fehlt dir die Berechtigung."),
        e("cmd.players.only", "Only players can do that.", "Das geht nur als Spieler."),
        e("cmd.anon.on", "You now appear anonymously on the map: no name, no skin.",
                "Du erscheinst jetzt anonym auf der Karte: ohne Namen und Skin."),
        e("cmd.anon.off", "You appear on the map with your name again.",
                "Du erscheinst wieder mit deinem Namen auf der Karte."),
        e("cmd.anon.state.on", "Anonymous on the map: on", "Anonym auf der Karte: an"),
        e("cmd.anon.state.off", "Anonymous on the map: off", "Anonym auf der Karte: aus"),
        e("anon.name", "Anonymous #{0}", "Anonym #{0}"),
        e("err.url", "The VoxelMap address is invalid.", "Die VoxelMap-Adresse ist ungültig."),
        e("err.secret.io", "Could not read or save the secret key: {0}",
                "Secret Key konnte nicht gelesen/gespeichert werden: {0}"),
        e("err.secret.invalid",
                "The secret key ({0}) is invalid: 32 to 128 characters from A-Z, a-z, 0-9, - and _ "
                        + "are allowed. Delete secret.key (and connection.secret) to "
                        + "generate a new key.",
                "Der Secret Key ({0}) ist ungültig: 32 bis 128 Zeichen aus A-Z, a-z, 0-9, - und _ "
                        + "erlaubt. Lösche secret.key (und connection.secret), um einen neuen Key zu erzeugen."),
        e("err.reconnect", "connection.reconnect-min-ms/-max-ms are invalid (min >= 100, max >= min)",
                "connection.reconnect-min-ms/-max-ms ungültig (min >= 100, max >= min)"),
        e("err.range", "{0} must be between {1} and {2}", "{0} muss zwischen {1} und {2} liegen"));

    /**
     * Wraps one key and its two texts in an immutable entry, keeping the table above compact.
     */
    private static Map.Entry<String, Text> e(String key, String en, String de) {
        return new AbstractMap.SimpleImmutableEntry<>(key, new Text(en, de));
    }

    /**
     * Copies the entries into a fresh HashMap, where a repeated key keeps its last text. The map
     * is then wrapped in a read-only view, and since no other reference to the HashMap escapes,
     * the view cannot change.
     */
    @SafeVarargs
    private static Map<String, Text> build(Map.Entry<String, Text>... entries) {
        Map<String, Text> map = new HashMap<>();
        for (Map.Entry<String, Text> entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * An unknown key returns the key itself, so a missing entry shows up as visible text instead
     * of null or an exception. For example, get("err.range", "port", 1, 65535) with EN yields
     * "port must be between 1 and 65535".
     */
    public static String get(String key, Object... args) {
        Text text = TEXTS.get(key);
        if (text == null) {
            return key;
        }
        // EN and any value other than DE select the English text.
        String result = lang == Lang.DE ? text.de : text.en;
        // Each pass replaces every occurrence of "{i}" with String.valueOf(args[i]), so a null
        // argument prints as "null". Surplus arguments are ignored, and placeholders without a
        // matching argument stay literal. Passes run in index order, so a "{1}" inside argument 0
        // is itself replaced by argument 1 on the next pass.
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
