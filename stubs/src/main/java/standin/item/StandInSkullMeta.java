// Stand-in for Paper's CraftMetaSkull: the SkullMeta of a head.
package standin.item;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/** A head's owner, kept as a profile as Paper does: setOwningPlayer stores the player's id and name. */
public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {
    private PlayerProfile profile;

    public StandInSkullMeta() {
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        profile = owner == null ? null : new StandInPlayerProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile == null ? null : copy(profile);
    }

    private static PlayerProfile copy(PlayerProfile from) {
        StandInPlayerProfile to = new StandInPlayerProfile(from.getId(), from.getName());
        from.getProperties().forEach(to::setProperty);
        return to;
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(profile, ((StandInSkullMeta) o).profile);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(profile);
    }

    @Override
    protected void extraToString(StringBuilder out) {
        if (profile != null) {
            out.append("owner=").append(profile.getName() != null ? profile.getName() : profile.getId());
            if (profile.getProperties().stream().anyMatch(p -> p.getName().equals("textures"))) {
                out.append("+texture");
            }
            out.append(", ");
        }
    }

    @Override
    protected char kind() {
        return 'S';
    }

    @Override
    protected void writeExtra(DataOutput out) throws IOException {
        out.writeBoolean(profile != null);
        if (profile == null) {
            return;
        }
        writeNullable(out, profile.getId() == null ? null : profile.getId().toString());
        writeNullable(out, profile.getName());
        out.writeInt(profile.getProperties().size());
        for (ProfileProperty p : profile.getProperties()) {
            writeString(out, p.getName());
            writeString(out, p.getValue());
            writeNullable(out, p.getSignature());
        }
    }

    @Override
    protected void readExtra(DataInput in) throws IOException {
        if (!in.readBoolean()) {
            return;
        }
        String id = readNullable(in);
        StandInPlayerProfile read = new StandInPlayerProfile(id == null ? null : UUID.fromString(id), readNullable(in));
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            read.setProperty(new ProfileProperty(readString(in), readString(in), readNullable(in)));
        }
        profile = read;
    }
}
