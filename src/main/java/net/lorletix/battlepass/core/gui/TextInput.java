package net.lorletix.battlepass.core.gui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.text.NumberUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Chat prompts for the admin menus: closes the menu, sends the prompt, and takes the player's
 * next chat line (not broadcast). The answer runs on the player's thread. Typing
 * {@code cancel} (or {@code annulla}) runs {@code onCancel}; so does a prompt left unanswered
 * past {@code gui.input-timeout}.
 */
public final class TextInput implements Listener {

    private final BattlePassCore core;
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    /** A pending prompt: exactly one of onAnswer / onNumber is set. */
    private record Prompt(Player player, Consumer<String> onAnswer, LongConsumer onNumber,
                          Runnable onCancel, long since) {
    }

    public TextInput(BattlePassCore core) {
        this.core = core;
    }

    public void ask(Player player, String promptKey, Consumer<String> onAnswer, Runnable onCancel) {
        start(player, promptKey, new Prompt(player, onAnswer, null, onCancel, System.currentTimeMillis()));
    }

    /** As ask, for a whole number; a line that is not one is refused and the prompt stays open. */
    public void askNumber(Player player, String promptKey, LongConsumer onNumber, Runnable onCancel,
                          Object... placeholders) {
        start(player, promptKey, new Prompt(player, null, onNumber, onCancel, System.currentTimeMillis()),
                placeholders);
    }

    private void start(Player player, String promptKey, Prompt prompt, Object... placeholders) {
        prompts.put(player.getUniqueId(), prompt);
        core.scheduler().entity(player, player::closeInventory);
        core.messages().send(player, promptKey, placeholders);
    }

    /** Drops the player's prompt without running anything (quit). */
    public void cancel(Player player) {
        prompts.remove(player.getUniqueId());
    }

    /** Expires the prompts older than gui.input-timeout. */
    public void sweep() {
        long oldest = System.currentTimeMillis() - core.settings().inputTimeoutMillis();
        for (Map.Entry<UUID, Prompt> entry : prompts.entrySet()) {
            Prompt prompt = entry.getValue();
            if (prompt.since() > oldest || !prompts.remove(entry.getKey(), prompt)) continue;
            core.scheduler().entity(prompt.player(), () -> {
                core.messages().send(prompt.player(), "input.expired");
                if (prompt.onCancel() != null) prompt.onCancel().run();
            });
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Prompt prompt = prompts.get(player.getUniqueId());
        if (prompt == null) return;
        event.setCancelled(true);
        String text = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();

        String word = text.toLowerCase(Locale.ROOT);
        if (word.equals("cancel") || word.equals("annulla")) {
            if (!prompts.remove(player.getUniqueId(), prompt)) return;
            core.scheduler().entity(player, () -> {
                core.messages().send(player, "input.cancelled");
                if (prompt.onCancel() != null) prompt.onCancel().run();
            });
            return;
        }
        if (prompt.onNumber() != null) {
            Long number = NumberUtil.parseAmount(text, null);
            if (number == null) {
                core.scheduler().entity(player, () -> core.messages().send(player, "common.invalid-number", "value", text));
                return;
            }
            if (!prompts.remove(player.getUniqueId(), prompt)) return;
            core.scheduler().entity(player, () -> prompt.onNumber().accept(number));
            return;
        }
        if (!prompts.remove(player.getUniqueId(), prompt)) return;
        core.scheduler().entity(player, () -> prompt.onAnswer().accept(text));
    }
}
