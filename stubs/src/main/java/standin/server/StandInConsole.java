// Stand-in server part: Paper's CraftConsoleCommandSender.
package standin.server;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** The console: an operator whose received messages are kept (drain()). */
public final class StandInConsole implements ConsoleCommandSender {

    /** The id the console's permissions are kept under. */
    static final UUID ID = new UUID(0, 0);

    private final StandInServer server;
    private final Inbox inbox = new Inbox();

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    /** Lines received since the last drain. */
    public List<String> drain() {
        return inbox.drain();
    }

    void note(String line) {
        inbox.add(line);
    }

    @Override
    public void sendMessage(Component message) {
        // Messages are kept for drain() in this stub rather than written to the server's console
        // output as in Paper.
        inbox.chat(message);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        inbox.chat(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String name) {
        return server.permissions().has(ID, name, true);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return server.permissions().effective(ID, true);
    }
}
