package dev.velrilor.cache;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * A chat message made of styled text segments, each with an optional click action and hover text.
 * No method synchronizes.
 */
public final class ChatBuilder {

  /** The styles a text segment can have. */
  public enum Style {
    BOLD,
    UNDERLINE,
    STRIKETHROUGH
  }

  static final class Segment {
    final String text;
    final ChatColor color;
    final boolean bold;
    final boolean underlined;
    final boolean strikethrough;
    String clickAction;
    String clickValue;
    String hoverText;

    /**
     * Repeated styles have no further effect, and no styles leaves all three flags false.
     */
    Segment(String text, ChatColor color, Style... styles) {
      this.text = text;
      this.color = color;
      boolean bold = false;
      boolean underlined = false;
      boolean strikethrough = false;
      for (Style style : styles) {
        bold |= style == Style.BOLD;
        underlined |= style == Style.UNDERLINE;
        strikethrough |= style == Style.STRIKETHROUGH;
      }
      this.bold = bold;
      this.underlined = underlined;
      this.strikethrough = strikethrough;
    }
  }

  private final List<Segment> segments = new ArrayList<>();

  private ChatBuilder() {}

  /** Start a new chat message with a text segment of the given color and styles. */
  public static ChatBuilder of(String text, ChatColor color, Style... styles) {
    return new ChatBuilder().append(text, color, styles);
  }

  /** Start a new (empty) chat message. */
  public static ChatBuilder create() {
    return new ChatBuilder();
  }

  /** Append another text segment with the given color and styles. */
  public ChatBuilder append(String text, ChatColor color, Style... styles) {
    segments.add(new Segment(text, color, styles));
    return this;
  }

  /** Append all segments of the other message. */
  public ChatBuilder appendAll(ChatBuilder other) {
    // Shares the Segment objects rather than copying them. A later clickEvent() or hoverText()
    // that hits a segment taken from other also changes it in other.
    segments.addAll(other.segments);
    return this;
  }

  /** Add a click action to the last segment (name of a ClickEvent.Action). */
  public ChatBuilder clickEvent(String action, String value) {
    // On an empty builder, as from create(), get(-1) throws IndexOutOfBoundsException, so at least
    // one segment must come first. A second call replaces the earlier action.
    Segment last = segments.get(segments.size() - 1);
    last.clickAction = action;
    last.clickValue = value;
    return this;
  }

  /** Add a hover text to the last segment. */
  public ChatBuilder hoverText(String text) {
    // Needs at least one segment, as clickEvent() does. A second call replaces the earlier hover
    // text.
    segments.get(segments.size() - 1).hoverText = text;
    return this;
  }

  /** The plain text of all segments, without color codes. */
  public String plainText() {
    StringBuilder sb = new StringBuilder();
    for (Segment segment : segments) {
      sb.append(segment.text);
    }
    return sb.toString();
  }

  /** The message as legacy color code text, all without click and hover. */
  public String formattedText() {
    StringBuilder sb = new StringBuilder();
    for (Segment segment : segments) {
      // RESET comes first so bold and other formats of the previous segment do not carry into this
      // one.
      sb.append(ChatColor.RESET).append(segment.color);
      if (segment.bold) {
        sb.append(ChatColor.BOLD);
      }
      if (segment.underlined) {
        sb.append(ChatColor.UNDERLINE);
      }
      if (segment.strikethrough) {
        sb.append(ChatColor.STRIKETHROUGH);
      }
      sb.append(segment.text);
    }
    return sb.toString();
  }

  /** Send the message as a chat component with click and hover text, else as legacy text. */
  public void send(CommandSender receiver) {
    try {
      Dispatcher.send(receiver, this);
    } catch (LinkageError | RuntimeException notOnSpigot) {
      receiver.sendMessage(formattedText());
    }
  }

  /** Sends the message as chat components; kept separate so a missing chat API only fails here. */
  static final class Dispatcher {

    private Dispatcher() {}

    static void send(CommandSender receiver, ChatBuilder builder) {
      List<TextComponent> components = new ArrayList<>();
      for (Segment segment : builder.segments) {
        TextComponent component = new TextComponent(segment.text);
        // Colors are mapped by enum name, so each Bukkit color must exist under the same name in
        // the component API. An unmatched name throws, and send() falls back to legacy text.
        component.setColor(net.md_5.bungee.api.ChatColor.valueOf(segment.color.name()));
        component.setBold(segment.bold);
        component.setUnderlined(segment.underlined);
        component.setStrikethrough(segment.strikethrough);
        if (segment.clickAction != null) {
          // The action must be an exact ClickEvent.Action name such as "OPEN_URL".
          try {
            component.setClickEvent(new ClickEvent(
                ClickEvent.Action.valueOf(segment.clickAction), segment.clickValue));
          } catch (IllegalArgumentException unknownAction) {
            // without a click action the text is still shown
          }
        }
        if (segment.hoverText != null) {
          component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
              new BaseComponent[] {new TextComponent(segment.hoverText)}));
        }
        components.add(component);
      }
      // All segments are sent together as one message.
      receiver.spigot().sendMessage(components.toArray(new BaseComponent[0]));
    }
  }
}
