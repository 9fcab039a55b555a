// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A set of typed values with defaults; loaded from and saved to a TOML file. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    /** Reads the file (if present); entries that are missing or invalid fall back to their default. */
    public void load(Path file) {
        // Missing or invalid entries fall back to their defaults only in memory here, and the file
        // is left as it is until save is called. NeoForge instead corrects such entries to their
        // defaults and writes the file back.
        CommentedConfig config = Files.exists(file)
                ? TomlFormat.instance().createParser().parse(file, FileNotFoundAction.READ_NOTHING)
                : TomlFormat.newConfig();
        for (ConfigValue<?> value : values) {
            value.accept(config.get(value.path));
        }
    }

    /** Writes every value (its loaded value, else its default) with its comments to the file. */
    public void save(Path file) {
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            for (int i = 1; i < value.path.size(); i++) {
                List<String> section = value.path.subList(0, i);
                if (config.get(section) == null) {
                    config.set(section, TomlFormat.newConfig(LinkedHashMap::new));
                    if (sectionComments.containsKey(section)) {
                        config.setComment(section, commentText(sectionComments.get(section)));
                    }
                }
            }
            config.set(value.path, value.get());
            if (value.comment != null) {
                config.setComment(value.path, commentText(value.comment));
            }
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
    }

    private static String commentText(String comment) {
        return " " + comment.replace("\n", "\n ");
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            // The whole name becomes one section here, so push("a.b") makes a single section named
            // "a.b". NeoForge splits a pushed path at dots, as define does here.
            current.add(section);
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(current), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            current.remove(current.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }

        public <T> ConfigValue<T> defineInList(String name, T defaultValue, Collection<? extends T> acceptable) {
            List<T> allowed = List.copyOf(acceptable);
            return add(new ConfigValue<>(path(name), defaultValue, allowed::contains));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ListValue<>(path(name), List.copyOf(defaultValue), elementValidator));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sectionComments);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(current);
            path.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ((ConfigValue<?>) value).comment = pendingComment;
            pendingComment = null;
            values.add(value);
            return value;
        }
    }

    /** One entry: its path, default and the value read from the file (null when not read or invalid). */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private String comment;
        private T loaded;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        @Override
        public T get() {
            // Before load, or with no valid value in the file, this gives the default. NeoForge
            // throws when a value is read before its config is loaded.
            return loaded != null ? loaded : defaultValue;
        }

        void accept(Object raw) {
            loaded = raw != null && validator.test(raw) ? convert(raw) : null;
        }

        @SuppressWarnings("unchecked")
        protected T convert(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max);
        }

        @Override
        protected Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max);
        }

        @Override
        protected Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    private static class ListValue<T> extends ConfigValue<List<? extends T>> {
        ListValue(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            super(path, defaultValue, raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        @Override
        @SuppressWarnings("unchecked")
        protected List<? extends T> convert(Object raw) {
            return List.copyOf((List<? extends T>) raw);
        }
    }
}
