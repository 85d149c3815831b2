/*
 * Builds chat messages as an ordered list of styled text segments through chained calls. click and
 * hover attach to the most recently added segment. sendTo first tries interactive output through
 * the BungeeCord chat component API. If that fails, it falls back to a single string with legacy
 * colour codes. plain() returns the bare text without any styling.
 */
package dev.velrilor.plugin;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public final class Msg {

    public enum Style {
        BOLD,
        UNDERLINE,
        STRIKETHROUGH
    }

    /**
     * One run of text with a colour and style flags, which are fixed at construction. The click
     * and hover fields stay null until set later by click() or hover().
     */
    private static final class Seg {

        final String text;
        final ChatColor color;
        final boolean bold;
        final boolean underline;
        final boolean strike;
        String clickAction;
        String clickValue;
        String hover;

        /**
         * Each flag is true if its style appears anywhere in the arguments, so repeated styles are
         * harmless and no styles leaves all flags false.
         */
        Seg(String text, ChatColor color, Style... styles) {
            this.text = text;
            this.color = color;
            boolean hasBold = false;
            boolean hasUnderline = false;
            boolean hasStrike = false;
            for (Style style : styles) {
                hasBold |= style == Style.BOLD;
                hasUnderline |= style == Style.UNDERLINE;
                hasStrike |= style == Style.STRIKETHROUGH;
            }
            this.bold = hasBold;
            this.underline = hasUnderline;
            this.strike = hasStrike;
        }
    }

    private final List<Seg> segs = new ArrayList<>();

    private Msg() {
    }

    public static Msg text(String text, ChatColor color, Style... styles) {
        return new Msg().add(text, color, styles);
    }

    public static Msg empty() {
        return new Msg();
    }

    public Msg add(String text, ChatColor color, Style... styles) {
        segs.add(new Seg(text, color, styles));
        return this;
    }

    /**
     * Adds the other message's segment objects themselves, not copies. A later click() or hover()
     * on this message after this call therefore also changes the other message's last segment.
     */
    public Msg add(Msg other) {
        segs.addAll(other.segs);
        return this;
    }

    /**
     * An empty message has no last segment, so this throws IndexOutOfBoundsException. The action
     * must be the name of a ClickEvent.Action constant such as "OPEN_URL".
     */
    public Msg click(String action, String value) {
        Seg last = segs.get(segs.size() - 1);
        last.clickAction = action;
        last.clickValue = value;
        return this;
    }

    public Msg hover(String text) {
        segs.get(segs.size() - 1).hover = text;
        return this;
    }

    public String plain() {
        StringBuilder sb = new StringBuilder();
        for (Seg seg : segs) {
            sb.append(seg.text);
        }
        return sb.toString();
    }

    /**
     * RESET is emitted before each segment so its styles do not carry over. For example, a bold
     * segment followed by a plain one keeps the second one unbolded.
     */
    public String legacy() {
        StringBuilder sb = new StringBuilder();
        for (Seg seg : segs) {
            sb.append(ChatColor.RESET).append(seg.color);
            if (seg.bold) {
                sb.append(ChatColor.BOLD);
            }
            if (seg.underline) {
                sb.append(ChatColor.UNDERLINE);
            }
            if (seg.strike) {
                sb.append(ChatColor.STRIKETHROUGH);
            }
            sb.append(seg.text);
        }
        return sb.toString();
    }

    /**
     * LinkageError covers a missing chat component API, and RuntimeException covers failures while
     * building or sending. Either way the legacy string is sent instead, losing only the click and
     * hover parts.
     */
    public void sendTo(CommandSender sender) {
        try {
            Rich.send(sender, this);
        } catch (LinkageError | RuntimeException e) {
            sender.sendMessage(legacy());
        }
    }

    /**
     * The component API is referenced only here, so resolution failures arise inside the try in
     * sendTo.
     */
    private static final class Rich {

        static void send(CommandSender sender, Msg msg) {
            List<BaseComponent> parts = new ArrayList<>();
            for (Seg seg : msg.segs) {
                TextComponent component = new TextComponent(seg.text);
                // Looks up the colour by its Bukkit enum name. A name absent from the Bungee enum
                // throws IllegalArgumentException, which makes sendTo fall back to legacy text.
                component.setColor(net.md_5.bungee.api.ChatColor.valueOf(seg.color.name()));
                component.setBold(seg.bold);
                component.setUnderlined(seg.underline);
                component.setStrikethrough(seg.strike);
                if (seg.clickAction != null) {
                    // An unrecognised action name leaves this segment without a click event, but
                    // the segment is still sent.
                    try {
                        component.setClickEvent(new ClickEvent(
                                ClickEvent.Action.valueOf(seg.clickAction),
                                seg.clickValue));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                if (seg.hover != null) {
                    component.setHoverEvent(new HoverEvent(
                            HoverEvent.Action.SHOW_TEXT,
                            new BaseComponent[]{new TextComponent(seg.hover)}));
                }
                parts.add(component);
            }
            // All segments go out together as one chat message.
            sender.spigot().sendMessage(parts.toArray(new BaseComponent[0]));
        }
    }
}
