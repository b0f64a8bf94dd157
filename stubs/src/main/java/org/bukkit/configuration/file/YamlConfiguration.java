// Stand-in for the Paper API class org.bukkit.configuration.file.YamlConfiguration (on SnakeYAML 2.2).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A YAML file as sections. Nested mappings become sections (keys stringified), everything else is kept as
 * SnakeYAML builds it (lists, maps inside lists, numbers, booleans, dates). Comments and blank lines of a
 * loaded text are kept with their keys and written back by saveToString, as Bukkit does.
 */
public class YamlConfiguration extends FileConfiguration {
    private final Map<String, List<CommentLine>> blockComments = new HashMap<>();
    private final Map<String, List<CommentLine>> inlineComments = new HashMap<>();
    private List<CommentLine> endComments = new ArrayList<>();

    private final DumperOptions dumperOptions = new DumperOptions();
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final Loader constructor;
    private final SectionRepresenter representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        // Indent, width and comment processing are fixed here. Bukkit sets them from options() on
        // each load and save, so changing options() has no effect in this stub.
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setWidth(80);
        dumperOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        loaderOptions.setProcessComments(true);
        constructor = new Loader(loaderOptions);
        representer = new SectionRepresenter(dumperOptions);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // Bukkit answers an empty configuration for a missing file, silently.
        } catch (IOException | InvalidConfigurationException e) {
            logger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** The server's logger, as Bukkit logs load failures there; a plain one when no server runs. */
    private static Logger logger() {
        return Bukkit.getServer() != null ? Bukkit.getLogger() : Logger.getLogger("Bukkit");
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node root;
        try {
            root = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (root != null && !(root instanceof MappingNode)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        blockComments.clear();
        inlineComments.clear();
        endComments = new ArrayList<>();
        if (root != null) {
            MappingNode mapping = (MappingNode) root;
            try {
                fromNode(mapping, this);
            } catch (YAMLException | ClassCastException e) {
                throw new InvalidConfigurationException(e);
            }
            // Bukkit passes these trailing comments to options().setFooter; here they stay in this
            // field instead.
            if (mapping.getEndComments() != null) {
                endComments = new ArrayList<>(mapping.getEndComments());
            }
        }
    }

    private void fromNode(MappingNode node, ConfigurationSection section) {
        constructor.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode();
            String key = String.valueOf(constructor.construct(keyNode));
            Node value = tuple.getValueNode();
            while (value instanceof AnchorNode anchor) {
                value = anchor.getRealNode();
            }
            // A mapping with a "==" type key also becomes a section here. Bukkit's constructor
            // would instead build the ConfigurationSerializable object that the key names.
            if (value instanceof MappingNode nested) {
                fromNode(nested, section.createSection(key));
            } else {
                section.set(key, constructor.construct(value));
            }
            String path = section.getCurrentPath().isEmpty() ? key : section.getCurrentPath() + "." + key;
            if (keyNode.getBlockComments() != null && !keyNode.getBlockComments().isEmpty()) {
                blockComments.put(path, keyNode.getBlockComments());
            }
            List<CommentLine> inline = value instanceof MappingNode || value instanceof SequenceNode
                    ? keyNode.getInLineComments() : value.getInLineComments();
            if (inline != null && !inline.isEmpty()) {
                inlineComments.put(path, inline);
            }
        }
    }

    @Override
    public String saveToString() {
        MappingNode root = toNode(this);
        root.setEndComments(endComments);
        if (root.getValue().isEmpty() && endComments.isEmpty()) {
            return "";
        }
        StringWriter out = new StringWriter();
        yaml.serialize(root, out);
        return out.toString();
    }

    private MappingNode toNode(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Node key = representer.represent(e.getKey());
            Node value = e.getValue() instanceof ConfigurationSection child
                    ? toNode(child) : representer.represent(e.getValue());
            String path = section.getCurrentPath().isEmpty() ? e.getKey() : section.getCurrentPath() + "." + e.getKey();
            List<CommentLine> block = blockComments.get(path);
            if (block != null) {
                key.setBlockComments(block);
            }
            List<CommentLine> inline = inlineComments.get(path);
            if (inline != null) {
                if (value instanceof MappingNode || value instanceof SequenceNode) {
                    key.setInLineComments(inline);
                } else {
                    value.setInLineComments(inline);
                }
            }
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** SnakeYAML's safe constructor, opened up to build single nodes. */
    private static final class Loader extends SafeConstructor {
        Loader(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructDocument(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    /** Writes sections found inside lists or maps as plain mappings. */
    private static final class SectionRepresenter extends Representer {
        SectionRepresenter(DumperOptions options) {
            super(options);
            // Only sections get a custom representation here. Bukkit's representer also writes
            // ConfigurationSerializable objects as mappings with their "==" type key; this one has
            // no such case.
            this.multiRepresenters.put(ConfigurationSection.class,
                    data -> representMapping(Tag.MAP, ((ConfigurationSection) data).getValues(false),
                            DumperOptions.FlowStyle.BLOCK));
        }
    }
}
